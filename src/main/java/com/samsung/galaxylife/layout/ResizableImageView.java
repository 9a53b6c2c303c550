/*
 * Sizes an image view to the width its spec offers and a height that follows the drawable's
 * proportions.
 */
package com.samsung.galaxylife.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Takes the width it is given and a height that keeps the image's aspect ratio. Without an image
 * it measures like a plain ImageView.
 */
public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // A drawable with no intrinsic width has no ratio to keep, and this check also keeps the
        // division below from dividing by zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // For example, a 1000x400 image in a 500 px wide view gets a height of 200 px.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Math.ceil rounds a fractional height up, and heightMeasureSpec is never consulted, so
        // the result can exceed the height offered.
        int height = (int) Math.ceil((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        setMeasuredDimension(width, height);
    }
}
