/*
 * Represents a code and name pair that can be built directly, from a JSON object, or from a
 * Parcel. The nested RegionFactory extends ModelFactory.Base so shared loading code can turn JSON
 * into Region objects through the single FACTORY instance. writeToParcel writes code then name,
 * and the Parcel constructor reads them back in that order.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.galaxylife.models.ModelFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Region implements Parcelable {
    public static final RegionFactory FACTORY = new RegionFactory();
    public static Region createRegion(String code, String name) {
        return new Region(code, name);
    }

    private String mCode;
    private String mName;

    public Region(String code, String name) {
        mCode = code;
        mName = name;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCode);
        dest.writeString(mName);
    }

    Region(Parcel in) {
        // Java evaluates arguments left to right, so the first readString becomes code and the
        // second becomes name, matching writeToParcel.
        this(in.readString(), in.readString());
    }

    public static final Parcelable.Creator<Region> CREATOR =
            new Parcelable.Creator<Region>() {
                @Override
                public Region createFromParcel(Parcel source) {
                    return new Region(source);
                }
                @Override
                public Region[] newArray(int size) {
                    return new Region[size];
                }
            };

    public static class RegionFactory extends ModelFactory.Base<Region> {
        public static final Parcelable.Creator<RegionFactory> CREATOR =
                new Parcelable.Creator<RegionFactory>() {
                    @Override
                    public RegionFactory createFromParcel(Parcel source) {
                        // Ignores the parcel contents and returns the shared FACTORY, so
                        // unparcelling never creates a second factory object.
                        return FACTORY;
                    }
                    @Override
                    public RegionFactory[] newArray(int size) {
                        return new RegionFactory[size];
                    }
                };

        @Override
        public Region fromJsonObject(JSONObject jsonObject) throws JSONException {
            // optString yields a default instead of throwing on a missing key, so JSON without
            // code or name still produces a Region; these calls never raise the declared
            // JSONException.
            return new Region(
                    jsonObject.optString("code"),
                    jsonObject.optString("name"));
        }
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return "{\n" +
               "code: " + mCode + ",\n" +
               "name: " + mName + "\n" +
               '}';
    }
}
