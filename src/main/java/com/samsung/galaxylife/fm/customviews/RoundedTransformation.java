/*
 * Picasso transformation that scales each source image to 256 by 256 pixels. It then builds a
 * bordered rounded or oval bitmap through RoundedDrawable, using the colour and pixel sizes fixed
 * at construction.
 */
package com.samsung.galaxylife.fm.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {
    private final int radius;
    private final int margin;
    final boolean oval;
    final int color;

    // radius is corner radii in dp
    // margin is the border width in dp
    public RoundedTransformation(Context context, final int radius, final int margin, boolean oval, int Colour) {
        // Each dp value is converted with the display density and truncated by the cast, so 5 dp
        // at density 1.5 gives 7 px.
        this.radius = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, radius, context.getResources().getDisplayMetrics());
        this.margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
        this.oval=oval;
        this.color=Colour;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The scale ignores aspect ratio, so non-square images are stretched before rounding.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, 256,256, false);
        Bitmap rounded = RoundedDrawable.fromBitmap(scaledBitmap).setBorderColor(color).setBorderWidth(margin) .setCornerRadius(radius).setOval(oval).toBitmap();
        return     rounded;

    }

    @Override
    public String key()
    {
        // Picasso uses this key to identify transformed results in its cache, and it is the same
        // string for every instance.
        return "rounded";
    }
}
