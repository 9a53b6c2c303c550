package com.samsung.lib.s3o.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.samsung.lib.s3o.S3O;
import com.samsung.lib.s3o.S3OConfiguration;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.JsonUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that collect device and telephony details into a JSON body and send it to the
 * devices endpoint. The class cannot be instantiated.
 */
public final class S3ODeviceUtil {

    private S3ODeviceUtil() {
    }

    /**
     * Sends device information to the Chinchilla service.
     * 
     * <p>Because this method calls {@link android.os.Build} statics, you should note that
     * due to vendor-specific changes, these fields are "typically" valid. Vendors may also
     * arbitrarily set the result to "{@code unknown}" with no guarantees.</p>
     * 
     * @param context the context to use to fetch service configuration; can be an Activity or Service
     * @param authToken the authentication token for the user
     * @return a {@link Future} containing the JSON response of the device request
     */
    @NonNull
    public static Future<String> fetchDeviceInfo(Context context, String authToken) {
        Future<String> future;
        try {
            ChinchillaClient client = ChinchillaClient.create(S3O.getConfiguration(context));
            String body = buildRequestBody(context);
            future = fetchDeviceInfo(client, authToken, body);
        } catch (final JSONException e) {
            // A JSONException from building the body is not thrown to the caller. It goes into a
            // task that rethrows it, so get() reports it as an ExecutionException.
            FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    throw e;
                }
            });
            future = task;
            // Running the task here completes the future at once. Without it, get() would block
            // forever, because nothing else runs this task.
            task.run();
        }
        return future;
    }

    /**
     * Sends device information to the Chinchilla service.
     * <p>Calling this method <strong>does not</strong> set the default configuration.</p>
     * <p>Because this method calls {@link android.os.Build} statics, you should note that
     * due to vendor-specific changes, these fields are "typically" valid. Vendors may also
     * arbitrarily set the result to "{@code unknown}" with no guarantees.</p>
     *
     * @param context the context to use to read device information; can be an Activity or Service
     * @param config the configuration to use to send device information
     * @param authToken the authentication token for the user
     * @return a {@link Future} containing the JSON response of the device request
     */
    @NonNull
    public static Future<String> fetchDeviceInfo(Context context, S3OConfiguration config, String authToken) {
        Future<String> future;
        // Same as the overload above, but uses the given config instead of the one S3O reads from
        // the context.
        try {
            ChinchillaClient client = ChinchillaClient.create(config);
            String body = buildRequestBody(context);
            future = fetchDeviceInfo(client, authToken, body);
        } catch (final JSONException e) {
            FutureTask<String> task = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    throw e;
                }
            });
            future = task;
            // Completes the future immediately, as in the overload above.
            task.run();
        }
        return future;
    }

    /**
     * Shared by both public overloads. The returned future completes on the OkHttp callback
     * thread, not on the caller's thread.
     */
    @NonNull
    static Future<String> fetchDeviceInfo(ChinchillaClient client, String authToken, String body) {
        // The API expects it in S3O json format
        RequestBody requestBody = RequestBody.create(ChinchillaClient.MEDIA_TYPE_S3O, body);

        // A PUT to the devices path, authorised with the user's token.
        Request request = client.buildS3ORequest("/api/devices/", authToken)
                .put(requestBody)
                .build();

        return ResponseFuture.fromCall(client.newCall(request));
    }

    /**
     * Reads the system services and ANDROID_ID from the context, then hands them to the overload
     * below, which takes them as parameters.
     */
    @NonNull
    public static String buildRequestBody(Context context) throws JSONException {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        PermissionChecker checker = new PermissionChecker(context);
        return buildRequestBody(checker, telephony, wifiManager, androidId);
    }

    /**
     * device_id goes in with putOpt, which leaves the key out when androidId is null. The other
     * fields go through JsonUtil.putNullable.
     */
    @NonNull
    static String buildRequestBody(PermissionChecker checker, TelephonyManager telephony, WifiManager wifi,
            String androidId) throws JSONException {
        String networkOperator = telephony.getNetworkOperator();
        String simOperator = null;
        // The SIM operator is read only when the SIM is ready. Otherwise simOperator stays null,
        // and operatorMCC/operatorMNC return null for sim_mcc and sim_mnc.
        if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
            simOperator = telephony.getSimOperator();
        }
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        int androidSdk = Build.VERSION.SDK_INT;

        JSONObject json = new JSONObject();
        json.putOpt("device_id", androidId);
        // android_sdk is left out when SDK_INT is not positive.
        if (androidSdk > 0) {
            json.put("android_sdk", androidSdk);
        }
        JsonUtil.putNullable(json, "os_version", System.getProperty("os.version"));
        JsonUtil.putNullable(json, "manufacturer", Build.MANUFACTURER); //nullable
        JsonUtil.putNullable(json, "model", Build.MODEL); //nullable
        JsonUtil.putNullable(json, "serial", Build.SERIAL); //nullable
        JsonUtil.putNullable(json, "mac_address", wifiInfo.getMacAddress()); //nullable
        JsonUtil.putNullable(json, "network_mcc", operatorMCC(networkOperator)); //nullable
        JsonUtil.putNullable(json, "network_mnc", operatorMNC(networkOperator)); //nullable
        JsonUtil.putNullable(json, "sim_network", telephony.getSimOperatorName()); //nullable
        JsonUtil.putNullable(json, "sim_mcc", operatorMCC(simOperator)); //nullable
        JsonUtil.putNullable(json, "sim_mnc", operatorMNC(simOperator)); //nullable

        // Permissions are checked at the moment the body is built. imei needs READ_PHONE_STATE;
        // phone_number needs either READ_PHONE_STATE or READ_SMS.
        boolean phoneStatePermission = checker.isGranted(Manifest.permission.READ_PHONE_STATE);
        boolean readSmsPermission = checker.isGranted(Manifest.permission.READ_SMS);

        if (phoneStatePermission) {
            JsonUtil.putNullable(json, "imei", telephony.getDeviceId()); // double nullable
        }

        if (phoneStatePermission || readSmsPermission) {
            JsonUtil.putNullable(json, "phone_number", telephony.getLine1Number()); // double nullable
        }
        return json.toString();
    }

    /**
     * The MCC is the first three characters of the operator code, e.g. "310260" gives "310". A
     * null or empty code gives null.
     */
    public static String operatorMCC(String operatorString) {
        if (operatorString == null || operatorString.length() == 0) {
            return null;
        }
        return operatorString.substring(0,3);
    }

    /**
     * The MNC is everything after the first three characters, e.g. "310260" gives "260". Codes
     * shorter than four characters give null.
     */
    public static String operatorMNC(String operatorString) {
        if (operatorString == null || operatorString.length() < 4) {
            return null;
        }
        return operatorString.substring(3);
    }

    /**
     * A FutureTask completed from outside through set/setException in the OkHttp callback, never
     * by running its own Callable.
     */
    private static class ResponseFuture extends FutureTask<String> {

        public static ResponseFuture fromCall(Call call) {
            final ResponseFuture future = new ResponseFuture();
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Response response) throws IOException {
                    // The body is read before the status check so that a failed response's body
                    // can be parsed into the error.
                    String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        future.setException(e);
                        return;
                    }
                    if (response.isSuccessful()) {
                        future.set(body);
                    } else {
                        // A non-2xx status becomes a ChinchillaError built from the status code
                        // and the body. get() throws it wrapped in an ExecutionException.
                        future.setException(ChinchillaError.fromJsonString(response.code(), body));
                    }
                }

                @Override
                public void onFailure(Request request, IOException e) {
                    // A network failure reaches get() as an ExecutionException wrapping this
                    // IOException.
                    future.setException(e);
                }
            });
            return future;
        }

        // THIS IS INTENTIONALLY PRIVATE
        private ResponseFuture() {
            // This Callable throws if run() is ever called. The result must come only from the
            // callback.
            super(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    throw new IllegalStateException("Don't run this future");
                }
            });
        }
    }

    /**
     * Wraps ContextCompat.checkSelfPermission behind an instance method. buildRequestBody takes
     * the checker as a parameter.
     */
    public static class PermissionChecker {
        private Context mContext;
        public PermissionChecker(Context context) {
            mContext = context;
        }
        public boolean isGranted(String permission) {
            return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
