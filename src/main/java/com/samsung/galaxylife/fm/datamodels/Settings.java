/*
 * Carries configuration values kept as strings (recommendation weights, a hashtag, notification
 * limits, recent rating and download figures and a summary text) plus one float radius, and moves
 * them as a Parcel or through Java serialization. The string fields have getters but no setters
 * here, so within this class only the Parcel constructor or deserialization fills them; the radius
 * alone can be set. Callers must parse the numeric-looking strings themselves.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Settings values kept mostly as strings; the strings and the float radius travel through a Parcel.
 */
public class Settings implements Parcelable, Serializable {
	/**
	 * Changing this value makes previously serialized Settings objects fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 24L;
	/**
	 * The three weights are opaque strings here; nothing in this class converts them to numbers.
	 */
	private String recommended_interests_weight;
	private String recommended_gender_weight;
	private String recommended_age_weight;
	private String instagram_hashtag;
	/**
	 * Unlike nearby_privileges_radius, this radius stays a string and gets no unit conversion
	 * here.
	 */
	private String notifications_geofence_radius;
	private String notifications_daily_maximum;

	/**
	 * Multiplies the stored value by 1000, so the stored value is taken to be in kilometres: a
	 * stored 2.5 returns 2500.0 metres.
	 */
	public float getNearby_privileges_radius_in_meters() {
		return nearby_privileges_radius * 1000f;
	}

	/**
	 * Stores the value unscaled; only the getter applies the factor of 1000.
	 */
	public void setNearby_privileges_radius(float nearby_privileges_radius) {
		this.nearby_privileges_radius = nearby_privileges_radius;
	}

	/**
	 * Written by writeToParcel after the strings and read back last by the Parcel constructor.
	 */
	private float nearby_privileges_radius;

	public String getRecommended_interests_weight() {
		return recommended_interests_weight;
	}

	public String getRecommended_gender_weight() {
		return recommended_gender_weight;
	}

	public String getRecommended_age_weight() {
		return recommended_age_weight;
	}

	public String getInstagramHashtag() {
		return instagram_hashtag;
	}

	public String getNotifications_geofence_radius() {
		return notifications_geofence_radius;
	}

	public String getNotifications_daily_maximum() {
		return notifications_daily_maximum;
	}

	public String getNotifications_minimum_interval() {
		return notifications_minimum_interval;
	}

	public String getRecentRating() {
		return recent_rating;
	}

	public String getRecentDownloadCount() {
		return recent_download_count;
	}

	public String getSummaryText() {
		return summaryText;
	}

	private String notifications_minimum_interval;
	private String recent_rating;
	private String recent_download_count;
	private String summaryText;

	/**
	 * Lists the ten string fields only; the nearby radius is not printed.
	 */
	@Override
    public String toString() {
        return "{\n" +
               "recommended_interests_weight: " + recommended_interests_weight + "\n" +
               "recommended_gender_weight: " + recommended_gender_weight + "\n" +
               "recommended_age_weight: " + recommended_age_weight + "\n" +
               "instagram_hashtag: " + instagram_hashtag + "\n" +
               "notifications_geofence_radius: " + notifications_geofence_radius + "\n" +
               "notifications_daily_maximum: " + notifications_daily_maximum + "\n" +
               "notifications_minimum_interval: " + notifications_minimum_interval + "\n" +
               "recent_rating: " + recent_rating + "\n" +
               "recent_download_count: " + recent_download_count + "\n" +
               "summaryText: " + summaryText + "\n" +
               '}';
    }

    /**
     * Reads the ten string fields and the radius in the same order writeToParcel writes them; reordering one side
     * swaps values between fields without any error.
     */
    protected Settings(Parcel in) {
        recommended_interests_weight = in.readString();
        recommended_gender_weight = in.readString();
        recommended_age_weight = in.readString();
        instagram_hashtag = in.readString();
        notifications_geofence_radius = in.readString();
        notifications_daily_maximum = in.readString();
        notifications_minimum_interval = in.readString();
        recent_rating = in.readString();
        recent_download_count = in.readString();
        summaryText = in.readString();
        // The float comes last because writeFloat is the final write; reading it any earlier would
        // consume bytes belonging to a string.
        nearby_privileges_radius = in.readFloat();
    }

    public static final Creator<Settings> CREATOR = new Creator<Settings>() {
        @Override
        public Settings createFromParcel(Parcel in) {
            return new Settings(in);
        }

        @Override
        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recommended_interests_weight);
        dest.writeString(recommended_gender_weight);
        dest.writeString(recommended_age_weight);
        dest.writeString(instagram_hashtag);
        dest.writeString(notifications_geofence_radius);
        dest.writeString(notifications_daily_maximum);
        dest.writeString(notifications_minimum_interval);
        dest.writeString(recent_rating);
        dest.writeString(recent_download_count);
        dest.writeString(summaryText);
        dest.writeFloat(nearby_privileges_radius);
    }
}
