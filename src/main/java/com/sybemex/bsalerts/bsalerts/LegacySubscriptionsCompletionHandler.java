/*
 * Callback given legacy subscriptions, each an alert code with its enabled flag.
 */
package com.sybemex.bsalerts.bsalerts;

import java.util.List;

public interface LegacySubscriptionsCompletionHandler {
    void handle(List<LegacySubscription> subscriptions);

    class LegacySubscription {
        public String code;
        public boolean enabled;
    }
}
