/*
 * Builds a dialog from the dialog_rate_app layout with two text actions. One only dismisses the
 * dialog; the other calls UtilsActions.installSource with "google" and this app's package name,
 * then dismisses it.
 */
package com.samsung.galaxylife.fm.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.dialog.GLDialogFragment;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.fm.util.UtilsActions;

public class DialogRateThisApp extends GLDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept final so the click listeners below can capture it.
        final Activity activity = getActivity();
		final View root = View.inflate(activity, R.layout.dialog_rate_app, null);

        FontManager.setTypeface(root, "fonts/Roboto-Light.ttf",
                R.id.thank_you, R.id.show_us, R.id.rate_now, R.id.no_thanks);

		// The base class creates the Dialog and the inflated root becomes its content; the
		// listeners capture this dialog so they can dismiss it.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(root);
		
		((TextView) root.findViewById(R.id.no_thanks)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );

		((TextView) root.findViewById(R.id.rate_now)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        UtilsActions.installSource(activity, "google", "com.samsung.galaxylife");
                        dialog.dismiss();
                    }
                }
        );
		return dialog;
	}
}
