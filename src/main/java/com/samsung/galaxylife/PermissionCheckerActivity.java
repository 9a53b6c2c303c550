/*
 * Gate run before the app opens. If the required permissions are missing, it shows an explanatory
 * dialog that cannot be cancelled, and its OK button requests three permissions through
 * PermissionUtil. Once permissions are granted or already present, openApp sets up the
 * application, starts SplashActivity and finishes. isOnResume decides whether openApp also forces
 * a configuration refresh. It is set from the ACTION_ON_RESUME intent action, from the stored
 * need-to-refresh-token flag, or after a grant from the logged-in state; a denial stores that flag
 * for the next launch.
 */
package com.samsung.galaxylife;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.util.PermissionUtil;

public class PermissionCheckerActivity extends Activity {
    /**
     * Intent action that marks a launch as a return to the app, so openApp also forces a
     * configuration refresh.
     */
    public static final String ACTION_ON_RESUME = "onResume";
    private boolean isRequestPermissionCalled = false;//to solve mulitple request permission error.
    /**
     * When true, openApp calls forceRefresh on the configuration holder after starting the splash
     * screen.
     */
    private boolean isOnResume = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        if(ACTION_ON_RESUME.equals(getIntent().getAction())){
            isOnResume = true;
        }
        if (!PermissionUtil.isRequiredPermissionAvailable(this)) {
            // Explain the permissions before requesting them
            if (!isRequestPermissionCalled) {
                isRequestPermissionCalled = true;
                showPermissionInfo();
            } //else just wait for results
        } else {
            // Permissions are already granted, open the app right away
            boolean needToForceRefreshToken = PrefUtils.needToRefreshToken(this);

            if (needToForceRefreshToken) {
                isOnResume = true;
                PrefUtils.setNeedToRefreshToken(this, false);
            }

            openApp();
        }
    }

    private void showPermissionInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.permission_info_dialog, null);
        TextView tvText1 = (TextView) dialogView.findViewById(R.id.perm_info_text_1);
        TextView tvText2 = (TextView) dialogView.findViewById(R.id.perm_info_text_2);
        TextView tvText3 = (TextView) dialogView.findViewById(R.id.perm_info_text_3);
        tvText1.setText(R.string.permission_info_1);
        tvText2.setText(R.string.permission_info_2);
        tvText3.setText(R.string.permission_info_3);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestPermissions();
            }
        });
        AlertDialog dialog = builder.create();
        // With cancelling disabled, back cannot close the dialog, so OK and the permission request
        // that follows are the only way forward.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void requestPermissions() {

        String[] uKnoxSdkPermissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        PermissionUtil.startPermissionRequest(this, uKnoxSdkPermissions, new PermissionUtil.PermissionRequestListener() {


            @Override
            public void onPermissionSettingDialogDismiss(int requestCode) {

            }

            @Override
            public void onPermissionRequestResult(int requestCode, String[] permissions, int[] results) {
                // Cleared on every result so that the info dialog can be shown again by a later
                // check.
                isRequestPermissionCalled = false;
            }

            @Override
            public void onPermissionRequestGranted(String[] permissions) {
                // After a fresh grant, the configuration is force-refreshed only if the user has
                // logged in before.
                isOnResume = PrefUtils.hasLoggedIn(PermissionCheckerActivity.this);
                openApp();
            }


            @Override
            public void onPermissionRequestDenied(String[] permissions, int requestCode) {
                // Persisted so that the next launch that finds the permissions granted takes the
                // refresh branch in onCreate.
                PrefUtils.setNeedToRefreshToken(PermissionCheckerActivity.this, true);

                // REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS is the normal request path; it then opens
                // the settings dialog for the denied permissions before this activity finishes.
                if (requestCode == PermissionUtil.REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS) {
                    // Show permission setting dialog for denied permission
                    PermissionUtil.startPermissionRequest(PermissionCheckerActivity.this, permissions, true, this);
                }

                // Runs for every request code, so this activity closes after a denial even when
                // the settings request was just started.
                finish();

            }


            @Override
            public void onPermissionRequestError() {
                finish();
            }
        });

    }

    /**
     * setupApp runs before SplashActivity starts, and finish removes this gate from the back stack
     * so back does not return to it.
     */
    private void openApp() {
        ((MainApplication)getApplication()).setupApp();
        startActivity(new Intent(this, SplashActivity.class));
        if (isOnResume) {
            GLConfigurationHolder.getInstance(this).forceRefresh(this);
        }
        finish();
    }
}
