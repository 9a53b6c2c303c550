package com.samsung.lib.s3o.auth.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.dialogs.S3OMessageDialog;

import java.io.IOException;

/**
 * Dialog helpers to show / print error messages.
 */
public class AlertUtils {

    static private final String TAG = "S3OAuthenticator";

    /**
     * Similar to {@link #alertTaskError(android.support.v4.app.Fragment, Throwable, String)} but adds the
     * {@link S3OMessageDialog} to the activity's support fragment manager.
     *
     * @param activity anchor activity
     * @param error the {@code Throwable} that triggered this call
     * @param tag dialog tag
     */
    static public void alertTaskError(
            FragmentActivity activity,
            Throwable error,
            String tag
    ) {
        // Logging is gated on WARN so nothing is built or written unless the tag is loggable at
        // that level.
        if (Log.isLoggable(TAG, Log.WARN)) {
            // IOExceptions are logged without a stack trace, and here without their message
            // either.
            if (error instanceof IOException) {
                Log.w(TAG, "task failed with IOException");
            } else {
                Log.w(TAG, "task failed", error);
            }
        }
        // The dialog gets the throwable itself, so what it shows depends on the error type, not on
        // the logging branch above.
        S3OMessageDialog dialog = new S3OMessageDialog.Builder(activity)
                .setThrowable(error)
                .build();

        dialog.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Adds an error {@link S3OMessageDialog} to the child {@link android.support.v4.app.FragmentManager}.
     * <p/>
     * Some {@code Throwable} instances have information bundled with them that is available through
     * custom properties within the class. To process these types of {@code Throwable} instances properly,
     * test their type explicitly before passing them to this method.
     *
     * @param fragment the host {@code Fragment}
     * @param error the {@code Throwable} that triggered this call
     * @param tag the tag identifying the dialog
     */
    static public void alertTaskError(Fragment fragment, Throwable error, String tag) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            if (error instanceof IOException) {
                // Unlike the activity variant, this one appends the IOException message to the log
                // line.
                Log.w(TAG, "task failed with IOException: " + error.getMessage());
            } else {
                Log.w(TAG, "task failed", error);
            }
        }
        // getContext() is null once the fragment is detached, so call this only while it is
        // attached.
        S3OMessageDialog dlg = new S3OMessageDialog.Builder(fragment.getContext())
                .setThrowable(error)
                .build();

        // The child fragment manager ties the dialog's lifetime to the host fragment rather than
        // the activity.
        dlg.show(fragment.getChildFragmentManager(), tag);
    }

    /**
     * Toasts a "Canceled" message, as would be seen when a user
     * cancels a previous {@link android.accounts.AccountManager} operation.
     *
     * @param context Android context
     */
    static public void toastTaskCanceled(Context context) {
        Toast.makeText(context, R.string.s3o_canceled, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toasts a "Canceled" message, as would be seen when a user
     * cancels a previous {@link android.accounts.AccountManager} operation.
     *
     * @param fragment anchor fragment
     */
    static public void toastTaskCanceled(Fragment fragment) {
        toastTaskCanceled(fragment.getContext());
    }

    private AlertUtils() {
        // Throwing keeps even reflective construction from producing an instance.
        throw new AssertionError("no instances");
    }
}
