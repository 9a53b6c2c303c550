/*
 * Fills shapes with a clamped BitmapShader paint, so any shape drawn with it shows the image. draw
 * fills an oval or a rounded rectangle over the bounds, then strokes the border on top when its
 * width is above 0. The setters only record values that the next draw reads. toBitmap renders that
 * draw into a new ARGB_8888 bitmap the size of the source.
 */
package com.samsung.galaxylife.fm.customviews;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap with rounded corners, or as an oval, with an optional border drawn over its
 * edge. Set up with the fluent setters and turned back into a Bitmap of the source's size.
 */
public class RoundedDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mBitmapPaint;
    private final Paint mBorderPaint;
    /**
     * Read only when the shape is not an oval; 0 gives square corners.
     */
    private float mCornerRadius;
    /**
     * Kept apart from the paint's stroke width so it can inset the border path and decide whether
     * to draw a border at all; 0, the default, draws none.
     */
    private float mBorderWidth;
    private boolean mOval;

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public static RoundedDrawable fromBitmap(Bitmap bitmap) {
        return new RoundedDrawable(bitmap);
    }

    public RoundedDrawable setBorderColor(int color) {
        mBorderPaint.setColor(color);
        return this;
    }

    public RoundedDrawable setBorderWidth(float width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        return this;
    }

    public RoundedDrawable setCornerRadius(float radius) {
        mCornerRadius = radius;
        return this;
    }

    public RoundedDrawable setOval(boolean oval) {
        mOval = oval;
        return this;
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Bounds equal to the source size line up the shader's pixels one to one with the new
        // bitmap.
        setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // The border's stroke is centred on its path, so the path is inset by half its width to
        // keep the whole border inside the bounds.
        RectF borderRect = new RectF(rect);
        // A border width of 6 insets the path by 3 on each side.
        borderRect.inset(mBorderWidth / 2, mBorderWidth / 2);
        if (mOval) {
            canvas.drawOval(rect, mBitmapPaint);
            if (mBorderWidth > 0) {
                canvas.drawOval(borderRect, mBorderPaint);
            }
        } else {
            canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mBitmapPaint);
            if (mBorderWidth > 0) {
                canvas.drawRoundRect(borderRect, mCornerRadius, mCornerRadius, mBorderPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mBitmapPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the image is filtered; the border keeps its colour.
        mBitmapPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Rounded or oval corners leave transparent pixels, so the drawable is never reported as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
