/*
 * Runs the S3O approval flow end to end against the replacement server under Robolectric. It
 * registers and signs in a user, then asks the metadata manager for terms and email approval.
 * Because nothing is approved yet, the manager answers with an intent for the approval screen; the
 * test launches it, ticks both boxes and submits. It then polls until the server's metadata
 * reports both approvals. The manager's futures only complete while the main looper runs, so every
 * one is read through Host.await rather than get().
 */
package com.samsung.lib.s3osamsung.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.samsung.lib.s3osamsung.R;
import com.samsung.lib.s3osamsung.S3OMetadataManager;
import com.samsung.lib.s3osamsung.utils.ChinchillaUtil;
import com.samsung.lib.s3osamsung.utils.ManifestMetadata;
import com.samsung.lib.s3osamsung.utils.UserApprovalRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestApprovalActivityTest {

    @Test
    public void theApprovalsAskedForAreWrittenToTheServiceMetadata() throws Exception {
        // startServer does nothing when the server already runs in this JVM, so each test may call
        // it before registering its own user.
        Host.startServer();
        Host.register("approve2@example.com", "secret1", "Sam");
        String token = Host.login("approve2@example.com", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        S3OMetadataManager manager = S3OMetadataManager.create(ManifestMetadata.getChinchillaClientId(app, app.getPackageName()),
                token, ChinchillaUtil.getOverrideChinchillaUrl(app));
        UserApprovalRequest request = new UserApprovalRequest.Builder().requestTermsApproval("2.0")
                .requestEmailApproval(true).build();

        // On the first call nothing is approved yet, so the bundle carries KEY_INTENT for the
        // approval screen and the terms flag reads false.
        Bundle asked = Host.await(manager.requestApproval(app, request), 10000);
        assertFalse(asked.getBoolean(S3OMetadataManager.KEY_TERMS_APPROVED));
        Activity activity = Host.launch((Intent) asked.getParcelable(S3OMetadataManager.KEY_INTENT));
        assertTrue(Host.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.s3o_samsung_msg_post_login_greeting_name, "Sam")));
        // Submit starts out disabled, so the boxes must be ticked before the click below does
        // anything.
        assertFalse(activity.findViewById(R.id.s3o_btn_submit).isEnabled());
        ((CheckBox) activity.findViewById(R.id.s3o_toggle_terms)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.s3o_toggle_email)).setChecked(true);
        activity.findViewById(R.id.s3o_btn_submit).performClick();

        // Submitting finishes the activity asynchronously; waitUntil idles the main looper so that
        // work can run.
        Host.waitUntil(activity::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The approvals may reach the server only after the activity has finished, so this asks
        // again until the answer no longer carries an intent; only then are the flags read.
        Host.waitUntil(() -> !Host.await(manager.requestApproval(app, request), 10000).containsKey(S3OMetadataManager.KEY_INTENT), 10000);
        Bundle approved = Host.await(manager.requestApproval(app, request), 10000);
        assertTrue(approved.getBoolean(S3OMetadataManager.KEY_TERMS_APPROVED));
        assertTrue(approved.getBoolean(S3OMetadataManager.KEY_EMAIL_SUBSCRIBED));
    }
}
