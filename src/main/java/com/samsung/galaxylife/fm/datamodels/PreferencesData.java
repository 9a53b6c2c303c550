/*
 * Holds a user's preference data: an interests array, four lists of saved and verified items,
 * three share counters and a lifetime redemption count. It can go through Java serialization or an
 * Android Parcel. Parcel writing and reading follow one fixed field order, with a marker byte
 * before each list and counter so that null lists come back as null.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PreferencesData implements Serializable, Parcelable {
	
	private static final long serialVersionUID = 17L;

    /**
     * Kept as a private copy: both the setter and getInterests clone the array.
     */
    private String[] interests;
    
    private ArrayList<Saved_privileges> saved_privileges;
    
    private ArrayList<Verified_privileges> verified_privileges;
    
    private ArrayList<Verified_privileges> verified_privileges_history;
    
    private ArrayList<Saved_features> saved_features;
    
    private int share_insta = 0;
    
    private int share_fb = 0;
    
    private int share_tw = 0;
    
    private int lifetime_redeemptions = 0;
	
	public PreferencesData() {
	}


	/**
	 * Each list is read only when its marker byte is 0x01 and is otherwise left null; a counter
	 * whose marker is not 0x01 falls back to 0.
	 */
	protected PreferencesData(Parcel in) {
		// A null array written by writeStringArray comes back as null here.
		interests = in.createStringArray();
		if (in.readByte() == 0x01) {
			saved_privileges = new ArrayList<Saved_privileges>();
			in.readList(saved_privileges, Saved_privileges.class.getClassLoader());
		} else {
			saved_privileges = null;
		}
		if (in.readByte() == 0x01) {
			verified_privileges = new ArrayList<Verified_privileges>();
			in.readList(verified_privileges, Verified_privileges.class.getClassLoader());
		} else {
			verified_privileges = null;
		}
		if (in.readByte() == 0x01) {
			verified_privileges_history = new ArrayList<Verified_privileges>();
			in.readList(verified_privileges_history, Verified_privileges.class.getClassLoader());
		} else {
			verified_privileges_history = null;
		}
		if (in.readByte() == 0x01) {
			saved_features = new ArrayList<Saved_features>();
			in.readList(saved_features, Saved_privileges.class.getClassLoader());
		} else {
			saved_features = null;
		}
		// the share counters are read in writeToParcel's order
		if (in.readByte() == 0x01) {
			share_insta = in.readInt();
		} else {
			share_insta = 0;
		}
		if (in.readByte() == 0x01) {
			share_fb = in.readInt();
		} else {
			share_fb = 0;
		}
		if (in.readByte() == 0x01) {
			share_tw = in.readInt();
		} else {
			share_tw = 0;
		}
		if (in.readByte() == 0x01) {
			lifetime_redeemptions = in.readInt();
		} else {
			lifetime_redeemptions = 0;
		}
	}

	@NonNull
	public String[] getInterests() {
		return interests != null ? interests.clone() :  new String[]{};
	}


	public void setInterests(String[] interests) {
		this.interests = null;
		if (interests != null) this.interests = interests.clone();
	}

	public void setInterests(List<String> interests) {
		// The list must not be null; unlike the array overload it has no null check and copies
		// into a new array.
		this.interests = interests.toArray(new String[interests.size()]);
	}

	/**
	 * Appends " | " after every entry, so ["a", "b"] gives "a | b | " and no interests give "".
	 */
	public String getPipeSeparatedInterests() {
		StringBuffer interestObj = new StringBuffer("");
		if (interests != null) {
			for (String interest : interests) {
				interestObj.append(interest);
				interestObj.append(" | ");
			}
		}
		return interestObj.toString();
	}


	public ArrayList<Saved_privileges> getSaved_privileges() {
		return saved_privileges;
	}


	public void setSaved_privileges(ArrayList<Saved_privileges> saved_privileges) {
		this.saved_privileges = saved_privileges;
	}


	public ArrayList<Verified_privileges> getVerified_privileges() {
		return verified_privileges;
	}


	public void setVerified_privileges(ArrayList<Verified_privileges> verified_privileges) {
		this.verified_privileges = verified_privileges;
	}


	public ArrayList<Verified_privileges> getVerifiedPrivilegesHistory() {
		return verified_privileges_history;
	}


	public void setVerified_privileges_history(ArrayList<Verified_privileges> verified_privileges_history) {
		this.verified_privileges_history = verified_privileges_history;
	}


	public ArrayList<Saved_features> getSavedFeatures() {
		return saved_features;
	}


	public void setSaved_features(ArrayList<Saved_features> saved_features) {
		this.saved_features = saved_features;
	}


	public int getShare_insta() {
		return share_insta;
	}


	public void setShare_insta(int share_insta) {
		this.share_insta = share_insta;
	}


	public int getShare_fb() {
		return share_fb;
	}


	public void setShare_fb(int share_fb) {
		this.share_fb = share_fb;
	}


	public int getShare_tw() {
		return share_tw;
	}


	public void setShare_tw(int share_tw) {
		this.share_tw = share_tw;
	}


	public int getLifetime_redeemptions() {
		return lifetime_redeemptions;
	}


	public void setLifetime_redeemptions(int lifetime_redeemptions) {
		this.lifetime_redeemptions = lifetime_redeemptions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(interests);
		if (saved_privileges == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(saved_privileges);
		}
		if (verified_privileges == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(verified_privileges);
		}
		if (verified_privileges_history == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(verified_privileges_history);
		}
		if (saved_features == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeList(saved_features);
		}
		// The counters are always written with a 0x01 marker. The Parcel constructor reads
		// them back in this order.
		dest.writeByte((byte) (0x01));
		dest.writeInt(share_insta);
		dest.writeByte((byte) (0x01));
		dest.writeInt(share_fb);
		dest.writeByte((byte) (0x01));
		dest.writeInt(share_tw);
		dest.writeByte((byte) (0x01));
		dest.writeInt(lifetime_redeemptions);
	}

	public static final Creator<PreferencesData> CREATOR = new Creator<PreferencesData>() {
		@Override
		public PreferencesData createFromParcel(Parcel in) {
			return new PreferencesData(in);
		}

		@Override
		public PreferencesData[] newArray(int size) {
			return new PreferencesData[size];
		}
	};

	@Override
	public String toString() {
		// getInterests is used so a null array prints as an empty list.
		final String interestsStr = TextUtils.join(", ", getInterests());
		return "{" +
				"\ninterests: " + interestsStr +
				"\nsaved_privileges: " + saved_privileges +
				"\nverified_privileges: " + verified_privileges +
				"\nverified_privileges_history: " + verified_privileges_history +
				"\nsaved_features: " + saved_features +
				"\nshare_fb: " + share_fb +
				"\nshare_tw: " + share_tw +
				"\nshare_insta: " + share_insta +
				"\nlifetime_redeemptions: " + lifetime_redeemptions +
				"\n}";
	}

}
