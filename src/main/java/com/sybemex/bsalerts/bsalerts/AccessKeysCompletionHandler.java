/*
 * Callback that receives a key and its secret as two strings.
 */
package com.sybemex.bsalerts.bsalerts;

public interface AccessKeysCompletionHandler {
    void handle(String key, String secret);
}
