/*
 * Captures a device's identifiers, either read live from system services or rebuilt from a JSON
 * object, and carries them through parcels. They cover the Android id, SDK level, kernel version,
 * build details, Wi-Fi MAC, telephony id, network and SIM operator codes and phone number.
 * fromContext always sets id to 0, while fromJSONObject takes the stored id. Two devices are equal
 * when their Android id and telephony id match, whatever the other fields hold. The JSON keys and
 * the toString labels share names such as "imei" and "sim_network".
 */
package com.samsung.galaxylife.models;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.samsung.lib.s3o.utils.S3ODeviceUtil;

import org.json.JSONObject;

public class S3ODevice implements Parcelable {

	/**
	 * Zero for a device built from the context; otherwise the JSON "id" value, or 0 when that key
	 * is absent.
	 */
	public final long   id;
	public final String androidId;
	public final int    androidSdk;
	public final String osVersion;
	public final String devManufacturer;
	public final String devModel;
	public final String devSerial;
	public final String wifiMacAddress;
	public final String telephonyId; // TelephonyManager.getDeviceId()
	/**
	 * Both network codes are cut from one operator string by S3ODeviceUtil, and the SIM pair below
	 * is derived the same way from the SIM operator.
	 */
	public final String networkMcc;  // TelephonyManager.getNetworkOperator()
	public final String networkMnc;  // TelephonyManager.getNetworkOperator()
	public final String simOperatorName; // TelephonyManager.getSimOperatorName()
	public final String simMcc;      // TelephonyManager.getSimOperator()
	public final String simMnc;      // TelephonyManager.getSimOperator()
	public final String phoneNumber; // TelephonyManager.getLine1Number()

	public S3ODevice(long id,
	                 String androidId, int androidSdk, String osVersion, String devManufacturer, String devModel, String devSerial, String wifiMacAddress,
	                 String telephonyId, String networkMcc, String networkMnc,
	                 String simOperatorName, String simMcc, String simMnc, String phoneNumber) {

		this.id = id;
		this.androidId = androidId;
		this.androidSdk = androidSdk;
		this.osVersion = osVersion;
		this.devManufacturer = devManufacturer;
		this.devModel = devModel;
		this.devSerial = devSerial;
		this.wifiMacAddress = wifiMacAddress;
		this.telephonyId = telephonyId;
		this.networkMcc = networkMcc;
		this.networkMnc = networkMnc;
		this.simOperatorName = simOperatorName;
		this.simMcc = simMcc;
		this.simMnc = simMnc;
		this.phoneNumber = phoneNumber;
	}

	@SuppressWarnings("deprecation")
	public static S3ODevice fromContext(final Context context) {

		final TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		// The network operator is read whatever the SIM state; only the SIM operator waits for
		// SIM_STATE_READY.
		final String networkOperator = tel.getNetworkOperator();
		// When the SIM is not ready, null instead of an operator string is passed to S3ODeviceUtil
		// for both SIM codes.
		final String simOperator = (tel.getSimState() == TelephonyManager.SIM_STATE_READY) ? tel.getSimOperator() : null;

		final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifi.getConnectionInfo();

		return new S3ODevice(0, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), Build.VERSION.SDK_INT,
				System.getProperty("os.version"), Build.MANUFACTURER, Build.MODEL, Build.SERIAL, wifiInfo.getMacAddress(),
				tel.getDeviceId(), S3ODeviceUtil.operatorMCC(networkOperator), S3ODeviceUtil.operatorMNC(networkOperator), tel.getSimOperatorName(),
				S3ODeviceUtil.operatorMCC(simOperator), S3ODeviceUtil.operatorMNC(simOperator), tel.getLine1Number());
	}

	/**
	 * Every key is optional: optLong and optInt give 0, and optString gives an empty string, when
	 * a key is missing. Several keys differ from the field names: "device_id" fills androidId,
	 * "imei" fills telephonyId and "sim_network" fills simOperatorName.
	 */
	public static S3ODevice fromJSONObject(final JSONObject jsonObject) {
		return new S3ODevice(jsonObject.optLong("id"), jsonObject.optString("device_id"), jsonObject.optInt("android_sdk"), jsonObject.optString("os_version"),
				jsonObject.optString("manufacturer"), jsonObject.optString("model"), jsonObject.optString("serial"), jsonObject.optString("mac_address"),
				jsonObject.optString("imei"), jsonObject.optString("network_mcc"), jsonObject.optString("network_mnc"), jsonObject.optString("sim_network"),
				jsonObject.optString("sim_mcc"), jsonObject.optString("sim_mnc"), jsonObject.optString("phone_number"));
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof S3ODevice)) return false;
		final S3ODevice d = (S3ODevice)o;
		// TextUtils.equals treats two nulls as equal, so two devices with no telephony id and the
		// same Android id match.
		return TextUtils.equals(androidId, d.androidId) && TextUtils.equals(telephonyId, d.telephonyId);
	}

	@Override
	public String toString() {
		// The printed order differs from the parcel order, and the SDK level is not printed.
		final StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		sb.append("id: ").append(id).append("\n");
		sb.append("device_id: ").append(androidId).append("\n");
		sb.append("manufacturer: ").append(devManufacturer).append("\n");
		sb.append("model: ").append(devModel).append("\n");
		sb.append("os_version: ").append(osVersion).append("\n");
		sb.append("serial: ").append(devSerial).append("\n");
		sb.append("imei: ").append(telephonyId).append("\n");
		sb.append("mac_address: ").append(wifiMacAddress).append("\n");
		sb.append("network_mcc: ").append(networkMcc).append("\n");
		sb.append("network_mnc: ").append(networkMnc).append("\n");
		sb.append("sim_mcc: ").append(simMcc).append("\n");
		sb.append("sim_mnc: ").append(simMnc).append("\n");
		sb.append("sim_network: ").append(simOperatorName).append("\n");
		sb.append("phone_number: ").append(phoneNumber).append("\n");
		sb.append("}");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.androidId);
		dest.writeInt(this.androidSdk);
		dest.writeString(this.osVersion);
		dest.writeString(this.devManufacturer);
		dest.writeString(this.devModel);
		dest.writeString(this.devSerial);
		dest.writeString(this.wifiMacAddress);
		dest.writeString(this.telephonyId);
		dest.writeString(this.networkMcc);
		dest.writeString(this.networkMnc);
		dest.writeString(this.simOperatorName);
		dest.writeString(this.simMcc);
		dest.writeString(this.simMnc);
		dest.writeString(this.phoneNumber);
	}

	/**
	 * Reads match writeToParcel field by field: a long, a string, the SDK int, then twelve
	 * strings. This works because Java evaluates the arguments left to right.
	 */
	S3ODevice(final Parcel in) {
		this(in.readLong(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
				in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
	}

	public static final Parcelable.Creator<S3ODevice> CREATOR = new Parcelable.Creator<S3ODevice>() {
		@Override
		public S3ODevice createFromParcel(final Parcel source) {
			return new S3ODevice(source);
		}

		@Override
		public S3ODevice[] newArray(final int size) {
			return new S3ODevice[size];
		}
	};
}
