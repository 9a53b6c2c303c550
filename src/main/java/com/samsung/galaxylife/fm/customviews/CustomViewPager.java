/*
 * Wraps a ViewPager with a swipeable flag that gates both touch entry points. When the flag is
 * false, dragging no longer changes pages, and the pager neither consumes touches nor intercepts
 * them from its children. The flag starts true and can be changed at any time through
 * setSwipeable.
 */
package com.samsung.galaxylife.fm.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

	private boolean swipeable = true;
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		swipeable = true;
	}
	
	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		
    	if (this.swipeable) {
            return super.onTouchEvent(event);
              
        }
    	else {
    		Log.d("ddw", "returning: onTouchEvent ");
    		// Returning false leaves the event unconsumed, so a drag never moves a page.
    		return false;
    	}
        
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
  	  
    	 if (this.swipeable) {
            return super.onInterceptTouchEvent(event);
              
        }
    	 else {
    		Log.d("ddw", "returning: onInterceptTouchEvent ");
    		// False here lets child views keep the whole gesture.
    		return false;
    	}
         
    }
    
    //returns the swipeable state when the touch is more than 10px away from x = 0
    public boolean detectSwipeToRight(MotionEvent ev) {
    	// Because the start is fixed at zero, diffX equals the touch x. For example, x = 15
    	// returns the swipeable flag, and x = 5 returns false.
    	int initialXValue = 0;
    	boolean ignore = false;
    try{
         float diffX = ev.getX() - initialXValue;
         if (Math.abs(diffX) > 10) {
        	 ignore =  swipeable;
        	 
          }
     }
     catch(Exception e){
         e.printStackTrace();
     }
    
    Log.d("ddw", "returning: " + ignore);
    return ignore; 
 }

}
