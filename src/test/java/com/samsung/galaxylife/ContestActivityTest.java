/*
 * Robolectric tests that drive ContestActivity from entry to thank-you screen for photo, text and
 * caption contests, and for a contest the server does not have. Each test signs in through Host,
 * opens a contest and waits for its title, and passes the one-time S3O redirect with
 * clickAsS3OUser. It then fills visible fields with fill and confirms with submit. Success is
 * judged by which activity is started next.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.fm.util.Constants;
import com.samsung.galaxylife.fm.util.UtilsPreferences;
import com.samsung.galaxylife.models.Entity;
import com.samsung.lib.s3osamsung.S3OSamsungActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContestActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; the two Host calls set the starting state each scenario builds
        // on.
        Host.freshStart();
        Host.termsAccepted();
    }

    @Test
    public void photoEntryIsSentAndReopeningTheContestShowsTheThankYouScreen() throws Exception {
        Host.signIn("photo-entrant@example.com", "secret12", "Aina");
        Activity contest = open("503", "Your best selfie");
        // The first tap only goes to S3OSamsungActivity; the second tap below starts the upload.
        clickAsS3OUser(contest, R.id.upload_image_icon);
        contest.findViewById(R.id.upload_image_icon).performClick();
        Host.answerPermissions(contest, true);
        Host.pickPicture(contest);
        ImageView picture = (ImageView) contest.findViewById(R.id.uploaded_image);
        // The preview must hold the picked picture as a bitmap 612 pixels wide.
        assertEquals(612, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        fill(contest, R.id.phoneEditText, "0123456789");
        contest.findViewById(R.id.contest_terms_checkbox_1).performClick();
        submit(contest);

        Activity thanks = Host.launch(Host.nextStarted(10000));
        assertEquals(ContestsThankYouActivity.class, thanks.getClass());
        thanks.findViewById(R.id.contest_share_twitter).performClick();
        // The Twitter button must start the sharing activity, checked by class name.
        assertEquals("com.samsung.galaxylife.fm.sns.SharingActivity", Host.nextStarted(1000).getComponent().getClassName());

        // Opening the same contest again, now by numeric id, must go straight to the thank-you
        // screen.
        Host.launch(ContestActivity.newIntent(RuntimeEnvironment.getApplication(), 503));
        assertEquals(ContestsThankYouActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
    }

    @Test
    public void textEntryRefusesAnEmptyRequiredFieldAndASecondEntryAnswers409WithThankYou() throws Exception {
        Host.signIn("text-entrant@example.com", "secret12", "Badrul");
        Activity first = open("502", "Describe your favourite film");
        // A second screen for the same contest is opened before anything is sent, so it later
        // submits a duplicate entry.
        Activity second = open("502", "Describe your favourite film");
        clickAsS3OUser(first, R.id.contest_submit);
        fill(first, R.id.captionEditText, "A robot falls in love.");
        first.findViewById(R.id.contest_terms_checkbox_1).performClick();

        // Pressed directly, not through submit, because with an empty last name no confirmation
        // dialog may appear.
        first.findViewById(R.id.contest_submit).performClick();
        assertNotNull(((EditText) first.findViewById(R.id.lNameEditText)).getError());
        // No dialog at all shows the form was stopped before the confirmation step.
        assertNull(ShadowDialog.getLatestDialog());

        fill(first, R.id.lNameEditText, "Rahman");
        submit(first);
        assertEquals(ContestsThankYouActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());

        fill(second, R.id.captionEditText, "Again.");
        fill(second, R.id.lNameEditText, "Rahman");
        second.findViewById(R.id.contest_terms_checkbox_1).performClick();
        // The duplicate from the second screen must still lead to the thank-you screen.
        submit(second);
        assertEquals(ContestsThankYouActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
    }

    @Test
    public void captionEntryOpenedFromAPushIsTypedIntoShownFieldsAndTheProfileLinkOpensProfileEdit() throws Exception {
        Host.signIn("caption-entrant@example.com", "secret12", "Chandra");
        Context app = RuntimeEnvironment.getApplication();
        // Turns on push receipt in the preferences before the notification-opened broadcast is
        // sent.
        UtilsPreferences.setReceiveNotification(app, true, Constants.RECEIVE_PUSH);
        Bundle extra = new Bundle();
        extra.putString("itemid", "c501");
        // The broadcast carries the title under "t" and the contest id "c501" under itemid inside
        // the "extra" bundle.
        app.sendBroadcast(new Intent("com.samsung.galaxylife.intent.APPBOY_NOTIFICATION_OPENED")
                .putExtra("t", "Best coffee photo").putExtra("extra", extra).setPackage(app.getPackageName()));
        // The contest screen started from the notification must show the pushed title.
        final Activity contest = open(Host.nextStarted(ContestActivity.class), "Best coffee photo");
        assertTrue(contest.findViewById(R.id.contest_upload_instructions_3).isShown());
        // The third instruction line must be visible, and tapping it must start
        // ProfileEditActivity.
        contest.findViewById(R.id.contest_upload_instructions_3).performClick();
        Host.nextStarted(ProfileEditActivity.class);

        clickAsS3OUser(contest, R.id.contest_submit);
        // Waits for the caption field to be laid out with a height before typing into it.
        Host.waitUntil(() -> contest.findViewById(R.id.captionEditText).getHeight() > 0, 5000);
        fill(contest, R.id.captionEditText, "Flat white at sunrise.");
        fill(contest, R.id.lNameEditText, "Kumar");
        fill(contest, R.id.phoneEditText, "0123456789");
        contest.findViewById(R.id.contest_terms_checkbox_1).performClick();
        submit(contest);
        assertEquals(ContestsThankYouActivity.class.getName(), Host.nextStarted(10000).getComponent().getClassName());
    }

    @Test
    public void aContestTheServerDoesNotHaveDropsItsStoredNotificationAndCloses() throws Exception {
        Host.signIn("gone-contest@example.com", "secret12", "Dina");
        Context app = RuntimeEnvironment.getApplication();
        // A notification for contest 599 is stored first so its removal can be checked.
        NotificationObject.writeNotification(app, new NotificationObject(599, Entity.Type.CONTEST, "Gone", null, System.currentTimeMillis()));
        final Activity contest = Host.launch(ContestActivity.newIntent(app, 599));
        // The activity must finish by itself within the wait given.
        Host.waitUntil(contest::isFinishing, 20000);
        // Closing must also have removed the stored notification, leaving none.
        assertEquals(0, NotificationObject.readNotifications(app).length);
    }

    private static Activity open(String id, final String title) throws Exception {
        return open(ContestActivity.newIntent(RuntimeEnvironment.getApplication(), id), title);
    }

    private static Activity open(Intent intent, final String title) throws Exception {
        final Activity contest = Host.launch(intent);
        // A matching title is the sign that the contest has loaded; Host.waitUntil polls the
        // lambda with a 20000 limit.
        Host.waitUntil(() -> title.equals(((TextView) contest.findViewById(R.id.contest_title)).getText().toString()), 20000);
        return contest;
    }

    /** The first tap sends a user without the Samsung sign-in there; the host answers OK. */
    private static void clickAsS3OUser(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        Intent s3o = Host.nextStarted(1000);
        assertEquals(S3OSamsungActivity.class.getName(), s3o.getComponent().getClassName());
        // Feeds RESULT_OK with no data back to the contest activity as the answer to the S3O
        // request.
        shadowOf(activity).receiveResult(s3o, Activity.RESULT_OK, null);
    }

    /** Types into a field the user can see. */
    private static void fill(Activity activity, int viewId, String text) {
        assertTrue(activity.findViewById(viewId).isShown());
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    private static void submit(Activity contest) throws Exception {
        contest.findViewById(R.id.contest_submit).performClick();
        // Confirms in the dialog that the submit press opens; if none opens, the null dialog fails
        // the test.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
    }
}
