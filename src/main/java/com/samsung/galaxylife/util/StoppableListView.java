package com.samsung.galaxylife.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.samsung.galaxylife.fm.Adapters.PrivilegesItemsAdapter;

/**
 * List view which stops scrolling while the login screen item is at the top.
 * In that case move events going up are consumed instead of scrolling the list.
 * The list should have it's header as 0 position item.
 */
public class StoppableListView extends ListView implements AbsListView.OnScrollListener {
    private float touchItemPosition;
    /**
     * Y of the latest ACTION_DOWN. Move events at or above this Y count as upward drags.
     */
    private int oldTop;
    /**
     * Values from the previous onScroll call, compared with the current ones to tell the scroll
     * direction.
     */
    private int oldFirstVisibleItem;

    public StoppableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoppableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoppableListView(Context context) {
        super(context);
    }

    /*
     * This method controls all touch events before they reach the scrolling
     * list so only relevant events can move the list
     *
     * Action is the touch event itself
     *  1.When action_down we want to get drag's y scroll position
     *  2.When action_move we compare the y position with the action_down
     *  position, and when the current position is lower or equal (y axis)
     *  while the login screen item is at the top, the event is consumed
     *  and the list does not scroll
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The raw action is not masked, so multi-touch actions that carry a pointer index never
        // match the cases below and go to default.
        int action = ev.getAction();
        boolean returnValue = false;


        switch (action) {

            case MotionEvent.ACTION_DOWN:
                touchItemPosition = ev.getY();
                returnValue =  super.dispatchTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                // A Y lower than or equal to the down Y means the finger moved up or stayed put.
                // Only these moves can be consumed.
                if ((ev.getY()) <= touchItemPosition) {

                    // A fresh row is built from the adapter for the first visible position instead
                    // of reading the attached child. Only its tag is used to recognise the login
                    // screen item.
                    View view = getAdapter().getView(getFirstVisiblePosition(),
                            null,
                            this);
                    if (view != null) {
                        // while the login screen item is at the top the move is consumed so the list does not scroll
                        if (view.getTag() != null && view.getTag() instanceof PrivilegesItemsAdapter.ViewHolder) {
                            PrivilegesItemsAdapter.ViewHolder holder = (PrivilegesItemsAdapter.ViewHolder) view.getTag();
                            if (holder.isLoginScreen) {
                                // The move is swallowed only when the login item's top is exactly
                                // 0. Returning true without calling super keeps the list from
                                // scrolling.
                                if (view.getTop() == 0) {
                                    returnValue = true;
                                } else {
                                    returnValue = super.dispatchTouchEvent(ev);
                                }
                            } else {
                                returnValue = super.dispatchTouchEvent(ev);
                            }
                        } else {
                            returnValue = super.dispatchTouchEvent(ev);
                        }
                        break;
                    } else {
                        returnValue = super.dispatchTouchEvent(ev);
                        break;
                    }
                }
                // Reached only for downward moves, which always scroll normally.
                returnValue = super.dispatchTouchEvent(ev);
                break;

            case MotionEvent.ACTION_UP:
                returnValue = super.dispatchTouchEvent(ev);
                break;
            default:
                returnValue = super.dispatchTouchEvent(ev);
                break;

        }

        return returnValue;
    }

    /**
     * The three states 0, 1 and 2 are idle, touch scrolling and flinging. All three react the same
     * way: while the login item is the first child, the list smooth-scrolls to the current first
     * visible position.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // idle
        if (scrollState == 0) {

            View view2 = getChildAt(0);
            if (view2 != null && view2.getTag() != null && view2.getTag() instanceof PrivilegesItemsAdapter.ViewHolder) {
                PrivilegesItemsAdapter.ViewHolder holder = (PrivilegesItemsAdapter.ViewHolder) view2.getTag();
                if (holder.isLoginScreen) {
                    smoothScrollToPosition(getFirstVisiblePosition());

                }
            }

        }

        // touch scrolling
        if (scrollState == 1) {
            View view2 = getChildAt(0);
            if (view2 != null && view2.getTag() != null && view2.getTag() instanceof PrivilegesItemsAdapter.ViewHolder) {
                PrivilegesItemsAdapter.ViewHolder holder = (PrivilegesItemsAdapter.ViewHolder) view2.getTag();
                if (holder.isLoginScreen) {
                    smoothScrollToPosition(getFirstVisiblePosition());
                }
            }
        }

        // flinging
        if (scrollState == 2) {
            View view2 = getChildAt(0);
            if (view2 != null && view2.getTag() != null && view2.getTag() instanceof PrivilegesItemsAdapter.ViewHolder) {
                PrivilegesItemsAdapter.ViewHolder holder = (PrivilegesItemsAdapter.ViewHolder) view2.getTag();
                if (holder.isLoginScreen) {
                    smoothScrollToPosition(getFirstVisiblePosition());
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View view = absListView.getChildAt(0);

        // With no children the top is taken as 0.
        int top = (view == null) ? 0 : view.getTop();

        // Same first item with an equal or smaller top, or a later first item, counts as scrolling
        // down. Upward scrolls are ignored here.
        if (firstVisibleItem == oldFirstVisibleItem) {
            if (top <= oldTop || top <= oldTop) {
                // scrolling down within the same first item
                handleDown(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
        else if (firstVisibleItem > oldFirstVisibleItem) {
            // scrolling down to a later first item
            handleDown(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // Stored after the comparison so the next call compares against this one.
        oldTop = top;
        oldFirstVisibleItem = firstVisibleItem;

    }

    /**
     * Ends the running gesture with a synthetic ACTION_CANCEL. It goes through this class's
     * dispatchTouchEvent, falls into the default case and reaches super.
     */
    void handleDown(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View view = getAdapter().getView(firstVisibleItem,
                null,
                this);
        if (view != null) {            // while the login screen item is at the top the current gesture is cancelled
            if (view.getTag() != null && view.getTag() instanceof PrivilegesItemsAdapter.ViewHolder) {
                PrivilegesItemsAdapter.ViewHolder holder = (PrivilegesItemsAdapter.ViewHolder) view.getTag();
                if (holder.isLoginScreen) {
                    if (view.getTop() == 0) {
                        // Down time and event time are both now, at position 0,0 with no meta
                        // state.
                        MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_CANCEL,
                                0,
                                0,
                                0);
                        dispatchTouchEvent(cancelEvent);
                    }
                }
            }

        }
    }
}
