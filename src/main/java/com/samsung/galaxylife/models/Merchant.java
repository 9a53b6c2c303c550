/*
 * Holds a merchant's id, name, logo path and store list, and passes through Android parcels;
 * fromJsonObject turns the "locations" array into Store objects. The short constructor leaves the
 * store list null. The Parcel constructor always installs a fresh list, so a merchant written with
 * no stores is read back with an empty one.
 */
package com.samsung.galaxylife.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.galaxylife.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Merchant implements Parcelable {
	private final long         mId;
	private final String       mName;
	private final String       mLogoPath;
	private List<Store> mStores;

	public Merchant(long id, String name, String logoPath) {
		mId = id;
		mName = name;
		mLogoPath = logoPath;

	}

	public Merchant(long id, String name, String logoPath, List<Store> stores) {
		this(id, name, logoPath);
		mStores = stores;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(this.mId);
		dest.writeString(this.mName);
		dest.writeString(this.mLogoPath);
		dest.writeList(this.mStores);
	}

	/**
	 * The store list must exist before readList, which fills the given list in place using Store's
	 * class loader.
	 */
	Merchant(final Parcel in) {
		this(in.readLong(), in.readString(), in.readString());
		this.mStores = new ArrayList<Store>();
		in.readList(this.mStores, Store.class.getClassLoader());
	}

	public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
		@Override
		public Merchant createFromParcel(final Parcel source) {
			return new Merchant(source);
		}

		@Override
		public Merchant[] newArray(final int size) {
			return new Merchant[size];
		}
	};

	/**
	 * Stores are parsed before the merchant fields. "id" is read with getLong, so a missing or
	 * non-numeric id throws JSONException.
	 */
	public static Merchant fromJsonObject(JSONObject jsonObject) throws JSONException {
		List<Store> stores = new ArrayList<Store>();
		JSONArray jsonArray = JsonUtil.optJsonArray(jsonObject, "locations");
		for (int index = 0; index < jsonArray.length(); ++index) {
			stores.add(Store.fromJsonObject(jsonArray.getJSONObject(index)));
		}
		return new Merchant(jsonObject.getLong("id"), JsonUtil.getString(jsonObject, "name"), JsonUtil.getString(jsonObject, "logo_path"), stores);
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getLogoPath() {
		return mLogoPath;
	}

	public List<Store> getStores() {
		return mStores;
	}

	/**
	 * Only id, name and logo path are printed; the stores are left out.
	 */
	@Override public String toString() {
		String str = "{\n"
				+ "id: " + mId   + "\n"
				+ "name: " + mName + "\n"
				+ "logo_path: " + mLogoPath + "\n"
				+ "}";
		return str;
	}
}
