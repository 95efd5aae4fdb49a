package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

    /**
     * Pixels to density-independent units, e.g. 720 px at 320 dpi gives 360.
     */
    public static int adjustWidthToDpi(int px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (px / (metrics.densityDpi / 160f));
    }

    /**
     * The reverse of adjustWidthToDpi: 360 at 320 dpi gives 720 px.
     */
    public static int adjustedDpiWidthToPixels(int dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }

    /**
     * Decodes the image at uri (a content URI, or a plain file path with no scheme) subsampled
     * toward width x height and turned upright by its EXIF orientation. Returns null when it
     * cannot be read.
     */
    public static Bitmap getImageAssetAdjustedToSize(Uri uri, Context context, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, context, options);
            options.inSampleSize = AlertLocationsFragment.calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(uri, context, options);

            int rotate = AlertLocationsFragment.getImageOrientation(uri.getPath());
            if (bitmap != null && rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap decode(Uri uri, Context context, BitmapFactory.Options options) throws IOException {
        InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
