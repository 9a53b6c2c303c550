/*
 * Checks Android runtime permissions and sends permission requests through
 * PermissionRequestActivity, returning results by local broadcast. startPermissionRequest
 * registers a one-shot receiver for BROADCAST_PERMISSION_RESULT before launching that activity
 * with an intent from getPermissionRequestIntent. Each result broadcast carries the extras that
 * sendBroadcast sets, and the receiver routes them to the listener by request code.
 * showPermissionSettingAlert lists the still-denied permissions by group name in a dialog. Both
 * its settings button and its dismissal post a WITH_SETTINGS_DISMISS broadcast. The request codes
 * below serve both as ActivityCompat request codes and as the broadcast's request-code extra.
 */
package com.samsung.galaxylife.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.galaxylife.PermissionRequestActivity;
import com.samsung.galaxylife.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Permission Util
 *  1. check available runtime permissions
 *  2. inter action with PermissionRequestActivity
 */
public class PermissionUtil {

    /**
     * Extra keys shared by the request intent and the result broadcast; EXTRA_PERMISSION_ARRAY
     * carries the permission list in both directions.
     */
    public static final String EXTRA_PERMISSION_ARRAY = "EXTRA_PERMISSION_ARRAY";
    public static final String EXTRA_PERMISSION_IS_SHOW_SETTING = "EXTRA_PERMISSION_IS_SHOW_SETTING";
    public static final String BROADCAST_PERMISSION_RESULT  = "BROADCAST_PERMISSION_RESULT";
    public static final String EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED  = "EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED";
    public static final String EXTRA_PERMISSION_RESULT_REQUEST_CODE  = "EXTRA_PERMISSION_RESULT_REQUEST_CODE";
    public static final String EXTRA_PERMISSION_RESULT_ARRAY  = "EXTRA_PERMISSION_RESULT_ARRAY";

    public static final String EXTRA_PERMISSION_SETTING_DISMISS_RESULT = "EXTRA_PERMISSION_SETTING_DISMISS_RESULT";

    /**
     * Codes 0 and 1 are passed to requestPermissions by isRequestPermission, 2 marks a
     * settings-dialog result, and -1 is what the receiver falls back to when a broadcast lacks a
     * request code.
     */
    public static final int REQUEST_REQUIRED_PERMISSIONS = 0;
    public static final int REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS = 1;
    public static final int REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS_DISMISS = 2;
    public static final int REQUEST_REQUIRED_PERMISSIONS_ERROR = -1;

    /**
     * Reset to false by sendBroadcast on every result broadcast.
     */
    private static boolean isPermissionRequestCalled = false;
    private static final String TAG = "PermissionUtil";

