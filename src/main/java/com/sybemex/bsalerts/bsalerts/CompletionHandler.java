/*
 * No-argument callback, passed in pairs for a request's success and failure.
 */
package com.sybemex.bsalerts.bsalerts;

public interface CompletionHandler {
    void handle();
}
