/*
 * Collects hardware, network and SIM details into a JSON body and sends it with a PUT to
 * /api/devices/ through ChinchillaClient. The caller gets a Future that completes with the
 * response body or an exception. The Context overloads gather system services and then call the
 * @VisibleForTesting overloads, which take their dependencies directly so tests can pass fakes. A
 * JSONException while building the body is also returned as an already-failed Future, so callers
 * see that failure through Future.get. Identifiers guarded by runtime permissions are added only
 * when PermissionChecker reports them granted.
 */
package com.samsung.lib.s3osamsung.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3osamsung.errors.ChinchillaError;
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

public final class S3ODeviceUtil {

    public static @NonNull String buildRequestBody(Context context) throws JSONException {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String androidId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A real PermissionChecker and system services are wired in here; the overload below does
        // the work.
        return buildRequestBody(new PermissionChecker(context), telephonyManager, wifiManager, androidId);
    }

    @VisibleForTesting
    public static @NonNull String buildRequestBody(PermissionChecker permissionChecker,
                                                   TelephonyManager telephonyManager,
                                                   WifiManager wifiManager,
                                                   String androidId) throws JSONException {
        // The network operator string is MCC followed by MNC digits, e.g. "310260" splits into
        // "310" and "260".
        String networkOperator = telephonyManager.getNetworkOperator();
        // The SIM operator is read only when the SIM is ready; otherwise null flows into
        // operatorMCC and operatorMNC, and both SIM fields are written as JSON null.
        String simOperator =
                (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
                        ? telephonyManager.getSimOperator()
                        : null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        JSONObject json = new JSONObject();
        int androidSDK = Build.VERSION.SDK_INT;

        // putOpt skips a null androidId, so device_id is left out, while the putNullable fields
        // below keep their key with a JSON null.
        json.putOpt("device_id", androidId);
        // The key is left out when SDK_INT reads 0 or less.
        if (androidSDK > 0) {
            json.put("android_sdk", androidSDK);
        }
        JsonUtil.putNullable(json, "os_version", System.getProperty("os.version"));
        JsonUtil.putNullable(json, "manufacturer", Build.MANUFACTURER);
        JsonUtil.putNullable(json, "model", Build.MODEL);
        JsonUtil.putNullable(json, "serial", Build.SERIAL);
        JsonUtil.putNullable(json, "mac_address", wifiInfo.getMacAddress());
        JsonUtil.putNullable(json, "network_mcc", operatorMCC(networkOperator));
        JsonUtil.putNullable(json, "network_mnc", operatorMNC(networkOperator));
        JsonUtil.putNullable(json, "sim_network", telephonyManager.getSimOperatorName());
        JsonUtil.putNullable(json, "sim_mcc", operatorMCC(simOperator));
        JsonUtil.putNullable(json, "sim_mnc", operatorMNC(simOperator));

        // imei needs READ_PHONE_STATE, while phone_number goes in when either READ_PHONE_STATE or
        // READ_SMS is granted.
        boolean allowedToReadPhoneState = permissionChecker.isGranted(Manifest.permission.READ_PHONE_STATE);
        boolean allowedToReadSMS = permissionChecker.isGranted(Manifest.permission.READ_SMS);
        if (allowedToReadPhoneState) {
            JsonUtil.putNullable(json, "imei", telephonyManager.getDeviceId());
        }
        if (allowedToReadPhoneState || allowedToReadSMS) {
            JsonUtil.putNullable(json, "phone_number", telephonyManager.getLine1Number());
        }

        return json.toString();
    }

    public static @NonNull Future<String> fetchDeviceInfo(Context context,
                                                          String endpoint,
                                                          String clientId,
                                                          String debugSigningKey,
                                                          boolean debug,
                                                          String unverifiedToken) {
        Future<String> responseFuture;
        try {
            ChinchillaClient client = ChinchillaClient.create(endpoint, clientId, debugSigningKey, debug);
            String body = buildRequestBody(context);
            responseFuture = fetchDeviceInfo(client, unverifiedToken, body);
        } catch (final JSONException e) {
            // A JSONException from body building becomes a FutureTask whose call rethrows it.
            // Running it at once leaves it complete, so get throws an ExecutionException wrapping
            // that exception without blocking.
            FutureTask<String> future = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    throw e;
                }
            });
            future.run();
            responseFuture = future;
        }

        return responseFuture;
    }

    @VisibleForTesting
    public static @NonNull Future<String> fetchDeviceInfo(ChinchillaClient client,
                                                          String token,
                                                          String body) {
        // The body goes out with ChinchillaClient.MEDIA_TYPE_S3O as a PUT on the request that
        // buildS3ORequest prepares with the token.
        RequestBody requestBody = RequestBody.create(ChinchillaClient.MEDIA_TYPE_S3O, body);
        Request request =
                client.buildS3ORequest("/api/devices/", token)
                      .put(requestBody)
                      .build();

        // The call is enqueued and runs asynchronously; the returned Future completes when its
        // callback fires.
        return ResponseFuture.fromCall(client.newCall(request));
    }

    /**
     * MCC is the first three characters; null or fewer than three characters give null, e.g.
     * "310260" gives "310".
     */
    public static String operatorMCC(String operatorString) {
        if ((operatorString == null) || (operatorString.length() < 3)) {
            return null;
        }
        return operatorString.substring(0, 3);
    }

    /**
     * MNC is everything after the first three characters, so at least four are needed: "31026"
     * gives "26" and "310" gives null.
     */
    public static String operatorMNC(String operatorString) {
        if ((operatorString == null) || (operatorString.length() < 4)) {
            return null;
        }
        return operatorString.substring(3);
    }

    /**
     * FutureTask used only as a settable result holder: the callback completes it through the
     * protected set and setException, which this subclass can reach.
     */
    private final static class ResponseFuture extends FutureTask<String> {

        public static ResponseFuture fromCall(Call call) {
            final ResponseFuture future = new ResponseFuture();
            call.enqueue(new Callback() {

                @Override
                public void onResponse(Response response) throws IOException {
                    // The body is read before the status is checked, and a read failure fails the
                    // future. A non-2xx status turns the body into a ChinchillaError carrying the
                    // status code.
                    String responseBody;
                    try {
                        responseBody = response.body().string();
                    } catch (IOException e) {
                        future.setException(e);
                        return;
                    }
                    if (response.isSuccessful()) {
                        future.set(responseBody);
                    } else {
                        future.setException(ChinchillaError.fromJsonString(response.code(), responseBody));
                    }
                }

                @Override
                public void onFailure(Request request, IOException e) {
                    // Connection-level failures reach the caller as the IOException itself,
                    // wrapped by get in an ExecutionException.
                    future.setException(e);
                }
            });
            return future;
        }

        /**
         * The callable is never meant to run; if run were called before the callback completes the
         * future, it would fail with IllegalStateException instead of sending anything.
         */
        private ResponseFuture() {
            super(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    throw new IllegalStateException("Don't run this future");
                }
            });
        }

    }

    /**
     * Wraps ContextCompat.checkSelfPermission so buildRequestBody can take a substitute checker in
     * tests.
     */
    public static class PermissionChecker {

        private Context mContext;

        public PermissionChecker(Context context) {
            this.mContext = context;
        }

        public boolean isGranted(String permission) {
            return ContextCompat.checkSelfPermission(mContext, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }
}
