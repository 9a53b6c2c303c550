/*
 * Checks the profile editor against the test server in one long test. A signed-in user changes the
 * picture and several fields, and the saved profile is read back over the API. A second editor
 * session then shows that an unchanged form sends nothing, and that a birthday change alone is
 * sent. The open helper waits until the form shows the server's first name, so edits always start
 * from loaded data, and the updates helper counts Update events in the application's analytics
 * tracker to tell whether a click counted as an update.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    @Test
    public void updateChangesTheServersProfileAndPictureAnUnchangedFormSendsNothingAndABirthdayAloneIsSent() throws Exception {
        Host.freshStart();
        Host.termsAccepted();
        Host.signIn("profile-editor@example.com", "secret12", "Chong");
        final Activity edit = open();
        edit.findViewById(R.id.img_profile).performClick();
        Host.answerPermissions(edit, true);
        Host.pickPicture(edit);
        ((EditText) edit.findViewById(R.id.editTextLastName)).setText("Lim");
        ((EditText) edit.findViewById(R.id.editTextPhone)).setText("0123456789");
        ((EditText) edit.findViewById(R.id.editTextAddress)).setText("1 Jalan Ampang");
        edit.findViewById(R.id.update_button).performClick();

        // A fresh login token reads the profile as the server stores it, apart from the app's own
        // session.
        final String token = Host.login("profile-editor@example.com", "secret12");
        // Polls until the editor has closed and the server holds both the picture and the new last
        // name, since saving finishes after the click returns.
        Host.waitUntil(() -> edit.isFinishing() && new JSONObject(Host.get("api/users/me", token)).has("profile_image")
                && "Lim".equals(new JSONObject(Host.get("api/users/me", token)).optString("last_name")), 10000);
        JSONObject profile = new JSONObject(Host.get("api/users/me", token));
        assertEquals("0123456789", profile.getString("phone_number"));
        assertEquals("1 Jalan Ampang", profile.getJSONObject("address").getString("address_line_1"));

        // Opened again on the saved profile, Update with nothing changed sends nothing.
        Activity again = open();
        again.findViewById(R.id.update_button).performClick();
        assertFalse(again.isFinishing());
        // The first session's update already logged one event, so a count still at 1 shows the
        // second click sent no update.
        assertEquals(1, updates(again));

        // Only the birthday changed: Update sends it.
        again.findViewById(R.id.editTextBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 4 is May and the server should store 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close makes sure the chosen date is in the field before Update
        // is clicked.
        Host.waitUntil(() -> !picker.isShowing(), 1000);
        again.findViewById(R.id.update_button).performClick();
        Host.waitUntil(() -> again.isFinishing()
                && "1990-05-17".equals(new JSONObject(Host.get("api/users/me", token)).optString("date_of_birth")), 10000);
    }

    /**
     * Counts over every hit the tracker holds for the application, so events from earlier sessions
     * in the same test are included.
     */
    private static int updates(Activity activity) {
        int count = 0;
        for (Map<String, String> hit : ((MainApplication) activity.getApplication()).getAppTracker().getHits()) {
            // &ea is the event action key in the tracker's hit maps.
            if ("Update".equals(hit.get("&ea"))) count++;
        }
        return count;
    }

    private static Activity open() throws Exception {
        final Activity edit = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ProfileEditActivity.class));
        // The first name appearing shows the profile has loaded; the long limit allows for the
        // request to the server.
        Host.waitUntil(() -> "Chong".equals(((EditText) edit.findViewById(R.id.editTextName)).getText().toString()), 20000);
        return edit;
    }
}
