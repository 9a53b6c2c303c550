package com.samsung.lib.s3osamsung.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * Child 0 is always the dim view and child 1, when present, is the sheet content; every
 * "getChildCount() > 1" check means "has content". sheetTranslation is how far the content is
 * raised from below the bottom edge: 0 is fully hidden, getMaxSheetTranslation() is fully peeked.
 */
public class BottomSheetView extends FrameLayout {

    public enum State {
        /**
         * The sheet is hidden; the content view, if any, is gone.
         */
        HIDDEN,

        /**
         * The sheet is visible and translated up to its maximum sheet translation.
         */
        PEEKED,

        /**
         * The sheet is fully expanded; touch events are passed on to the content view.
         */
        EXPANDED
    }

    /**
     * The duration for all animation in this sheet.
     */
    private static final long ANIMATION_DURATION = 300L;

    /**
     * The default translation interpolator.
     */
    private static final TimeInterpolator DEFAULT_INTERPOLATOR = new DecelerateInterpolator(1.6f);

    /**
     * A dim interpolator.
     * Bezier with point (0.1,1), (0,1).
     */
    private static final Interpolator DIM_INTERPOLATOR = PathInterpolatorCompat.create(0.1f, 1f, 0f, 1f);

    /**
     * Lets ObjectAnimator drive the sheet through setSheetTranslation, so clip, content position
     * and dim are updated on every frame.
     */
    private static final Property<BottomSheetView, Float> SHEET_TRANSLATION =
            new Property<BottomSheetView, Float>(Float.class, "sheetTranslation") {
        @Override
        public Float get(BottomSheetView object) {
            return object.sheetTranslation;
        }

        @Override
        public void set(BottomSheetView object, Float value) {
            object.setSheetTranslation(value);
        }
    };

    private State state = State.HIDDEN;

    private Animator currentAnimator;
    private TimeInterpolator animationInterpolator = DEFAULT_INTERPOLATOR;

    private float sheetTranslation;

    private float minFlingVelocity;
    private float touchSlop;

    /**
     * A track of the pointer, while the sheet is dragged
     */
    private VelocityTracker velocityTracker;

    private final OnLayoutChangeListener onContentLayoutChangeListener = new ContentLayoutChangeListener();
    private Rect contentClipRect = new Rect();

    private OnSheetStateChangeListener onSheetStateChangeListener;
    private OnDismissedListener onDismissedListener;

    private Runnable runAfterDismiss;

    private float downY;
    private float downX;
    private float downSheetTranslation;

    /** intercept touch until mouse is up */
    private boolean hasIntercepted;
    /** true if we're handling the touch event */
    private boolean bottomSheetOwnsTouch;
    private boolean contentViewOwnsTouch;

    public BottomSheetView(Context context) {
        super(context);
        initialize();
    }

    public BottomSheetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomSheetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        final ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
        minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
        touchSlop = viewConfig.getScaledTouchSlop();

        View dimView = new View(getContext());
        dimView.setBackgroundColor(0xFF000000);
        dimView.setAlpha(0f);
        dimView.setVisibility(INVISIBLE);
        // Added through super.addView so the overridden addView does not treat it as content. It
        // stays at index 0, below the content.
        super.addView(dimView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setFocusableInTouchMode(true);
    }

    /**
     * Makes sure the content view is in hidden state.
     *
     * Can only run when there's a content view.
     */
    private void initializeSheet(View contentView) {
        // Translation 0 with translationY equal to the height puts the content just below the
        // bottom edge.
        sheetTranslation = 0f;
        contentClipRect.set(0, 0, getWidth(), getHeight());
        contentView.setTranslationY(getHeight());
        setDimAlpha(0f);
        setState(State.HIDDEN);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Re-applies the hidden layout to a content view inflated from XML.
        if (getChildCount() > 1) {
            initializeSheet(getContentView());
        }
    }

    /**
     * Sets the child as the sheet content; see {@link #setContentView(View, ViewGroup.LayoutParams)}.
     */
    @Override
    public void addView(@NonNull View child) {
        addView(child, -1, generateDefaultLayoutParams());
    }

    @Override
    public void addView(@NonNull View child, int index) {
        addView(child, index, generateDefaultLayoutParams());
    }

