/*
 * Pairs an item identifier with an optional viewed time, and can be passed as a Parcelable or
 * written with Java serialization. The nullable time is parcelled as a presence byte, followed by
 * the long only when a time is present, and the Parcel constructor reads it back the same way.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ItemBasicData implements Serializable, Parcelable {

    protected ItemBasicData(Parcel in) {
        id = in.readString();
        // A 0 byte means no time was written, so viewedTime stays null and no long is read;
        // otherwise the next long is boxed into viewedTime.
        viewedTime = in.readByte() == 0 ? null : in.readLong();
    }

    public static final Creator<ItemBasicData> CREATOR = new Creator<ItemBasicData>() {
        @Override
        public ItemBasicData createFromParcel(Parcel in) {
            return new ItemBasicData(in);
        }

        @Override
        public ItemBasicData[] newArray(int size) {
            return new ItemBasicData[size];
        }
    };

    /*
      The serial version UID
     */
    private static final long serialVersionUID = 30;

    private String id;

    /**
     * Viewed time, may be null
     */
    private Long viewedTime;


    public ItemBasicData() {

    }

    /**
     * @return The identifier
     */
    public String getId() {
        return id;
    }

    /**
     * @param id The identifier
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Returns null when no time has been set.
     */
    public Long getViewedTime() {
        return viewedTime;
    }

    public void setViewedTime(Long viewedTime) {
        this.viewedTime = viewedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // The null check must come before writeLong, which unboxes viewedTime.
        if (viewedTime == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(viewedTime);
        }
    }
}
