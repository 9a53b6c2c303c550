/*
 * Drops any touch gesture whose first point falls outside the thumb; every other event goes to
 * SeekBar as usual.
 */
package com.samsung.galaxylife.fm.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * The "swipe to redeem" bar. A touch counts only when it starts on the thumb, so a tap on the
 * track cannot jump the progress to the end and confirm without a swipe.
 */
public class Slider extends SeekBar {

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The thumb's bounds are relative to the track, which is drawn from the left padding
            // minus the thumb offset.
            Rect thumb = getThumb().getBounds();
            // A touch at x 100, with left padding 30 and thumb offset 10, gives 80, which is
            // tested against the thumb's edges.
            int x = (int) event.getX() - getPaddingLeft() + getThumbOffset();
            if (x < thumb.left || x > thumb.right) {
                // Refusing the down event means the rest of that gesture is not delivered to this
                // view.
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
}
