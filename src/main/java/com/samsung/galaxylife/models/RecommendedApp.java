/*
 * Describes one recommended app entry, parsed from JSON and carried between components as a
 * Parcelable. The fields are the id, state, country, short text, name, store, target and icon
 * path. Every field is final and set once by the constructor. The JSON factory and the Parcel
 * constructor are the two ways in, and writeToParcel must emit fields in the exact order the
 * Parcel constructor reads them.
 */
package com.samsung.galaxylife.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedApp implements Parcelable {
	private final long mId;
	private final String mState;
	private final String mCountry;
	private final String mShortText;
	private final String mAppName;
	private final String mAppStore;
	private final String mAppTarget;
	private final String mIconPath;

	public RecommendedApp(long id, String state, String country, String shortText, String appName, String appStore, String appTarget,
	                      String iconPath) {

		this.mId = id;
		this.mState = state;
		this.mCountry = country;
		this.mShortText = shortText;
		this.mAppName = appName;
		this.mAppStore = appStore;
		this.mAppTarget = appTarget;
		this.mIconPath = iconPath;
	}

	public String getState() {
		return mState;
	}

	public long getId() {
		return mId;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getShortText() {
		return mShortText;
	}

	public String getAppName() {
		return mAppName;
	}

	public String getAppStore() {
		return mAppStore;
	}

	public String getAppTarget() {
		return mAppTarget;
	}

	public String getIconPath() {
		return mIconPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(this.mId);
		dest.writeString(this.mState);
		dest.writeString(this.mCountry);
		dest.writeString(this.mShortText);
		dest.writeString(this.mAppName);
		dest.writeString(this.mAppStore);
		dest.writeString(this.mAppTarget);
		dest.writeString(this.mIconPath);
	}

	/**
	 * Reads run left to right in the argument list and match writeToParcel: the long id first,
	 * then the seven strings in field order. A new field must be added at the same position in
	 * both places.
	 */
	RecommendedApp(final Parcel in) {
		this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
	}

	public static final Parcelable.Creator<RecommendedApp> CREATOR = new Parcelable.Creator<RecommendedApp>() {
		@Override
		public RecommendedApp createFromParcel(final Parcel source) {
			return new RecommendedApp(source);
		}

		@Override
		public RecommendedApp[] newArray(final int size) {
			return new RecommendedApp[size];
		}
	};

	/**
	 * Every key is required, because getLong and getString throw JSONException when a key is
	 * missing. The wire keys are lowercase words run together, such as "shorttext" for the short
	 * text.
	 */
	public static RecommendedApp fromJsonObject(final JSONObject jsonObject) throws JSONException {
		return new RecommendedApp(jsonObject.getLong("id"), jsonObject.getString("state"), jsonObject.getString("country"),
				jsonObject.getString("shorttext"), jsonObject.getString("appname"), jsonObject.getString("appstore"), jsonObject.getString("apptarget"),
				jsonObject.getString("icon_path")
		);
	}
}
