/*
 * The start command (see README): launches the manifest's launcher activity under Robolectric,
 * against the replacement server, and shows each screen as the app moves on.
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.samsung.galaxylife.PermissionCheckerActivity;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.startServer();
        Activity gate = Robolectric.buildActivity(PermissionCheckerActivity.class).setup().get();
        Dialog info = ShadowDialog.getLatestDialog();
        Host.show("1-permission-gate", info.getWindow().getDecorView());
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity request = Host.launch(Host.nextStarted(5000));
        Host.answerPermissions(request, true);
        Activity screen = Host.launch(Host.nextStarted(5000));
        Host.show("2-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
        screen = Host.launch(Host.nextStarted(20000));
        Host.show("3-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
        try { // what the onboarding loaded on the way
            GLConfiguration config = GLConfigurationHolder.getInstance(screen).peekConfiguration();
            System.out.println("Configuration: account " + config.getAccount().accountName + (config.getAccount().anonymous
                    ? " (anonymous)" : "") + ", device " + config.getDeviceId() + ", country " + config.getCountry());
        } catch (Exception e) {
            System.out.println("Configuration failed: " + e);
        }
    }
}
