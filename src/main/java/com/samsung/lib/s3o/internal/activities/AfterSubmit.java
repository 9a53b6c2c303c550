/*
 * Runs on the main thread once the approval PATCH completes. It re-enables the submit button and,
 * only on success, sets RESULT_OK and dismisses the sheet. The null checks skip view work if the
 * activity's onDestroy has already cleared those fields.
 */
package com.samsung.lib.s3o.internal.activities;

import android.app.Activity;
import android.support.annotation.MainThread;

class AfterSubmit implements Runnable {

    final RequestApprovalActivity activity;
    private final boolean mDismiss;

    AfterSubmit(RequestApprovalActivity a, boolean dismissAfterSubmitting) {
        activity = a;
        mDismiss = dismissAfterSubmitting;
    }

    @Override
    @MainThread
    public void run() {
        if (activity.mSubmitButton != null) { // Not destroyed yet
            activity.mSubmitButton.setEnabled(true);
        }
        if (mDismiss) {
            activity.setResult(Activity.RESULT_OK);
        }
        // Dismiss only while the sheet still exists
        if (mDismiss && activity.mBottomSheet != null) {
            activity.mBottomSheet.dismissSheet();
        }
    }
}
