/*
 * Takes the dialog the framework builds and removes its title bar before returning it.
 */
package com.samsung.galaxylife.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the app's own dialogs: a dialog without a title bar, to which subclasses set their
 * content view.
 */
public class GLDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before any content is added, so it happens here rather
        // than in a subclass.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
