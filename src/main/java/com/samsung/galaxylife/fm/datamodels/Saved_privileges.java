/*
 * Carries a single id through Java serialization or through a Parcel, which writeToParcel fills
 * and the Parcel constructor reads in the same order.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A saved deal in the user's preference data, known by its id.
 */
public class Saved_privileges implements Serializable, Parcelable {
	/**
	 * Pinned so the serialized class id does not shift between builds.
	 */
	private static final long serialVersionUID = 25L;

	private String id;

	public Saved_privileges() {

	}

	protected Saved_privileges(Parcel in) {
		id = in.readString();
	}

	public static final Creator<Saved_privileges> CREATOR = new Creator<Saved_privileges>() {
        @Override
        public Saved_privileges createFromParcel(Parcel in) {
            return new Saved_privileges(in);
        }

        @Override
        public Saved_privileges[] newArray(int size) {
            return new Saved_privileges[size];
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
		// Any field added later must be written here and read in the constructor in the same
		// order.
		dest.writeString(id);
	}
}