    @Override
    public void addView(@NonNull View child, int width, int height) {
        addView(child, -1, new LayoutParams(width, height, Gravity.CENTER_HORIZONTAL));
    }

    @Override
    public void addView(@NonNull View child, @NonNull ViewGroup.LayoutParams params) {
        addView(child, -1, params);
    }

    /**
     * The index is ignored; the child always goes after the dim view as the only content. Adding
     * while content exists throws.
     */
    @Override
    public void addView(@NonNull View child, int index, @NonNull ViewGroup.LayoutParams params) {
        if (getChildCount() > 1) {
            throw new IllegalArgumentException("You may not add more then one child of bottom sheet. "
                    + "The sheet view must be set with setContentView()");
        }
        setContentView(child, params);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Obtained on attach and recycled on detach, so touch handling relies on the view being
        // attached.
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        velocityTracker.recycle();
        velocityTracker = null;
        cancelCurrentAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The content offset depends on getHeight(), so it is re-applied after every layout.
        super.onLayout(changed, left, top, right, bottom);

        onSheetTranslationChanged(sheetTranslation);
    }

    /**
     * Stores the sheet translation and updates the UI; also used by the property animation.
     */
    private void setSheetTranslation(float sheetTranslation) {
        this.sheetTranslation = sheetTranslation;
        onSheetTranslationChanged(sheetTranslation);
    }

    /**
     * Updates UI when the position of the sheet changes.
     */
    private void onSheetTranslationChanged(float sheetTranslation) {
        // Example: height 1000 and translation 400.3 give a clip bottom of 599, since the
        // translation is rounded up.
        contentClipRect.set(0, 0, getWidth(), (int) (getHeight() - Math.ceil(sheetTranslation)));

        View contentView = getContentView();
        if (contentView != null) {
            // Example: height 1000 and translation 400 set translationY to 600.
            contentView.setTranslationY(getHeight() - sheetTranslation);
            setDimAlpha(getDimAlphaFromTranslation(sheetTranslation));
        } else {
            setDimAlpha(0f);
        }
    }

    private float getDimAlphaFromTranslation(float sheetTranslation) {
        // Progress runs from 0 when hidden to 1 when fully peeked. Alpha therefore peaks at 0.8,
        // never fully opaque.
        float progress = sheetTranslation / getMaxSheetTranslation();
        return DIM_INTERPOLATOR.getInterpolation(progress) * .8f;
    }

    /** Changes the alpha value of the dimmed background.*/
    private void setDimAlpha(float dimAlpha) {
        final View dimView = getChildAt(0);
        dimView.setAlpha(dimAlpha);
        // Kept invisible at zero alpha so a fully transparent view is not drawn.
        dimView.setVisibility(dimAlpha > 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        boolean firstTouch = ev.getActionMasked() == MotionEvent.ACTION_DOWN;

        if (firstTouch) {
            hasIntercepted = false;
        }

        // Claims a gesture only when it starts with ACTION_DOWN while the sheet shows. Once
        // claimed, the rest of that gesture goes to onTouchEvent, which forwards it to the content
        // itself.
        return hasIntercepted = firstTouch && isSheetShowing();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!isSheetShowing()) {
            return false;
        }

        // Touches are dropped while a show, peek or dismiss animation is running.
        if (isAnimating()) {
            return false;
        }

        if (!hasIntercepted) {
            return onInterceptTouchEvent(event);
        }

        // details about the touch, the content view and the result.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            bottomSheetOwnsTouch = false;
            contentViewOwnsTouch = false;
            downY = event.getY();
            downX = event.getX();
            downSheetTranslation = sheetTranslation;
            velocityTracker.clear();
        }

        velocityTracker.addMovement(event);

        final View contentView = getContentView();
        final float maxSheetTranslation = getMaxSheetTranslation();
        float dragDistance = downY - event.getY();

