/*
 * Holds one id and carries it either through Java serialization or as a Parcel. writeToParcel
 * writes the id and the Parcel constructor reads it back.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A saved article in the user's preference data, known by its id.
 */
public class Saved_features implements Serializable, Parcelable {
	private static final long serialVersionUID = 26L;

	private String id;

	public Saved_features() {

	}

	protected Saved_features(Parcel in) {
		id = in.readString();
	}

	/**
	 * Parcelable needs this to rebuild single instances and arrays.
	 */
	public static final Creator<Saved_features> CREATOR = new Creator<Saved_features>() {
        @Override
        public Saved_features createFromParcel(Parcel in) {
            return new Saved_features(in);
        }

        @Override
        public Saved_features[] newArray(int size) {
            return new Saved_features[size];
        }
    };

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with the read in the Parcel constructor; a null id comes back as null.
		dest.writeString(id);
	}
}
