/*
 * Confirmation dialog whose body comes from a caller-supplied layout inflated into a stub, with an
 * OK button and an optional cancel button. The Builder collects the layout id and the resolved
 * button labels in a Bundle and keeps the listeners in fields, then passes them all to a
 * constructor. onCreate reads them back to build the views. Neither button dismisses the dialog by
 * itself, so the listeners must do that.
 */
package com.samsung.galaxylife;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import com.samsung.galaxylife.fm.util.FontManager;

public class ConfirmationDialog extends Dialog  {

    protected static final String ARG_LAYOUT_ID = "layout";
    protected static final String ARG_OK = "ok";
    protected static final String ARG_CANCEL = "cancel";

    /**
     * Holds the layout id and the button labels, and onCreate reads it without a check, so the
     * dialog must be created with a bundle, as the Builder does.
     */
    private Bundle mBundle;

    private OnClickListener mOnClickListener;
    private OnCancelListener mOnCancelListener;
    private OnDismissListener mOnDismissListener;

    public static class Builder {

        private final Context mContext;
        private final Bundle mParams;
        private OnClickListener mOnClickListener;
        private OnCancelListener mOnCancelListener;
        private OnDismissListener mOnDismissListener;
        
        
        public Builder(Context context) {
            mContext = context;
            mParams = new Bundle();
        }


        public Builder setLayout(@LayoutRes int layoutResId) {
            mParams.putInt(ARG_LAYOUT_ID, layoutResId);
            return this;
        }

        /**
         * Labels are resolved to strings here with the builder's context, so the bundle carries
         * text rather than resource ids.
         */
        public Builder setOk(@StringRes int ok) {
            mParams.putString(ARG_OK, mContext.getString(ok));
            return this;
        }

        public Builder setCancel(@StringRes int cancel) {
            mParams.putString(ARG_CANCEL, mContext.getString(cancel));
            return this;
        }

        /**
         * Sets the OK label and the listener that onCreate calls with BUTTON_POSITIVE on click;
         * the listener is called without a null check, so a dialog that will be clicked needs one.
         */
        public Builder setPositiveButton(@StringRes int ok, OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return setOk(ok);
        }

        /**
         * The cancel button is shown only when this listener is non-null, so setCancel alone
         * stores a label that is never displayed.
         */
        public Builder setNegativeButton(@StringRes int cancel, OnCancelListener onCancelListener) {
            mOnCancelListener = onCancelListener;
            return setCancel(cancel);
        }
        
        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
        	mOnDismissListener = onDismissListener;
        	return this;
        }
        
        /**
         * Leaves the dismiss listener unset even if setOnDismissListener was called; only
         * buildWithDismiss passes it on.
         */
        public ConfirmationDialog build() {
        	return new ConfirmationDialog(mContext, mParams, mOnClickListener, mOnCancelListener);
        }

        /**
         * Builds Confirmation dialog with OnDismissListener.
         * @return ConfirmationDialog instance.
         */
        public ConfirmationDialog buildWithDismiss() {
            return new ConfirmationDialog(mContext, mParams, mOnClickListener, mOnCancelListener, mOnDismissListener);
        }
        
    }

    public ConfirmationDialog(Context context) {
        super(context);
    }

    public ConfirmationDialog(Context context, Bundle bundle, OnClickListener onClickListener, OnCancelListener onCancelListener) {
        this(context);
        mBundle = bundle;
        mOnClickListener = onClickListener;
        mOnCancelListener = onCancelListener;
    }

    public ConfirmationDialog(Context context, Bundle bundle, OnClickListener onClickListener, OnCancelListener onCancelListener, OnDismissListener onDismissListener) {
        this(context);
        mBundle = bundle;
        mOnClickListener = onClickListener;
        mOnCancelListener = onCancelListener;
        mOnDismissListener = onDismissListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Must come before setContentView, because Android rejects window features requested after
    	// the content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_confirmation);
        final ViewStub stub = (ViewStub) findViewById(R.id.stub);
        stub.setLayoutResource(mBundle.getInt(ARG_LAYOUT_ID));
        final ViewGroup view = (ViewGroup) stub.inflate();
        // Only direct children of the inflated root get the light font, so TextViews nested in
        // inner groups keep their own typeface.
        for (int i = 0; i < view.getChildCount(); i++) {
            final View tmp = view.getChildAt(i);
            if (tmp instanceof TextView) {
                FontManager.setTypeface(view, "fonts/Roboto-Light.ttf", tmp.getId());
            }
        }
        final TextView buttonOk = (TextView) findViewById(R.id.dialog_button_ok);
        buttonOk.setText(mBundle.getString(ARG_OK));
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mOnClickListener.onClick(ConfirmationDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
        final TextView buttonCancel = (TextView) findViewById(R.id.dialog_button_cancel);
        if (null == mOnCancelListener) {
            buttonCancel.setVisibility(View.GONE);
        } else {
            buttonCancel.setText(mBundle.getString(ARG_CANCEL));
            buttonCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mOnCancelListener.onCancel(ConfirmationDialog.this);
                }
            });
        }

        FontManager.setTypeface(this, "fonts/Roboto-Light.ttf", R.id.dialog_button_ok, R.id.dialog_button_cancel);

        // With the four-argument constructor this field is null, which clears any dismiss
        // listener.
        setOnDismissListener(mOnDismissListener);
    }


}
