/*
 * Builds a spinning ProgressDialog showing the loading message; newInstance returns it already
 * non-cancelable.
 */
package com.samsung.galaxylife.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.samsung.galaxylife.R;

/**
 * Modal, indeterminate progress shown while a request runs; the host dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        // Back presses and touches outside cannot dismiss it, so only the host's dismiss call
        // closes it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // No progress numbers are shown, only the spinner.
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.gl_loading_message));
        return dialog;
    }
}
