/*
 * Host activity that runs a permission request for PermissionUtil and reports the outcome as a
 * local broadcast with action BROADCAST_PERMISSION_RESULT. onCreate takes one of three paths. With
 * EXTRA_PERMISSION_IS_SHOW_SETTING set, it shows a dialog that lists the still-missing permissions
 * and offers the app's settings page. Otherwise it calls PermissionUtil.isRequestPermission, with
 * the passed permissions or without any. The system answer arrives in onRequestPermissionsResult.
 * Each report goes through sendBroadcast, which clears the static guard flag, and is followed by
 * finish.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.galaxylife.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionRequestActivity extends Activity {


    public static final String BROADCAST_PERMISSION_RESULT = "BROADCAST_PERMISSION_RESULT";
    public static final String EXTRA_PERMISSION_ARRAY = "EXTRA_PERMISSION_ARRAY";
    /**
     * Boolean extra; when true, onCreate shows the settings dialog instead of a system permission
     * request.
     */
    public static final String EXTRA_PERMISSION_IS_SHOW_SETTING = "EXTRA_PERMISSION_IS_SHOW_SETTING";


    /**
     * Result keys put into the broadcast; EXTRA_PERMISSION_ARRAY is reused in the result to carry
     * the permissions reported.
     */
    public static final String EXTRA_PERMISSION_RESULT_REQUEST_CODE = "EXTRA_PERMISSION_RESULT_REQUEST_CODE";
    public static final String EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED = "EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED";
    public static final String EXTRA_PERMISSION_RESULT_ARRAY = "EXTRA_PERMISSION_RESULT_ARRAY";
    /**
     * Int extra: the shown code sends -1 when the user chose the settings button and 0 on every
     * other path.
     */
    public static final String EXTRA_PERMISSION_SETTING_DISMISS_RESULT = "EXTRA_PERMISSION_SETTING_DISMISS_RESULT";


    private static final String TAG = "PermissionRequestActivity";

    /**
     * Static, so it is shared by every instance in the process. It is set when a request or dialog
     * starts and cleared in sendBroadcast, so an instance created in between does nothing in
     * onCreate and sends no result.
     */
    private static boolean isPermissionRequestCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        Log.d(TAG, "--## PermissionRequestActivity::onCreate");

        if (!isPermissionRequestCalled) {

            Bundle bundle = getIntent().getExtras();

            // An intent without the permission array falls through to the argument-free
            // isRequestPermission call.
            if (bundle != null && bundle.containsKey(EXTRA_PERMISSION_ARRAY)) {

                boolean isShowSetting = bundle.getBoolean(EXTRA_PERMISSION_IS_SHOW_SETTING, false);

                String[] permissions = bundle.getStringArray(EXTRA_PERMISSION_ARRAY);

                Log.d(TAG, "--## PermissionRequestActivity::onCreate::isShowSetting:" + isShowSetting);
                Log.d(TAG, "--## PermissionRequestActivity::onCreate::permission:" + Arrays.toString(permissions));

                isPermissionRequestCalled = true;

                if (isShowSetting) {
                    showPermissionSettingAlert(permissions);
                    return;
                } else {
                    // A true return means a request is now pending; the flag stays set until
                    // onRequestPermissionsResult reports through sendBroadcast.
                    if (PermissionUtil.isRequestPermission(this, permissions)) {
                        return;
                    }
                }
            } else if (PermissionUtil.isRequestPermission(this)) {
                return;
            }

            // Reached only when neither a dialog nor a request was started; clearing the flag lets
            // a later instance try again, while this instance is left open.
            isPermissionRequestCalled = false;
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        Log.d(TAG, "--## PermissionRequestActivity::onStop");

    }

    private void sendBroadcast(boolean isGranted, int requestCode, String[] permissions, int[] results, int isSettingDismissedWithResult) {

        // Cleared before reporting so that the next onCreate, in this or another instance, can
        // start a new request.
        isPermissionRequestCalled = false;

        Intent intent = new Intent(BROADCAST_PERMISSION_RESULT);

        intent.putExtra(EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED, isGranted);
        intent.putExtra(EXTRA_PERMISSION_RESULT_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_PERMISSION_ARRAY, permissions);
        intent.putExtra(EXTRA_PERMISSION_RESULT_ARRAY, results);
        intent.putExtra(EXTRA_PERMISSION_SETTING_DISMISS_RESULT, isSettingDismissedWithResult);

        Log.d(TAG, "--## PermissionRequestActivity::sendBroadcast::isAllGranted:" + isGranted);
        Log.d(TAG, "--## PermissionRequestActivity::sendBroadcast::requestCode:" + requestCode);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    private void sendBroadcastAndFinish(boolean isGranted, int requestCode, String[] permissions, int[] results, int isSettingDismissedWithResult) {

        Log.d(TAG, "--## PermissionRequestActivity::sendBroadcastAndFinish");

        sendBroadcast(isGranted, requestCode, permissions, results, isSettingDismissedWithResult);

        finish();
    }

    /**
     * Same as the five-argument form with a settings-dismiss result of 0.
     */
    private void sendBroadcastAndFinish(boolean isGranted, int requestCode, String[] permissions, int[] results) {

        Log.d(TAG, "--## PermissionRequestActivity::sendBroadcastAndFinish");

        sendBroadcast(isGranted, requestCode, permissions, results, 0);

        finish();
    }

    /**
     * Collects the short names of the permissions that are not yet available. The contains check
     * compares short names, so two permissions with the same short name give one row.
     */
    private void showPermissionSettingAlert(String[] arr) {
        Log.d(TAG, "PermissionRequestActivity::showPermissionSettingAlert");
        final String[] permissionArr = arr;
        final ArrayList<String> permissions = new ArrayList<>();
        for (String p : permissionArr) {
            if (!permissions.contains(PermissionUtil.getPermissionShortName(p))) {
                if (!PermissionUtil.isPermissionAvailable(p, this)) {
                    permissions.add(PermissionUtil.getPermissionShortName(p));
                }
            }
        }
        // Nothing is missing, so no dialog is shown; the result is reported as all granted.
        if (permissions.size() == 0) {
            // Results are null on this path because no system request was made.
            sendBroadcastAndFinish(true, PermissionUtil.REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS_DISMISS, permissionArr, null, 0);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.permission_alert_dialog, null);
        TextView tvText = (TextView) dialogView.findViewById(R.id.perm_text);
        tvText.setText(R.string.access_the_following);
        ListView lv = (ListView) dialogView.findViewById(R.id.lv);
        PermissionArrayAdapter adapter = new PermissionArrayAdapter(this, R.layout.permission_list_item, permissions);
        lv.setAdapter(adapter);
        TextView tvManagePerm = (TextView) dialogView.findViewById(R.id.manage_perm_text);
        tvManagePerm.setText(getString(R.string.manage_app_permissions));

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The array reported here holds the short names built above, not the full
                // permission strings passed in.
                String[] permissionArr = new String[permissions.size()];
                permissionArr = permissions.toArray(permissionArr);
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);

                // -1 tells the receiver the user went to the settings page rather than declining.
                sendBroadcastAndFinish(false, PermissionUtil.REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS_DISMISS, permissionArr, null, -1);

            }
        });
        builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Dismissing fires the OnDismissListener below, which reports the denial and
                // finishes.
                arg0.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // Covers the cancel button and any other dismissal; it reports not granted, with the
        // missing short names and a dismiss result of 0.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                String[] permissionArr = new String[permissions.size()];
                permissionArr = permissions.toArray(permissionArr);
                sendBroadcastAndFinish(false, PermissionUtil.REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS_DISMISS, permissionArr, null, 0);
            }
        });

        dialog.show();

    }

    /**
     * Row adapter for the settings dialog; each row shows one short name from the list built in
     * showPermissionSettingAlert.
     */
    public static class PermissionArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> values;

        public PermissionArrayAdapter(Context context, int resource, ArrayList<String> values) {
            super(context, resource, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.permission_list_item, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.perm_name);

            textView.setText(values.get(position));

            return rowView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "--## PermissionRequestActivity::onRequestPermissionResult::isGranted:" + PermissionUtil.verifyPermissions(grantResults));
        Log.d(TAG, "--## PermissionRequestActivity::onRequestPermissionResult::permissions:" + Arrays.toString(permissions));
        Log.d(TAG, "--## PermissionRequestActivity::onRequestPermissionResult::results:" + Arrays.toString(grantResults));
        Log.d(TAG, "--## PermissionRequestActivity::onRequestPermissionResult::requestCode:" + requestCode);

        // The system arrays are forwarded unchanged; isGranted is what verifyPermissions derives
        // from grantResults, and the dismiss result is 0.
        sendBroadcastAndFinish(PermissionUtil.verifyPermissions(grantResults), requestCode, permissions, grantResults);
    }
}
