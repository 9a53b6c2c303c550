/*
 * Holds an external provider's id, name and email in package-private fields behind getters and
 * setters, and moves them as a Parcel or through Java serialization.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SocialAuthModel implements Serializable, Parcelable {
	private static final long serialVersionUID = 102L;
	String provider_id;

	/**
	 * Reads id, name, then email, which is writeToParcel's order rather than the declaration
	 * order; the two must be changed together.
	 */
	protected SocialAuthModel(Parcel in) {
		provider_id = in.readString();
		provider_name = in.readString();
		provider_email = in.readString();
	}

	public static final Creator<SocialAuthModel> CREATOR = new Creator<SocialAuthModel>() {
        @Override
        public SocialAuthModel createFromParcel(Parcel in) {
            return new SocialAuthModel(in);
        }

        @Override
        public SocialAuthModel[] newArray(int size) {
            return new SocialAuthModel[size];
        }
    };

	public String getProvider_id() {
		return provider_id;
	}

	public void setProvider_id(String facebookId) {
		this.provider_id = facebookId;
	}

	public String getProvider_email() {
		return provider_email;
	}

	public void setProvider_email(String email) {
		this.provider_email = email;
	}

	public String getProvider_name() {
		return provider_name;
	}

	public void setProvider_name(String providerName) {
		this.provider_name = providerName;
	}

	String provider_email;
	String provider_name;

	/**
	 * Leaves all three fields null until the setters run; Parcel writes null strings and reads
	 * them back as null.
	 */
	public SocialAuthModel() {

	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(provider_id);
		dest.writeString(provider_name);
		dest.writeString(provider_email);
	}
}
