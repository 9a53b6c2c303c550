/*
 * Holds the outcome of an authentication call: a success flag, a message, whether the user is new
 * or premium, and several token strings, each with a getter and a setter. An instance can pass
 * between Android components as a Parcelable, through CREATOR and the Parcel constructor, or be
 * written with Java serialization under a fixed serial version UID. The Parcel constructor and
 * writeToParcel must keep the same field order and encoding, because a parcel carries no field
 * names, only values in sequence.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class EPSAuthModel implements Parcelable, Serializable {

    /**
     * Rebuilds an instance by reading fields in exactly the order writeToParcel wrote them.
     * Booleans arrive as single bytes where any nonzero value counts as true, so a byte of 1 gives
     * true and 0 gives false. Adding a field means adding it at the same position in both methods,
     * or every later value is read into the wrong field.
     */
    protected EPSAuthModel(Parcel in) {
        success = in.readByte() != 0;
        message = in.readString();
        newUser = in.readByte() != 0;
        sessionToken = in.readString();
        epsToken = in.readString();
        anonToken = in.readString();
        premium = in.readByte() != 0;
        samsungAccessToken = in.readString();
    }

    /**
     * Lets the Android framework recreate instances from a parcel; newArray only allocates an
     * empty array of the requested size for the framework to fill.
     */
    public static final Creator<EPSAuthModel> CREATOR = new Creator<EPSAuthModel>() {
        @Override
        public EPSAuthModel createFromParcel(Parcel in) {
            return new EPSAuthModel(in);
        }

        @Override
        public EPSAuthModel[] newArray(int size) {
            return new EPSAuthModel[size];
        }
    };

    /**
     * The serial version UID
     */
    private static final long serialVersionUID = 11L;

    private boolean success;
    private String message;
    private boolean newUser;
    private String sessionToken;
    private String epsToken;
    private String anonToken;
    private boolean premium;
    private String samsungAccessToken;

    /**
     * Sets only the success flag; every other field keeps its Java default, so the strings stay
     * null and newUser and premium stay false until their setters are called.
     */
    public EPSAuthModel(boolean success) {
        this.success = success;
    }

    /**
     * @return The serialVersionUID
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * @return The success
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @param success The success
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return The newUser
     */
    public boolean isNewUser() {
        return newUser;
    }

    /**
     * @param newUser The new_user
     */
    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    /**
     * @return The sessionToken
     */
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * @param sessionToken The session_token
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * @return The epsToken
     */
    public String getEpsToken() {
        return epsToken;
    }

    /**
     * @param epsToken The eps_token
     */
    public void setEpsToken(String epsToken) {
        this.epsToken = epsToken;
    }

    /**
     * @return The anonToken
     */
    public String getAnonToken() {
        return anonToken;
    }

    /**
     * @param anonToken The anon_token
     */
    public void setAnonToken(String anonToken) {
        this.anonToken = anonToken;
    }

    /**
     * @return The premium
     */
    public boolean isPremium() {
        return premium;
    }

    /**
     * @param premium The premium
     */
    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * @return The samsungAccessToken
     */
    public String getSamsungAccessToken() {
        return samsungAccessToken;
    }

    /**
     * @param samsungAccessToken The samsung_access_token
     */
    public void setSamsungAccessToken(String samsungAccessToken) {
        this.samsungAccessToken = samsungAccessToken;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump with one labelled line per field, including each token string
        // in full; a null string appears as the text null.
        return "{" +
                "\nsuccess: " + success +
                "\nmessage: " + message +
                "\nnew_user: " + newUser +
                "\nsession_token: " + sessionToken +
                "\neps_token: " + epsToken +
                "\nanon_token: " + anonToken +
                "\npremium: " + premium +
                "\nsamsung_access_token: " + samsungAccessToken +
                "\n}";
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 for true and 0 for false, which the Parcel constructor
        // turns back into a boolean.
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(message);
        dest.writeByte((byte) (newUser ? 1 : 0));
        dest.writeString(sessionToken);
        dest.writeString(epsToken);
        dest.writeString(anonToken);
        dest.writeByte((byte) (premium ? 1 : 0));
        dest.writeString(samsungAccessToken);
    }
}
