/*
 * Holds an id, expiryFromEPS, a claimed date and a redemption rate, all as strings, and moves them
 * as a Parcel or through Java serialization. Equality and hashing look only at id, so two objects
 * with the same id match in sets and as map keys even when their other fields differ.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Verified_privileges implements Serializable, Parcelable {
	private static final long serialVersionUID = 23L;

	public Verified_privileges() {

	}

	/**
	 * Reads in writeToParcel's order: id, expiryFromEPS, claimedDate, then redemption_rate.
	 */
	protected Verified_privileges(Parcel in) {
		id = in.readString();
		expiryFromEPS = in.readString();
		claimedDate = in.readString();
		redemption_rate = in.readString();
	}

	public static final Creator<Verified_privileges> CREATOR = new Creator<Verified_privileges>() {
        @Override
        public Verified_privileges createFromParcel(Parcel in) {
            return new Verified_privileges(in);
        }

        @Override
        public Verified_privileges[] newArray(int size) {
            return new Verified_privileges[size];
        }
    };

	public String getRedemption_rate() {
		return redemption_rate;
	}

	public void setRedemption_rate(String redemption_rate) {
		this.redemption_rate = redemption_rate;
	}

	private String redemption_rate;
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExpiryFromEPS() {
		return expiryFromEPS;
	}

	public void setExpiryFromEPS(String expiryFromEPS) {
		this.expiryFromEPS = expiryFromEPS;
	}

	public String getClaimedDate() {
		return claimedDate;
	}

	public void setClaimedDate(String claimedDate) {
		this.claimedDate = claimedDate;
	}

	private String expiryFromEPS;
	private String claimedDate;

	@Override
	public int hashCode() {
		// Requires id to be set: an object made with the no-arg constructor and no setId call
		// throws NullPointerException here.
		return id.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		// The cast assumes obj is a Verified_privileges. A null obj has already returned false
		// above; otherwise both ids must be non-null for the comparison.
		final Verified_privileges deal = (Verified_privileges) obj;
		return deal.id.equals(this.id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(expiryFromEPS);
		dest.writeString(claimedDate);
		dest.writeString(redemption_rate);
	}
}
