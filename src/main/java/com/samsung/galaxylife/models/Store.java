/*
 * Models one store location, built from a JSON object or restored from a Parcel, and placed on a
 * map as a cluster item. fromJsonObject reads the fields and passes them to the full constructor.
 * Store(Parcel) follows the same argument order, so writeToParcel, Store(Parcel) and the
 * constructor signature must change together. Most fields are final; distance, phone number and
 * website have setters. The map position is built from latitude and longitude on first use and
 * then cached.
 */
package com.samsung.galaxylife.models;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.samsung.galaxylife.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store implements android.os.Parcelable, ClusterItem {
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in Store(Parcel). A null latitude or
     * longitude is written as 0.0, so it comes back as 0.0, not null. mLatLng is not written;
     * getPosition rebuilds it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mLocId);
        dest.writeString(mBranchName);
        dest.writeString(mAddress);
        dest.writeString(mAddress2);
        dest.writeString(mCity);
        dest.writeString(mProvince);
        dest.writeString(mPostCode);
        dest.writeDouble(mLat == null ? 0.0 : mLat);
        dest.writeDouble(mLng == null ? 0.0 : mLng);
        dest.writeInt(mLatLngManual ? 1 : 0);
        dest.writeString(mContact1);
        dest.writeString(mContact2);
        dest.writeString(mUrl1);
        dest.writeString(mUrl2);
        dest.writeDouble(mDistanceInKm);
        dest.writeString(mPlaceid);
        dest.writeString(mPhone_number);
        dest.writeString(mWebsite);
        dest.writeStringArray(mOpening_hours);
    }

    /**
     * Each read is one argument in the public constructor's order. Java evaluates arguments left
     * to right, which keeps the reads aligned with the writes in writeToParcel.
     */
    Store(Parcel in) {
        this(
                in.readLong(),
                in.readLong(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readDouble(),
                in.readDouble(),
                in.readInt() == 1,
                in.readString(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.readDouble(),
                in.readString(),
                in.readString(),
                in.readString(),
                in.createStringArray()
        );
    }

    public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel in) {
            return new Store(in);
        }

        @Override
        public Store[] newArray(int size) {
            return new Store[size];
        }
    };

    /**
     * "locid" and "latlngmanual" are required: getLong and getBoolean throw JSONException when
     * they are missing or cannot be converted. A missing "id" becomes 0 through optLong. A missing
     * "distance_in_km" becomes NaN through optDouble.
     */
    public static Store fromJsonObject(JSONObject o) throws JSONException {

        // "opening_hours" is parsed from the text of a JSON array. An absent key, an empty string
        // or the text "null" leaves the list empty. A string value such as ["Mon 9-5"] parses to a
        // one-element array.
        JSONArray openingHours = new JSONArray();
        if ( o.has("opening_hours") && o.getString("opening_hours") != null ) {
            String tmpString = o.getString("opening_hours");
            if ( !tmpString.equals("null") && tmpString.length() > 0 ) openingHours = new JSONArray(tmpString.trim());
        }

        return new Store(
                o.optLong("id"),
                o.getLong("locid"),
                JsonUtil.getString(o, "branch_name"),
                JsonUtil.getString(o, "address"),
                JsonUtil.getString(o, "address2"),
                JsonUtil.getString(o, "city"),
                JsonUtil.getString(o, "province"),
                JsonUtil.getString(o, "postcode"),
                JsonUtil.optDouble(o, "lat"),
                JsonUtil.optDouble(o, "lng"),
                o.getBoolean("latlngmanual"),
                JsonUtil.getString(o, "contact1"),
                JsonUtil.getString(o, "contact2"),
                JsonUtil.getString(o, "url1"),
                JsonUtil.getString(o, "url2"),
                o.optDouble("distance_in_km"),
                JsonUtil.getString(o, "placeid"),
                JsonUtil.getString(o, "phone_number"),
                JsonUtil.getString(o, "website"),
                JsonUtil.getStringArray(openingHours)
        );
    }

    private final long mId;
    private final long mLocId;
    private final String mBranchName;
    private final String mAddress;
    private final String mAddress2;
    private final String mCity;
    private final String mProvince;
    private final String mPostCode;
    private final Double mLat;
    private final Double mLng;
    private final boolean mLatLngManual;
    private final String mContact1;
    private final String mContact2;
    private final String mUrl1;
    private final String mUrl2;
    /**
     * The only numeric field with a setter. It is NaN when fromJsonObject finds no distance.
     */
    private double mDistanceInKm;
    private String mPlaceid;
    private String mPhone_number;
    private String mWebsite;
    private String[] mOpening_hours;
    /**
     * Cache for getPosition. It is not parcelled.
     */
    private LatLng mLatLng;

    /**
     * opening_hours is copied, so later changes to the caller's array do not reach this store;
     * null stays null.
     */
    public Store(long id, long locId, String branchName, String address, String address2, String city, String province, String postCode, Double lat, Double lng, boolean latLngManual, String contact1, String contact2, String url1, String url2, double distanceInKm, String placeid, String phone_number, String website, String[] opening_hours) {
        mId = id;
        mLocId = locId;
        mBranchName = branchName;
        mAddress = address;
        mAddress2 = address2;
        mCity = city;
        mProvince = province;
        mPostCode = postCode;
        mLat = lat;
        mLng = lng;
        mLatLngManual = latLngManual;
        mContact1 = contact1;
        mContact2 = contact2;
        mUrl1 = url1;
        mUrl2 = url2;
        mDistanceInKm = distanceInKm;
        mPlaceid = placeid;
        mPhone_number = phone_number;
        mWebsite = website;

        mOpening_hours = null;
        if ( opening_hours != null ) mOpening_hours = opening_hours.clone();
    }

    @Override
    public String toString() {
        String str = "";

        str += "{\n";
        str += "\nid: " + mId;
        str += "\nlocid: " + mLocId;
        str += "\nbranch_name: " + mBranchName;
        str += "\ndistance_in_km: " + mDistanceInKm;
        str += "\n}";

        return str;
    }

    public long getId() {
        return mId;
    }

    public long getLocId() {
        return mLocId;
    }

    public String getBranchName() {
        return mBranchName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getAddress2() {
        return mAddress2;
    }

    public String getCity() {
        return mCity;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getPostCode() {
        return mPostCode;
    }

    public Double getLat() {
        return mLat;
    }

    public Double getLng() {
        return mLng;
    }

    public boolean isLatLngManual() {
        return mLatLngManual;
    }

    public String getContact1() {
        return mContact1;
    }

    public String getContact2() {
        return mContact2;
    }

    public String getUrl1() {
        return mUrl1;
    }

    public String getUrl2() {
        return mUrl2;
    }

    public double getDistanceInKm() {
        return mDistanceInKm;
    }

    public void setDistanceInKm(double distanceInKm) {
        mDistanceInKm = distanceInKm;
    }

    /**
     * Both coordinates must be non-null, because they are unboxed here and a null throws
     * NullPointerException. The provider name is always GPS, whatever the source of the values.
     */
    public Location getLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(mLat);
        location.setLongitude(mLng);
        return location;
    }

    /**
     * Gives the clustering library this item's position. The LatLng is built on the first call and
     * reused after that, with the same non-null requirement as getLocation. mLat and mLng are
     * final, so the cached value cannot go stale.
     */
    @Override
    public LatLng getPosition() {
        if(mLatLng == null) {
            mLatLng = new LatLng(mLat, mLng);
        }
        return mLatLng;
    }

    public String getPlaceid() {
        return mPlaceid;
    }

    public String getPhone_number() {
        return mPhone_number;
    }

    public void setPhone_number(String phone_number) {
        this.mPhone_number = phone_number;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        this.mWebsite = website;
    }

    /**
     * Returns a copy, so callers cannot alter the stored hours.
     */
    public String[] getOpening_hours() {
        return mOpening_hours != null ? mOpening_hours.clone() : null;
    }
}
