/*
 * Callback that receives a bitmap, such as a location image from BitmapManager.
 */
package com.sybemex.bsalerts.bsalerts;

import android.graphics.Bitmap;

public interface ImageCompletionHandler {
    void handle(Bitmap bitmap);
}
