/*
 * Span that sets a given Typeface on the paint for both measuring and drawing.
 */
package com.samsung.galaxylife.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws with a Typeface loaded from the assets instead of a family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        // The family name goes only to the superclass; neither override here reads it.
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring with the same typeface keeps line widths in step with what is drawn.
        paint.setTypeface(mTypeface);
    }
}
