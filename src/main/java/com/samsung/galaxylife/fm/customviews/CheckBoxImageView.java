package com.samsung.galaxylife.fm.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import com.samsung.galaxylife.R;

public class CheckBoxImageView extends ImageView implements Checkable {

	  private boolean mChecked = false;
	  
	  private boolean mAutoToggle = true;
	  
	  View.OnClickListener mOnClickListener;
	  
	  private Drawable mCheckedDrawable, mUncheckedDrawable;
	    
	  public CheckBoxImageView(Context context) {
	      super(context);
	  }

	  public CheckBoxImageView(Context context, AttributeSet attrs) {
	      super(context, attrs);

	      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxImageView);
	      try {
	              mChecked = a.getBoolean(R.styleable.CheckBoxImageView_cbiv_checked, false);
	              mCheckedDrawable = a.getDrawable(R.styleable.CheckBoxImageView_cbiv_drawableChecked);
	              mUncheckedDrawable = a.getDrawable(R.styleable.CheckBoxImageView_cbiv_drawableUnchecked);
	              mAutoToggle = a.getBoolean(R.styleable.CheckBoxImageView_cbiv_toggle, true);
	      } finally {
	              // The TypedArray must be recycled even if a read throws, so it sits in finally.
	              a.recycle();
	      }
	      updateView();
	      
	      if (mAutoToggle) {
	    	  // The wrapper goes to super so the view is clickable before any listener is set;
	    	  // the wrapper forwards each click to the stored listener.
	    	  super.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mOnClickListener != null) mOnClickListener.onClick(v);
				}
			});
	      }
	  }

	  public CheckBoxImageView(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	  }
	  
	  /**
	   * Sets the drawable for the checked state
	   * @param resid A resource ID representing a Drawable
	   */
	  public void setCheckedDrawable(int resid) {
	      Drawable d = null;
	      if (resid != 0) {
	              d = getResources().getDrawable(resid);
	      }
	      if (d != null) {
	              setCheckedDrawable(d);
	      }
	  }

	  /**
	   * Sets the drawable for the unchecked state
	   * @param resid A resource ID representing a Drawable
	   */
	  public void setUncheckedDrawable(int resid) {
	      Drawable d = null;
	      if (resid != 0) {
	              d = getResources().getDrawable(resid);
	      }
	      if (d != null) {
	              setUncheckedDrawable(d);
	      }
	  }

	  /**
	   * Sets the drawable for the checked state
	   * @param checkedDrawable A Drawable
	   */
	  public void setCheckedDrawable(Drawable checkedDrawable) {
	      mCheckedDrawable = checkedDrawable;
	      updateView();
	  }

	  /**
	   * Sets the drawable for the unchecked state
	   * @param uncheckedDrawable A Drawable
	   */
	  public void setUncheckedDrawable(Drawable uncheckedDrawable) {
	      mUncheckedDrawable = uncheckedDrawable;
	      updateView();
	  }
	  
	  @Override
	  public boolean performClick() {
		  
		   // The state flips before the listener runs, so isChecked() inside onClick already
		   // returns the new value.
		   toggle();
		   return super.performClick();
	  }
		  
	  @Override
	  public void setOnClickListener(OnClickListener l) {
	      // The listener is stored and also handed to super, so it is delivered whichever
	      // constructor built the view.
	      mOnClickListener = l;
	      super.setOnClickListener(l);
	  }

	  @Override
	  public boolean isChecked() {
	          return mChecked;
	  }

	  @Override
	  public void setChecked(boolean checked) {
	          mChecked = checked;
	          updateView();
	  }

	  @Override
	  public void toggle() {
	          setChecked(!mChecked);
	  }
	  
	  public void updateView() {
		  // A missing drawable for the current state leaves the previous image showing rather than
		  // clearing it.
		  if (mChecked) {
			  if (mCheckedDrawable != null) setImageDrawable(mCheckedDrawable);
		  } else {
			  if (mUncheckedDrawable != null) setImageDrawable(mUncheckedDrawable);
		  }
		  // requestLayout is needed as well as invalidate because the two drawables may have
		  // different sizes.
		  invalidate();
		  requestLayout();
	  }
}
