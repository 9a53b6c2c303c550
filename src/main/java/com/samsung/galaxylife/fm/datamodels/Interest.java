/*
 * Represents one interest topic with a numeric id, a name, a flag for whether the user is
 * interested and an icon path, all fixed once built. Instances come from JSON through the shared
 * InterestFactory, or from a parcel through CREATOR. Identity for equals and hashCode is the id
 * alone, so two interests with the same id but different names or flags compare equal.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.galaxylife.models.ModelFactory;
import com.samsung.galaxylife.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Interest implements Parcelable {

    /**
     * Single shared factory; InterestFactory.CREATOR hands back this same instance instead of
     * building a new one.
     */
    public final static InterestFactory FACTORY = new InterestFactory();

    private long mId;

    private String mName;

    private boolean mInterested;

    private String mIconPath;

    public Interest(long id, String name, boolean interested, String iconPath) {
        mId = id;
        mName = name;
        mInterested = interested;
        mIconPath = iconPath;
    }

    /**
     * Java evaluates arguments left to right, so the reads run in the order id, name, flag, icon
     * path, matching writeToParcel. The flag was written as an int, and any value other than 1
     * reads as false.
     */
    Interest(Parcel in) {
        this(in.readLong(),
                in.readString(),
                in.readInt() == 1, in.readString());
    }

    public boolean isInterested() {
        return mInterested;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getIconPath() {
        return mIconPath;
    }

    @Deprecated
    public String getTag() {
        return getName();
    }

    @Deprecated
    public String getText() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        Interest otherInterest = (Interest) o;
        return otherInterest != null && otherInterest.getId() == mId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits in the same way as Long.hashCode, so equal ids give
        // equal hashes. For example, id 4294967301 (2^32 plus 5) gives 5 xor 1 in the low bits,
        // which is 4.
        return (int) (mId ^ (mId >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeInt(mInterested ? 1 : 0);
        dest.writeString(mIconPath);
    }

    @Override
    public String toString() {
        String s = "{" +
                "\nid: " + mId +
                "\nname: " + mName +
                "\ninterested: " + mInterested +
                "\nicon_path: " + mIconPath +
                "\n}";
        return "" + s;
    }

    public static final Creator<Interest> CREATOR = new Creator<Interest>() {
        @Override
        public Interest createFromParcel(Parcel source) {
            return new Interest(source);
        }

        @Override
        public Interest[] newArray(int size) {
            return new Interest[size];
        }
    };

    public static class InterestFactory extends ModelFactory.Base<Interest> {

        @Override
        public Interest fromJsonObject(JSONObject jsonObject) throws JSONException {
            // getLong and getBoolean throw JSONException when id or interested is missing or
            // cannot be converted, so such an object yields no Interest. Name and icon_path are
            // read through JsonUtil.getString.
            return new Interest(
                    jsonObject.getLong("id"),
                    JsonUtil.getString(jsonObject, "name"),
                    jsonObject.getBoolean("interested"),
                    JsonUtil.getString(jsonObject, "icon_path"));
        }

        public static final Creator<InterestFactory> CREATOR = new Creator<InterestFactory>() {
            @Override
            public InterestFactory createFromParcel(Parcel source) {
                // Reads nothing from the parcel and returns the shared FACTORY.
                return FACTORY;
            }

            @Override
            public InterestFactory[] newArray(int size) {
                return new InterestFactory[size];
            }
        };
    }
}