        // Ownership is decided once per gesture, by the first axis to move beyond touchSlop. If
        // both axes pass at the same event, the sheet wins, because contentViewOwnsTouch is
        // cleared below.
        if (!bottomSheetOwnsTouch && !contentViewOwnsTouch) {
            bottomSheetOwnsTouch = Math.abs(dragDistance) > touchSlop;
            contentViewOwnsTouch = Math.abs(downX - event.getX()) > touchSlop;

            // bottom sheet takes over the control
            if (bottomSheetOwnsTouch) {
                // give peeked content a MotionEvent.ACTION_CANCEL
                if (state == State.PEEKED) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    // Subtracting the content's translationY (height - sheetTranslation) maps the
                    // event into content coordinates.
                    cancel.offsetLocation(0, sheetTranslation - getHeight());
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    contentView.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }

                // reset status
                contentViewOwnsTouch = false;
                // Rebasing here keeps the sheet from jumping by the slop distance already
                // travelled.
                downY = event.getY();
                downX = event.getX();
                dragDistance = 0f;
            }
        }

        // Upward drags are positive. Example: starting at 400 and moving the finger up 50 gives
        // 450.
        float newSheetTranslation = downSheetTranslation + dragDistance;

        if (bottomSheetOwnsTouch) {
            boolean swipeDown = dragDistance < 0f; // swiping up makes the distance positive.
            boolean contentCanScrollUp = canScrollUp(contentView, event.getX(),
                    event.getY() + (sheetTranslation - getHeight()));

            // We have been scrolling the expanded content, but it can no longer be scrolled up.
            // So we start dragging the sheet down too. (set to PEEKED state)
            if (state == State.EXPANDED && swipeDown && !contentCanScrollUp) {
                downY = event.getY();
                downSheetTranslation = sheetTranslation;
                velocityTracker.clear();

                setState(State.PEEKED);
                newSheetTranslation = sheetTranslation;

                // give expanded content a MotionEvent.ACTION_CANCEL
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                contentView.dispatchTouchEvent(cancel);
                cancel.recycle();
            }

            // Dragged past the maximum: pin the sheet and hand the touch over to the content.
            if (state == State.PEEKED && newSheetTranslation > maxSheetTranslation) {
                setSheetTranslation(maxSheetTranslation);
                newSheetTranslation = Math.min(maxSheetTranslation, newSheetTranslation);

                MotionEvent down = MotionEvent.obtain(event);
                down.setAction(MotionEvent.ACTION_DOWN);
                contentView.dispatchTouchEvent(down);
                down.recycle();

                setState(State.EXPANDED);
            }

            // replay MotionEvent on contentView, offset by (sheetTranslation - height) to map to content.
            if (state == State.EXPANDED) {
                event.offsetLocation(0, sheetTranslation - getHeight());
                contentView.dispatchTouchEvent(event);
            } else {
                setSheetTranslation(newSheetTranslation);

                // A canceled drag snaps back to the peeked position.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    peekSheet(contentView);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Units of 1000 give pixels per second, which is the unit of minFlingVelocity.
                    // A negative value means the finger moved up.
                    velocityTracker.computeCurrentVelocity(1000);
                    float yVelocity = velocityTracker.getYVelocity();

                    if (Math.abs(yVelocity) >= minFlingVelocity) {
                        // special case: sheet decided to be a fling
                        if (yVelocity < 0) {
                            // up (toward negative)
                            peekSheet(contentView);
                        } else {
                            // down (toward positive)
                            dismissSheet();
                        }
                    } else {
                        // regular case: sheet leave the scene slowly
                        if (newSheetTranslation > maxSheetTranslation * 2 / 3f) {
                            peekSheet(contentView);
                        } else {
                            dismissSheet();
                        }
                    }
                }
            }
        } else {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            // we've to get current contentView position, because it may be animating
            final int translationY = (int) contentView.getTranslationY();
            final Rect boundRect = new Rect(
                    contentView.getLeft(),
                    contentView.getTop() + translationY,
                    contentView.getRight(),
                    contentView.getBottom() + translationY);

            // we only dismiss when user release the touch on the outside
            if (event.getAction() == MotionEvent.ACTION_UP && !boundRect.contains(x, y)) {
                dismissSheet();
            } else {
                // offset MotionEvent to make it relative to the content
                event.offsetLocation(-boundRect.left, -boundRect.top);
                contentView.dispatchTouchEvent(event);
            }
        }

        return true;
    }

    private boolean isAnimating() {
        return currentAnimator != null;
    }

    private void cancelCurrentAnimation() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
    }

    /**
     * Hit-tests children recursively in each child's own coordinates, using strict bounds so edges
     * do not count. Direction -1 asks whether the view can scroll toward its top.
     */
    private boolean canScrollUp(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); ++i) {
                View child = vg.getChildAt(i);
                int left = child.getLeft() - vg.getScrollX();
                int top = child.getTop() - vg.getScrollY();
                int right = child.getRight() - vg.getScrollX();
                int bottom = child.getBottom() - vg.getScrollY();
                boolean hit = x > left && x < right && y > top && y < bottom;

                if (hit && canScrollUp(child, x - left, y - top)) {
                    return true;
                }
            }
        }

        return view.canScrollVertically(-1);
    }

    /**
     * Updates {@link #state}, the content view visibility and notifies the state listener.
     */
    private void setState(State state) {
        // The listener fires only on a real change. Content is GONE while hidden and VISIBLE in
        // every other state.
        if (this.state != state) {
            this.state = state;

            View contentView = getContentView();
            if (contentView != null) {
                contentView.setVisibility(state == State.HIDDEN ? GONE : VISIBLE);
            }

            if (onSheetStateChangeListener != null) {
                onSheetStateChangeListener.onSheetStateChanged(state);
            }
        }
    }

    /**
     * @return max possible sheet translation in {@link State#PEEKED} state; requires a content view.
     */
    public float getMaxSheetTranslation() {
        // the maximum possible height of the content view.
        return Math.min(getHeight() - getPaddingTop(), getContentView().getHeight());
    }

    /**
     * Gets the current sheet content view.
     *
     * @return the current sheet content view, or null if there is none.
     */
    public View getContentView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * Sets the only content view of this view.
     * The new view replaces any existing content views.
     *
     * @param contentView the new content view.
     */
    public void setContentView(@Nullable View contentView, @NonNull ViewGroup.LayoutParams params) {
        // The state is set to HIDDEN before the old content is removed. A null view just clears
        // the content. New content starts hidden, and show() is needed to reveal it.
        setState(State.HIDDEN);

        while (getChildCount() > 1) {
            removeViewAt(1);
        }

        if (contentView != null) {
            super.addView(contentView, -1, params);
            initializeSheet(contentView);
        }
    }

    /**
     * Shows the sheet in the peeked state (i.e. {@link State#PEEKED}).
     *
     * @see #getState()
     */
    public void show() {
        View contentView = getContentView();
        if (contentView == null) {
            throw new IllegalStateException("show() called, but no content");
        }
        show(contentView);
    }

    /**
     * Shows the sheet by animation. This method is ignored when the
     * sheet is not in the {@link State#HIDDEN} state.
     */
    private void show(final View contentView) {
        // Waits for the next pre-draw so the content has been laid out and its height is known.
        // Posting defers the peek past that frame, and the content is checked again because it may
        // have been removed by then.
        if (state != State.HIDDEN) {
            return;
        }

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                BottomSheetView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getContentView() != null) {
                            peekSheet(contentView);
                        }
                    }
                });
                return true;
            }
        });

        // Re-peeks whenever the content height changes while showing. The listener is removed in
        // dismissSheet.
        contentView.addOnLayoutChangeListener(onContentLayoutChangeListener);
    }

    /** Translate the sheet to peeked state. */
    private void peekSheet(final View contentView) {
        cancelCurrentAnimation();

        // The hardware layer lasts only for the animation and is released on both normal and
        // canceled end.
        contentView.setLayerType(LAYER_TYPE_HARDWARE, null);

        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(this, SHEET_TRANSLATION, getMaxSheetTranslation());
        translationAnim.setDuration(ANIMATION_DURATION);
        translationAnim.setInterpolator(animationInterpolator);
        translationAnim.addListener(new CancelDetectionAnimationListener() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                contentView.setLayerType(LAYER_TYPE_NONE, null);
                if (!canceled) {
                    currentAnimator = null;
                }
            }
        });

        translationAnim.start();
        currentAnimator = translationAnim;

        // The state becomes PEEKED as the animation starts, not when it finishes.
        setState(State.PEEKED);
    }

    /**
     * Hides this sheet view.
     *
     * @see #state
     * @see #setOnDismissedListener(com.samsung.lib.s3osamsung.views.BottomSheetView.OnDismissedListener)
     */
    public void dismissSheet() {
        dismissSheet(null);
    }

    /**
     * Hides this sheet view.
     *
     * @param runAfterDismiss task executed after the sheet get dismissed.
     * @see #state
     * @see #setOnDismissedListener(com.samsung.lib.s3osamsung.views.BottomSheetView.OnDismissedListener)
     */
    private void dismissSheet(Runnable runAfterDismiss) {
        // Dismissing an already hidden sheet drops any pending task instead of running it.
        if (state == State.HIDDEN) {
            this.runAfterDismiss = null;
            return;
        }

        this.runAfterDismiss = runAfterDismiss;

        final View contentView = getContentView();

        // Requires content whenever the state is not HIDDEN.
        contentView.removeOnLayoutChangeListener(onContentLayoutChangeListener);

        contentView.setLayerType(LAYER_TYPE_HARDWARE, null);
        cancelCurrentAnimation();

        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(this, SHEET_TRANSLATION, 0f);
        translationAnim.setDuration(ANIMATION_DURATION);
        translationAnim.setInterpolator(animationInterpolator);
        translationAnim.addListener(new CancelDetectionAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setLayerType(LAYER_TYPE_NONE, null);
                // After a completed dismiss the content is removed, so show() throws until
                // setContentView is called again. The dismissed listener runs before the
                // after-dismiss task.
                if (!canceled) {
                    currentAnimator = null;
                    setState(State.HIDDEN);
                    removeView(contentView);
                    if (onDismissedListener != null) {
                        onDismissedListener.onDismissed(BottomSheetView.this);
                    }
                    if (BottomSheetView.this.runAfterDismiss != null) {
                        BottomSheetView.this.runAfterDismiss.run();
                        BottomSheetView.this.runAfterDismiss = null;
                    }
                }
            }
        });

        translationAnim.start();
        currentAnimator = translationAnim;
    }

    /**
     * Gets the state of the sheet. See {@link State} for details.
     *
     * @return the current state of the sheet.
     */
    public State getState() {
        return state;
    }

    /**
     * Tells whether the sheet is showing, i.e. {@link #getState()} is not
     * {@link State#HIDDEN}.
     *
     * @return whether there is a visible sheet.
     */
    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    /**
     * Sets the listener to be called when the state of sheet changes.
     *
     * @param onSheetStateChangeListener the listener.
     * @see #getState()
     */
    public void setOnSheetStateChangeListener(OnSheetStateChangeListener onSheetStateChangeListener) {
        this.onSheetStateChangeListener = onSheetStateChangeListener;
    }

    /**
     * Sets the listener that will be called when the {@link State} of sheet
     * becomes {@link State#HIDDEN}.
     * <p>
     * This event is defined as "after the sheet is completely hidden", but
     * does not include the state when the sheet has never been shown.
     *
     * @param onDismissedListener the listener for the hidden event.
     */
    public void setOnDismissedListener(OnDismissedListener onDismissedListener) {
        this.onDismissedListener = onDismissedListener;
    }

    /**
     * Listens to event when the state of sheet changes. For listening the
     * end of the dismiss animation, use {@link #setOnDismissedListener(OnDismissedListener)}.
     */
    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    /**
     * Called when the sheet has been dismissed and is {@link State#HIDDEN}.
     */
    public interface OnDismissedListener {
        void onDismissed(BottomSheetView sheetView);
    }

    private class ContentLayoutChangeListener implements OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View contentView,
                                   int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int oldHeight = oldBottom - oldTop;
            int newHeight = bottom - top;

            // A shrinking expanded sheet drops back to PEEKED, and any height change animates to
            // the new maximum.
            if (state != State.HIDDEN) {
                if (state == State.EXPANDED && newHeight < oldHeight) {
                    setState(State.PEEKED);
                }

                if (newHeight != oldHeight) {
                    peekSheet(contentView);
                }
            }
        }
    }

    /**
     * onAnimationEnd also fires after a cancel. The flag, held per listener, keeps a canceled
     * animation from clearing currentAnimator or finishing a dismiss.
     */
    private class CancelDetectionAnimationListener extends AnimatorListenerAdapter {

        protected boolean canceled;

        @Override
        public void onAnimationCancel(Animator animation) {
            canceled = true;
        }
    }

}
