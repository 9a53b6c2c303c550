/*
 * Fetches the account's devices with an authenticated GET and turns the JSON array reply into
 * S3ODevice objects. Static helpers sit beside the request. One set builds a JSON body that
 * describes this handset from telephony, Wi-Fi, build and secure-settings values, splitting
 * operator codes into MCC and MNC along the way. The other set saves and reads a device data
 * string and a numeric device id in one private preferences file.
 */
package com.samsung.galaxylife.api.s3o;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.ChinchillaRequest;
import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.models.S3ODevice;
import com.samsung.lib.s3o.internal.utils.JsonUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRequest extends ChinchillaRequest<S3ODevice[]> {

	/**
	 * Supplies the auth token for the Authorization header. It is set once in the constructor.
	 */
	private S3OAccount account;
	/**
	 * One private preferences file holds both the saved device data string and the saved device
	 * id.
	 */
	private static final String DEVICE_DATA_PREFERENCES = "gl_dev_pref";
	private static final String DEVICE_DATA = "gl_dev_data_pref";
	private static final String DEVICE_ID_DATA = "gl_dev_id_data_pref";

	public DeviceRequest(String chinchillaUrl, S3OAccount account, Response.Listener<S3ODevice[]> listener,
			Response.ErrorListener errorListener) {
		// GET with an empty body string. The target comes from buildPath with the base URL and the
		// segments api and devices.
		super(Method.GET, buildPath(chinchillaUrl, "api", "devices"), "", listener, errorListener);
		this.account = account;
	}

	@Override
	protected Response<S3ODevice[]> parseJsonObject(final NetworkResponse response, final String jsonString) {
		Response<S3ODevice[]> result;
		try {
			// The reply must be a top-level JSON array. An object or malformed text throws
			// JSONException, which becomes a ParseError below.
			JSONArray jsonArray = new JSONArray(jsonString);

			// The result keeps the reply's order and length. An empty array gives an empty
			// S3ODevice array, which is still a success.
			S3ODevice[] mArray = new S3ODevice[jsonArray.length()];

			for (int i = 0; i < jsonArray.length(); i++) {

				// getJSONObject throws if an element is not an object, so the whole response fails
				// instead of that element being skipped.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				S3ODevice jsonToS3ODevice = S3ODevice.fromJSONObject(jsonObject);

				mArray[i] = jsonToS3ODevice;

			}
			result = Response.success(mArray, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (JSONException e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	@Override
	protected Map<String, String> buildHeaders() {
		Map<String, String> headers = super.buildHeaders();
		// The token is read from the stored account when headers are built, not when the request
		// is constructed.
		headers.put("Authorization", "Token " + account.authToken);
		return headers;
	}

	@NonNull
	public static String buildFetchDeviceInfoRequestBody(Context context) throws JSONException {
		TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return buildFetchDeviceInfoRequestBody(phoneManager, wifiManager, androidId);
	}
	@NonNull
	static String buildFetchDeviceInfoRequestBody(TelephonyManager phoneManager,
			WifiManager wifiManager,
			String androidId) throws JSONException {
		String networkOperator = phoneManager.getNetworkOperator();
		String simOperator;
		// The SIM operator is read only when the SIM is ready. Otherwise simOperator stays null,
		// and the split helpers return null for sim_mcc and sim_mnc.
		if (phoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			simOperator = phoneManager.getSimOperator();
		}
		else {
			simOperator = null;
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int androidSdk = Build.VERSION.SDK_INT;

		JSONObject jdevice = new JSONObject();
		// putOpt leaves device_id out when androidId is null.
		jdevice.putOpt("device_id", androidId);
		// android_sdk is added only for a positive SDK level.
		if(androidSdk > 0) {
			jdevice.put("android_sdk", androidSdk);
		}
		JsonUtil.putNullable(jdevice, "os_version", System.getProperty("os.version"));
		JsonUtil.putNullable(jdevice, "manufacturer", Build.MANUFACTURER);
		JsonUtil.putNullable(jdevice, "model", Build.MODEL);
		JsonUtil.putNullable(jdevice, "serial", Build.SERIAL);
		JsonUtil.putNullable(jdevice, "mac_address", wifiInfo.getMacAddress());
		JsonUtil.putNullable(jdevice, "imei", phoneManager.getDeviceId());
		// Network and SIM operator codes are each split by the two helpers below, so each gives an
		// MCC and an MNC field.
		JsonUtil.putNullable(jdevice, "network_mcc", operatorMCC(networkOperator));
		JsonUtil.putNullable(jdevice, "network_mnc", operatorMNC(networkOperator));
		JsonUtil.putNullable(jdevice, "sim_network", phoneManager.getSimOperatorName());
		JsonUtil.putNullable(jdevice, "sim_mcc", operatorMCC(simOperator));
		JsonUtil.putNullable(jdevice, "sim_mnc", operatorMNC(simOperator));
		JsonUtil.putNullable(jdevice, "phone_number", phoneManager.getLine1Number());

		String deviceDataBody = jdevice.toString();
		return deviceDataBody;
	}

	/**
	 * Returns the first three characters of the operator code, e.g. "12345" gives "123". Null or
	 * empty input gives null.
	 */
	public static String operatorMCC(String operatorName) {
		if(operatorName == null || operatorName.length() == 0) {
			return null;
		}
		return operatorName.substring(0, 3);
	}

	/**
	 * Returns everything after the first three characters, e.g. "12345" gives "45". Null or fewer
	 * than four characters gives null, so a bare three-character code has no MNC.
	 */
	public static String operatorMNC(String operatorName) {
		if(operatorName == null || operatorName.length() < 4) {
			return null;
		}
		return operatorName.substring(3);
	}

	public static void saveDeviceData(Context context, String deviceData)
	{
		SharedPreferences settings = context.getSharedPreferences(DEVICE_DATA_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(DEVICE_DATA, deviceData);

		// commit writes synchronously before returning.
		editor.commit();
	}

	public static String getDeviceData(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(DEVICE_DATA_PREFERENCES, Context.MODE_PRIVATE);
		// Returns an empty string when nothing has been saved.
		return settings.getString(DEVICE_DATA, "");
	}

	public static void saveDeviceId(Context context, long deviceDataId)
	{
		SharedPreferences settings = context.getSharedPreferences(DEVICE_DATA_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(DEVICE_ID_DATA, deviceDataId);

		editor.commit();
	}

	public static long getDeviceId(Context context)
	{
		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(DEVICE_DATA_PREFERENCES, Context.MODE_PRIVATE);
		// Returns 0 when no id has been saved.
		return settings.getLong(DEVICE_ID_DATA, 0);
	}
}
