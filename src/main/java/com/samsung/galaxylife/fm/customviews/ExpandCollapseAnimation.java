/*
 * Animates a view's height by rewriting its layout params on every frame and requesting a new
 * layout. The constructor records the end height and makes the view visible.
 */
package com.samsung.galaxylife.fm.customviews;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view's height from 0 to the height its layout params hold (type 0, expand), or shrinks
 * it from its current height to 0 and then hides it (type 1, collapse).
 */
public class ExpandCollapseAnimation extends Animation {
    /**
     * Any type other than this one runs the collapse branch.
     */
    private static final int EXPAND = 0;

    private final View mAnimatedView;
    private final ViewGroup.LayoutParams mLayoutParams;
    private final int mHeight;
    private final int mType;

    public ExpandCollapseAnimation(View view, int duration, int type) {
        setDuration(duration);
        mAnimatedView = view;
        mLayoutParams = view.getLayoutParams();
        mType = type;
        if (mType == EXPAND) {
            mHeight = mLayoutParams.height;
            // The view starts at height 0, so it does not show at full size before the first
            // frame.
            mLayoutParams.height = 0;
        } else {
            mHeight = view.getHeight();
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (mType == EXPAND) {
            // With a height of 200 px, time 0.25 gives 50 px when expanding and 150 px when
            // collapsing.
            mLayoutParams.height = (int) (mHeight * interpolatedTime);
        } else {
            mLayoutParams.height = (int) (mHeight * (1 - interpolatedTime));
            if (interpolatedTime == 1) {
                // Only on the final frame does the collapsed view leave the layout.
                mAnimatedView.setVisibility(View.GONE);
            }
        }
        mAnimatedView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
