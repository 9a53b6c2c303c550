/*
 * Holds details about one device on a user profile, mostly strings plus a nullable Float size, and
 * lets it go through Java serialization or an Android Parcel. Its only constructor reads an
 * instance from a Parcel. writeToParcel writes each field in the same order as that constructor
 * reads them, so the two methods must change together.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ProfileDevice implements Parcelable,Serializable {

	private static final long serialVersionUID = 18L;

	private String gps_country;
	private String added_date;
	private String phone_number;
	private String mcc;
	private String imei;
	private String last_location;
	private String model_name;
	/**
	 * A Float object rather than a float, so it can be null; the Parcel code writes a marker byte
	 * before it to keep that.
	 */
	private Float size;
	private String os_version;
	private String country;
	private String serial_number;
	private String mac_address;
	private String id;
	private String android_id;
	private String sim_country;
	private String manufacturer;
	private String user_uid;
	private String network_carrier;
	private String mnc;
	private String last_used_at;
	private String network_country;
	private String serial;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any mismatch would shift every
	 * later value into the wrong field.
	 */
	protected ProfileDevice(Parcel in) {
		gps_country = in.readString();
		added_date = in.readString();
		phone_number = in.readString();
		mcc = in.readString();
		imei = in.readString();
		last_location = in.readString();
		model_name = in.readString();
		// A 0x00 marker means size was null when written, so no float follows; any other marker
		// means a float follows.
		if (in.readByte() == 0x00) {
			size = null;
		} else {
			size = in.readFloat();
		}
		os_version = in.readString();
		country = in.readString();
		serial_number = in.readString();
		mac_address = in.readString();
		id = in.readString();
		android_id = in.readString();
		sim_country = in.readString();
		manufacturer = in.readString();
		user_uid = in.readString();
		network_carrier = in.readString();
		mnc = in.readString();
		last_used_at = in.readString();
		network_country = in.readString();
		serial = in.readString();
	}

	public String getGps_country() {
		return gps_country;
	}

	public void setGps_country(String gps_country) {
		this.gps_country = gps_country;
	}

	public String getAdded_date() {
		return added_date;
	}

	public void setAdded_date(String added_date) {
		this.added_date = added_date;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getLast_location() {
		return last_location;
	}

	public void setLast_location(String last_location) {
		this.last_location = last_location;
	}

	/**
	 * Returns the model_name field, which the setter below also writes.
	 */
	public String getModelName() {
		return model_name;
	}

	public void setModel_name(String model_name) {
		this.model_name = model_name;
	}

	public Float getSize() {
		return size;
	}

	public void setSize(Float size) {
		this.size = size;
	}

	public String getOs_version() {
		return os_version;
	}

	public void setOs_version(String os_version) {
		this.os_version = os_version;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}

	public String getMac_address() {
		return mac_address;
	}

	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAndroid_id() {
		return android_id;
	}

	public void setAndroid_id(String android_id) {
		this.android_id = android_id;
	}

	public String getSim_country() {
		return sim_country;
	}

	public void setSim_country(String sim_country) {
		this.sim_country = sim_country;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public String getNetwork_carrier() {
		return network_carrier;
	}

	public void setNetwork_carrier(String network_carrier) {
		this.network_carrier = network_carrier;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public String getLast_used_at() {
		return last_used_at;
	}

	public void setLast_used_at(String last_used_at) {
		this.last_used_at = last_used_at;
	}

	public String getNetwork_country() {
		return network_country;
	}

	public void setNetwork_country(String network_country) {
		this.network_country = network_country;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Strings may be null, since writeString and readString carry null through.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gps_country);
		dest.writeString(added_date);
		dest.writeString(phone_number);
		dest.writeString(mcc);
		dest.writeString(imei);
		dest.writeString(last_location);
		dest.writeString(model_name);
		// The marker byte comes first so the reader knows whether a float follows; writing a null
		// Float without it would throw when unboxing.
		if (size == null) {
			dest.writeByte((byte) 0x00);
		} else {
			dest.writeByte((byte) 0x01);
			dest.writeFloat(size);
		}
		dest.writeString(os_version);
		dest.writeString(country);
		dest.writeString(serial_number);
		dest.writeString(mac_address);
		dest.writeString(id);
		dest.writeString(android_id);
		dest.writeString(sim_country);
		dest.writeString(manufacturer);
		dest.writeString(user_uid);
		dest.writeString(network_carrier);
		dest.writeString(mnc);
		dest.writeString(last_used_at);
		dest.writeString(network_country);
		dest.writeString(serial);
	}

	/**
	 * Android uses this to rebuild instances and arrays of them from a Parcel.
	 */
	public static final Creator<ProfileDevice> CREATOR = new Creator<ProfileDevice>() {
		@Override
		public ProfileDevice createFromParcel(Parcel in) {
			return new ProfileDevice(in);
		}

		@Override
		public ProfileDevice[] newArray(int size) {
			return new ProfileDevice[size];
		}
	};
}
