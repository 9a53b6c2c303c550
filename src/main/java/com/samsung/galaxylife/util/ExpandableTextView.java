/*
 * Collapsible text block that counts its lines again in onMeasure whenever the text changes or the
 * button is clicked. setText and onClick set mRelayout. The next measure pass measures the full
 * text; if it has more lines than the limit, that pass shows the button, caps the lines when
 * collapsed and measures again.
 */
package com.samsung.galaxylife.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.galaxylife.R;

/**
 * A text that shows at most maxCollapsedLines lines until its button is pressed. Its layout holds
 * the TextView R.id.expandable_text and the ImageButton R.id.expand_collapse as children (and
 * sets the orientation). The button keeps its layout visibility until a text is set; after that
 * it is shown only when the text is longer than the collapsed lines.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private static final int DEFAULT_MAX_COLLAPSED_LINES = 8;

    private TextView mTextView;
    private ImageButton mButton;
    private int mMaxCollapsedLines = DEFAULT_MAX_COLLAPSED_LINES;
    private boolean mCollapsed = true;
    // Set by setText and by a click so the next measure pass decides the lines again.
    private boolean mRelayout;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTextView = (TextView) findViewById(R.id.expandable_text);
        mButton = (ImageButton) findViewById(R.id.expand_collapse);
        // Both children must exist by the end of inflation; a missing id leaves a null field and
        // this line fails.
        mButton.setOnClickListener(this);
    }

    /**
     * Takes effect only at the next count, that is after setText or a click.
     */
    public void setMaxCollapsedLines(int maxCollapsedLines) {
        mMaxCollapsedLines = maxCollapsedLines;
    }

    /**
     * Needs onFinishInflate to have run, since it writes to mTextView.
     */
    public void setText(CharSequence text) {
        mRelayout = true;
        mTextView.setText(text);
    }

    @Override
    public void onClick(View v) {
        mCollapsed = !mCollapsed;
        mRelayout = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Between changes, the line limit and button visibility chosen last time are kept.
        if (!mRelayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        mRelayout = false;

        // Measures the whole text first to count its lines.
        mButton.setVisibility(View.GONE);
        mTextView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example with the default limit of 8: a 5-line text returns here with the button gone and
        // all lines shown; a 12-line text goes on below.
        if (mTextView.getLineCount() <= mMaxCollapsedLines) {
            return;
        }

        if (mCollapsed) {
            mTextView.setMaxLines(mMaxCollapsedLines);
        }
        mButton.setVisibility(View.VISIBLE);
        // Measured again because the visibility and line limit just changed the children's sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
