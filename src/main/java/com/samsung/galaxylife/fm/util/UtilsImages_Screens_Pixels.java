/*
 * Image and screen-size helpers. They encode a bitmap as Base64 PNG text, save a bitmap as a JPEG
 * exposed through a FileProvider URI, and compute screen width, action bar height and dp-to-pixel
 * values. Screen width and action bar height are cached in static fields once they are nonzero,
 * and later calls return the cached value without using their argument.
 */
package com.samsung.galaxylife.fm.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilsImages_Screens_Pixels {

    private static final String TAG = "UtilsImage";
    private static int screenWidthPx = 0;

    /**
     * Returns "" for a null bitmap. The output is PNG, which ignores the quality value, and
     * Base64.DEFAULT inserts line breaks into the text.
     */
    public static String getImageStr(Bitmap bitmapPhoto) {
        String imgDataBase64 = "";
        if (bitmapPhoto != null) {
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            bitmapPhoto.compress(Bitmap.CompressFormat.PNG, 90, byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();
            imgDataBase64 = Base64.encodeToString(b, Base64.DEFAULT);
        }

        return imgDataBase64;
    }


    /**
     * Writes the bitmap to external storage and returns a FileProvider URI for it,
     * or null if external storage is not mounted or the file cannot be opened for writing.
     */
    public static Uri getImageUri(Context c, Bitmap inImage) {
        final String state = Environment.getExternalStorageState();
        Uri uri = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Every call writes to the same fixed file at the root of external storage, replacing
            // the previous image.
            File imagePath = new File(Environment.getExternalStorageDirectory() + "/instagram.jpg");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imagePath);
                inImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (final FileNotFoundException e) {
                Log.e(TAG, "File not found", e);
                return null;
            } finally {
                // The stream is flushed and closed before the URI is built, so the file is
                // complete when the URI is returned.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "Failed to close file", e);
                    }
                }
            }
            // The authority string must match the FileProvider declared in the app manifest, or
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(c, "com.samsung.galaxylife.fileprovider", imagePath);
        }

        return uri;
    }


    /**
     * Zero marks "not measured yet", so only the first call reads the display. Later calls, even
     * from other activities, reuse that width.
     */
    public static int getScreenWidth(Activity activity) {
        if (screenWidthPx == 0) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidthPx = size.x;
        }
        return screenWidthPx;
    }

    private static int mActionBarHeight;
    private static TypedValue mTypedValue = new TypedValue();

    /**
     * The value is cached only once it is nonzero. If resolution fails or yields 0, the method
     * returns 0 and tries again on the next call.
     */
    public static int getActionBarHeight(Context context) {
        try {
            if (mActionBarHeight != 0) {
                return mActionBarHeight;
            }
            context.getTheme().resolveAttribute(android.R.attr.actionBarSize, mTypedValue, true);
            mActionBarHeight = TypedValue.complexToDimensionPixelSize(mTypedValue.data, context.getResources().getDisplayMetrics());

        } catch (Exception e) {
            Log.e(TAG, "ActionBar height calculation failed", e);
        }
        return mActionBarHeight;
    }

    /**
     * Converts dp to pixels
     */
    public static float convertDpToPixel(final float dp, final Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        // Scales by densityDpi divided by 160, so 10 dp on a 480 dpi screen gives 10 × 3 = 30 px.
        final float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);

        return px;
    }

}