    /**
     * For each result broadcast received, onPermissionRequestResult is called first, then exactly
     * one of the other four callbacks, chosen by request code and the all-granted flag.
     */
    public interface PermissionRequestListener {
        void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults);
        void onPermissionRequestDenied(String[] permissions, int requestCode);
        void onPermissionRequestGranted(String[] permissions);
        void onPermissionSettingDialogDismiss(int result);
        void onPermissionRequestError();
    }

    /**
     * Returns true only for a non-empty array in which every entry is PERMISSION_GRANTED (0); {}
     * gives false and {0, -1} gives false at the second entry.
     */
    public static  boolean verifyPermissions(int[] grantResults) {
       boolean result = false;
        // At least one result must be checked.
        if(grantResults.length >= 1){
           // Verify that each required permission has been granted, otherwise return false.
            for (int permission : grantResults) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * A null array is treated as empty, so the result is then an empty array rather than null.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        if (permissions == null) {
            permissions = new String[]{};
        }

        ArrayList<String> permissionsArrayList = new ArrayList<>();

        int len = permissions.length;
        for (int i = 0; i < len; i++) {
            String permission = permissions[i];
            // Checks current grant state, so a permission granted after a request is no longer
            // reported as denied.
            if (ActivityCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissionsArrayList.add(permission);
            }
        }

        String [] stockArr = new String[permissionsArrayList.size()];
        stockArr = permissionsArrayList.toArray(stockArr);
        return stockArr;
    }

    /**
     * Below API 23 this returns true for any permission name without asking the system.
     */
    public static boolean isPermissionAvailable(String permission, Context context) {
        // Before M, permissions are granted at install time
        if (!isMOSAndLater()) {
            return true;
        }

        return ActivityCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Maps permissions to the group names shown in the settings dialog; both storage permissions
     * share "Storage" and both location permissions share "Location", and any other permission
     * gets an empty name.
     */
    public static String getPermissionShortName(String permission) {
        String permissionName = "";
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            permissionName = "Storage";
        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            permissionName = "Phone";
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            permissionName = "Location";
        }
        return permissionName;
    }

    /**
     * True below API 23; otherwise all three of phone state, fine location and coarse location
     * must be granted.
     */
    public static boolean isRequiredPermissionAvailable(Context context) {
        return !isMOSAndLater() ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Renders each permission group name as one row, used by the settings dialog's list.
     */
    public static class PermissionArrayAdapter extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> values;

        public PermissionArrayAdapter(Context context, int textViewResourceId, ArrayList<String> values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Inflates a new permission_list_item row on each call and writes values[position] into
         * its perm_name text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.permission_list_item, parent, false);

            TextView tv = (TextView) rowView.findViewById(R.id.perm_name);
            tv.setText(values.get(position));

            return rowView;
        }


    }

    public static boolean isMOSAndLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true when any listed permission is not granted, and in that case requests only the
     * ungranted ones. The rationale flag is checked for every listed permission, including granted
     * ones. The result reaches the activity's permission callback with code 0 when any permission
     * wants a rationale, else code 1. Example: phone state granted, fine location previously
     * denied with rationale shown → requests {fine location} with code 0.
     */
    public static boolean isRequestPermission(Activity activity, String[] requiredPermissions) {
        boolean isPermissionShowRationaleRequest = false;
        boolean isPermissionRequest = false;
        ArrayList<String> requestPermissions = new ArrayList<>();

        for (String p : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), p) != PackageManager.PERMISSION_GRANTED) {
                isPermissionRequest = true;
                requestPermissions.add(p);
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                isPermissionShowRationaleRequest = true;
            }

        }

        Log.d(TAG, "--## PermissionUtil::isRequestPermission::permissions:" + Arrays.toString(requestPermissions.toArray()));
        Log.d(TAG, "--## PermissionUtil::isRequestPermission::askPermission:" + isPermissionRequest);
        Log.d(TAG, "--## PermissionUtil::isRequestPermission::shouldShowPermissionRationale:" + isPermissionShowRationaleRequest);

        if (isPermissionRequest) {
            String [] stockArr = new String[requestPermissions.size()];
            stockArr = requestPermissions.toArray(stockArr);

            if (isPermissionShowRationaleRequest) {
                ActivityCompat.requestPermissions(activity, stockArr, PermissionUtil.REQUEST_REQUIRED_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(activity, stockArr, PermissionUtil.REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS);
            }

        }

        return isPermissionRequest;
    }

    /**
     * Uses the same three permissions that isRequiredPermissionAvailable checks.
     */
    public static boolean isRequestPermission(Activity activity) {
        return isRequestPermission(activity, new String[] {
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    /**
     * Builds an explicit intent for PermissionRequestActivity carrying only the permission array.
     */
    public static Intent getPermissionRequestIntent(String[] permissions, Context context) {
        Intent requestPermissionRequest = new Intent(context, PermissionRequestActivity.class);
        requestPermissionRequest.putExtra(EXTRA_PERMISSION_ARRAY, permissions);
        return requestPermissionRequest;
    }

    /**
     * Adds the show-setting flag to the basic request intent.
     */
    public static Intent getPermissionRequestIntent(String[] permissions, boolean isShowSetting, Context context) {
        Intent requestPermissionRequest = getPermissionRequestIntent(permissions, context);
        requestPermissionRequest.putExtra(EXTRA_PERMISSION_IS_SHOW_SETTING, isShowSetting);
        return requestPermissionRequest;
    }

    /**
     * Same as the four-argument form with the settings option turned off.
     */
    public static void startPermissionRequest(final Activity activity, final String[] permissions, final PermissionRequestListener listener) {
        PermissionUtil.startPermissionRequest(activity, permissions, false, listener);
    }

    /**
     * The receiver must be registered before the activity starts so no result broadcast is missed.
     * It handles the first matching broadcast and then unregisters itself.
     */
    public static void startPermissionRequest(final Activity activity, final String[] permissions, boolean showSetting, final PermissionRequestListener listener) {
        BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to not granted, error code, no settings result (0) and
                // null arrays.
                boolean isAllGranted = intent.getBooleanExtra(EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED, false);
                int requestCode = intent.getIntExtra(EXTRA_PERMISSION_RESULT_REQUEST_CODE, REQUEST_REQUIRED_PERMISSIONS_ERROR);
                String[] permissions = intent.getStringArrayExtra(EXTRA_PERMISSION_ARRAY);
                int [] results = intent.getIntArrayExtra(EXTRA_PERMISSION_RESULT_ARRAY);
                int resultSettingDismiss = intent.getIntExtra(EXTRA_PERMISSION_SETTING_DISMISS_RESULT, 0);

                Log.d(TAG, "--## PermissionUtil::onReceive::isGranted:" + isAllGranted);
                Log.d(TAG, "--## PermissionUtil::onReceive::requestCode:" + requestCode);
                Log.d(TAG, "--## PermissionUtil::onReceive::resultSettingDismiss:" + resultSettingDismiss);

                // Even with a null listener, the receiver still unregisters after this broadcast.
                if (listener != null) {

                    // Always delivered before the specific callback, so a listener gets two calls
                    // per broadcast.
                    listener.onPermissionRequestResult(requestCode, permissions, results);

                    // setting dialog dismissed
                    if (requestCode == REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS_DISMISS) {
                        // A settings-dialog result takes precedence over the granted flag; -1
                        // means the settings button, 0 a plain dismissal.
                        listener.onPermissionSettingDialogDismiss(resultSettingDismiss);
                    } else if (requestCode == REQUEST_REQUIRED_PERMISSIONS_ERROR) {
                        listener.onPermissionRequestError();
                    } else if (isAllGranted) {
                        listener.onPermissionRequestGranted(permissions);
                    } else {
                        // Denied list is recomputed from current grant state rather than taken
                        // from the result array.
                        listener.onPermissionRequestDenied(PermissionUtil.getDeniedPermissions(activity, permissions), requestCode);
                    }
                }

                // Broadcasted event handled, so we can safely cleanup the receiver.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
            }
        };

        // Register receiver
        LocalBroadcastManager.getInstance(activity).registerReceiver(permissionResultReceiver,
                new IntentFilter(PermissionUtil.BROADCAST_PERMISSION_RESULT));
        // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the Application
        // context, which is not an Activity; CLEAR_TASK with it clears any existing task before
        // the activity starts.
        Intent requestPermissionRequest = PermissionUtil.getPermissionRequestIntent(permissions, showSetting, activity);
        requestPermissionRequest.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.getApplication().startActivity(requestPermissionRequest);
    }

    /**
     * Lists denied permissions by group name. When the dialog closes it broadcasts a
     * settings-dialog result, and it finishes the activity if isFromShareActivity is set.
     */
    public static void showPermissionSettingAlert(final Activity activity, String[]
            requiredPermissions, final boolean isFromShareActivity) {
        Log.d(TAG, "PermissionRequestActivity::showPermissionSettingAlert");

        final ArrayList<String> permissions = new ArrayList<>();

        // Deduplicates by group name. For example, with both storage permissions denied the list
        // gets one "Storage" row, and all unmapped permissions collapse into one empty-name row.
        for (String permission : requiredPermissions) {
            if (!permissions.contains(getPermissionShortName(permission)) &&
                    !isPermissionAvailable(permission, activity)) {
                permissions.add(getPermissionShortName(permission));
            }
        }

        // When nothing is denied, no dialog is shown and no broadcast is sent.
        if (permissions.size() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Get the layout inflater
            LayoutInflater inflater = activity.getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View dialogV = inflater.inflate(R.layout.permission_alert_dialog, null);

            TextView permText = (TextView) dialogV.findViewById(R.id.perm_text);
            permText.setText(R.string.access_the_following);

            ListView lv = (ListView) dialogV.findViewById(R.id.lv);
            PermissionArrayAdapter adapter = new PermissionArrayAdapter(activity,
                    R.layout.permission_list_item, permissions);
            lv.setAdapter(adapter);

            TextView tv = (TextView) dialogV.findViewById(R.id.manage_perm_text);
            tv.setText(activity.getString(R.string.manage_app_permissions));

            builder.setView(dialogV);

            // Set the action buttons
            builder.setPositiveButton(R.string.permission_settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Sends the group names, not the permission strings, as the
                            // broadcast's permission array.
                            String[] stockArr = new String[permissions.size()];
                            stockArr = permissions.toArray(stockArr);

                            // Opens the system app-details settings page for this app's own
                            // package.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);

                            // send broadcast with setting button
                            PermissionUtil.sendBroadcastAndFinish(activity, false,
                                    REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS_DISMISS, stockArr,
                                    null, -1);
                        }
                    });
            // Only dismisses, so the dismiss listener below produces the broadcast.
            builder.setNegativeButton(R.string.permission_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            // AlertDialog also dismisses itself after a button click, so this runs after the
            // settings button too and sends a second broadcast with 0. A receiver from
            // startPermissionRequest will have unregistered after the first one.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    String[] stockArr = new String[permissions.size()];
                    stockArr = permissions.toArray(stockArr);

                    // send broadcast with cancel button
                    PermissionUtil.sendBroadcastAndFinish(activity, false,
                            REQUEST_REQUIRED_PERMISSIONS_WITH_SETTINGS_DISMISS, stockArr, null, 0);

                    if (isFromShareActivity) {
                        activity.finish();
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Packs every result field into one local broadcast; the permission and result arrays may be
     * null.
     */
    private static void sendBroadcast(Context context,
                                      boolean isAllGranted,
                                      int requestCode,
                                      String[] permissions,
                                      int [] result,
                                      int settingDismissCode) {
        isPermissionRequestCalled = false;
        //Broadcast for permission request result
        Intent broadcastEvent = new Intent(BROADCAST_PERMISSION_RESULT);
        broadcastEvent.putExtra(EXTRA_PERMISSION_RESULT_IS_ALL_GRANTED, isAllGranted);
        broadcastEvent.putExtra(EXTRA_PERMISSION_RESULT_REQUEST_CODE, requestCode);
        broadcastEvent.putExtra(EXTRA_PERMISSION_ARRAY, permissions);
        broadcastEvent.putExtra(EXTRA_PERMISSION_RESULT_ARRAY, result);
        broadcastEvent.putExtra(PermissionUtil.EXTRA_PERMISSION_SETTING_DISMISS_RESULT, settingDismissCode);

        Log.d(TAG, "--## PermissionRequestActivity::sendBroadcast::isAllGranted:" + isAllGranted);
        Log.d(TAG, "--## PermissionRequestActivity::sendBroadcast::requestCode:" + requestCode);

        // Local broadcasts stay in this process, so only receivers registered through
        // LocalBroadcastManager, such as the one in startPermissionRequest, see it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastEvent);
    }

    /**
     * Delegates directly to sendBroadcast with the same arguments.
     */
    private static void sendBroadcastAndFinish(Context context,
                                               boolean isAllGranted,
                                               int requestCode,
                                               String[] permissions,
                                               int [] result,
                                               int settingDismissCode) {
        Log.d(TAG, "--## PermissionRequestActivity::sendBroadcastAndFinish");
        sendBroadcast(context, isAllGranted, requestCode, permissions, result, settingDismissCode);

    }

}
