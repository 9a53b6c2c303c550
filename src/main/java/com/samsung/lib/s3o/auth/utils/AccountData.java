/*
 * Mutable carrier of a sign-in's fields that parcels them one by one in a fixed order.
 */
package com.samsung.lib.s3o.auth.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The sign-in data one auth flow step hands to the next, up to adding the account.
 */
public class AccountData implements Parcelable {

    /** The account name (email, or the provider's account name) */
    public String name;
    /** The password, or the provider's access token */
    public String secret;
    /** The Chinchilla auth token, once signed in */
    public String authToken;
    /** The social provider, or null for an email sign-in */
    public String provider;
    /** flag indicating an anonymous account */
    public boolean anonymous;

    public AccountData() {
    }

    protected AccountData(Parcel in) {
        // Read order must match writeToParcel.
        name = in.readString();
        secret = in.readString();
        authToken = in.readString();
        provider = in.readString();
        // The boolean travels as one byte: 1 for true, 0 for false.
        anonymous = in.readByte() != 0;
    }

    /**
     * Used by the Parcelable machinery to rebuild instances and arrays of them.
     */
    public static final Creator<AccountData> CREATOR = new Creator<AccountData>() {
        @Override
        public AccountData createFromParcel(Parcel source) {
            return new AccountData(source);
        }

        @Override
        public AccountData[] newArray(int size) {
            return new AccountData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors inside, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is name, secret, authToken, provider, anonymous; the Parcel constructor
        // reads them back in that order.
        dest.writeString(name);
        dest.writeString(secret);
        dest.writeString(authToken);
        dest.writeString(provider);
        dest.writeByte((byte) (anonymous ? 1 : 0));
    }
}
