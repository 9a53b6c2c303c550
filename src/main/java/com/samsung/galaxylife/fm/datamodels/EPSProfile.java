/*
 * Holds a user's profile: identity and contact fields, address parts, a list of registered
 * devices, load and authorisation flags, and nested preference, authentication and social-login
 * models. It passes between Android components as a Parcelable and can also be written with Java
 * serialization, in which case the Bitmap is left out because it is transient. writeToParcel and
 * the Parcel constructor form one fixed layout: nested models first, booleans as single bytes, the
 * device list behind a presence byte, and every field at the same position on both sides. Besides
 * plain accessors it offers a lazily created preferences object, a display-name builder and a
 * birthday parser that falls back to the current date.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.samsung.galaxylife.fm.util.UtilsImages_Screens_Pixels;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * EPSProfile model.
 */
public class EPSProfile implements Parcelable, Serializable {
    public static final String NA_STRING = "N/A";
    public static final String KEY_PROFILE = "profile";

    /**
     * Reads the fields in the order writeToParcel wrote them. Nested models are read with their
     * own class loaders so readParcelable can locate their CREATOR, and a null written by
     * writeParcelable comes back as null. Moving or inserting a read without the matching write
     * shifts every later field, so booleans could be read from string data and the result would be
     * garbage.
     */
    protected EPSProfile(Parcel in) {
        preferences = in.readParcelable(PreferencesData.class.getClassLoader());
        epsAuthModel = in.readParcelable(EPSAuthModel.class.getClassLoader());
        anon_user = in.readByte() != 0;
        premium = in.readByte() != 0;
        uid = in.readString();
        gender = in.readString();
        birthday = in.readString();
        last_access_date = in.readString();
        joined_date = in.readString();
        email = in.readString();
        receive_email_newsletter = in.readString();
        name_prefix = in.readString();
        familyName = in.readString();
        givenName = in.readString();
        photo_url = in.readString();
        profilePath = in.readString();
        imageStr = in.readString();
        is_new = in.readByte() != 0;
        country_code = in.readString();
        address_type_text = in.readString();
        address_type_sequence = in.readString();
        address_location_type_text = in.readString();
        address_type_detail_text = in.readString();
        postal_code_text = in.readString();
        primary_phone_number = in.readString();
        fb_connect_uid = in.readString();
        // The byte before the list tells whether devices was null: 1 means a list follows and is
        // read into a fresh ArrayList, 0 means nothing follows and devices stays null. This keeps
        // null and empty lists distinct after a round trip.
        if (in.readByte() == 1) {
            devices = new ArrayList<ProfileDevice>();
            in.readList(devices, ProfileDevice.class.getClassLoader());
        } else {
            devices = null;
        }
        // The five status flags follow the device list, one byte each, in the same order as in
        // writeToParcel.
        success = in.readByte() != 0;
        result = in.readByte() != 0;
        authorisedUser = in.readByte() != 0;
        profile_loaded = in.readByte() != 0;
        load_error = in.readByte() != 0;
        error_message = in.readString();
        gcm_token = in.readString();
        profile_url = in.readString();
        // social_auth is read last, matching the final writeParcelable call.
        social_auth = in.readParcelable(SocialAuthModel.class.getClassLoader());
    }

    /**
     * Lets the Android framework recreate profiles from a parcel; newArray only allocates an empty
     * array of the requested size.
     */
    public static final Creator<EPSProfile> CREATOR = new Creator<EPSProfile>() {
        @Override
        public EPSProfile createFromParcel(Parcel in) {
            return new EPSProfile(in);
        }

        @Override
        public EPSProfile[] newArray(int size) {
            return new EPSProfile[size];
        }
    };

    /**
     * The serial version UID
     */
    private static final long serialVersionUID = 12L;
    /**
     * Set to false by the no-argument constructor and carried through the parcel as one byte, like
     * the other status flags below.
     */
    private boolean authorisedUser;
    private boolean profile_loaded;
    private boolean load_error;
    private String error_message;
    /**
     * Package-private rather than private, so classes in this package can read or set it directly
     * as well as through isResult and setResult.
     */
    boolean result;

    /**
     * Public field, so callers may assign it directly instead of through setGcm_token; both routes
     * change the same value, which is parcelled.
     */
    public String gcm_token;

    /**
     * Public field like gcm_token; direct assignment and setProfile_url change the same value.
     */
    public String profile_url;

    /**
     * May be null before first access or after a parcel round trip that carried null;
     * getPreferences creates an empty one on demand.
     */
    private PreferencesData preferences;

    private EPSAuthModel epsAuthModel;

    private String message;

    /**
     * Explicitly false by default; createAnonUser sets it to true, and otherwise only setAnonUser
     * changes it.
     */
    private boolean anon_user = false;

    private boolean premium;

    private String uid;

    private String gender;

    private String birthday;

    private String last_access_date;

    private String joined_date;

    private String email;

    private String receive_email_newsletter;

    private String name_prefix;

    private String familyName;

    private String givenName;

    private String photo_url;

    private String profilePath;

    private String imageStr;

    private boolean is_new;

    private String country_code;

    private String address_type_text;

    private String address_type_sequence;

    private String address_location_type_text;

    private String address_type_detail_text;

    private String postal_code_text;

    private String primary_phone_number;

    private String fb_connect_uid;

    /**
     * Null and empty are distinct states here, and the parcel encoding keeps that difference
     * through a presence byte.
     */
    private ArrayList<ProfileDevice> devices;

    /**
     * Transient, so Java serialization skips it and a deserialized profile has a null bitmap;
     * writeToParcel does not write it either. setImgStr turns a bitmap into imageStr, which both
     * paths do carry.
     */
    private transient Bitmap bitmap;

    private boolean success;

    private SocialAuthModel social_auth;

    /**
     * Leaves every other field at its Java default: strings, devices and nested models null, and
     * booleans false.
     */
    public EPSProfile() {
        this.authorisedUser = false;
        this.profile_loaded = false;
        this.load_error = false;
        this.error_message = null;
    }

    /**
     * Builds a profile marked as anonymous with no identity fields, tokens or preferences set.
     */
    public static EPSProfile createAnonUser() {
        EPSProfile epsProfile = new EPSProfile();
        epsProfile.setAnonUser(true);
        return epsProfile;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isAnonUser() {
        return anon_user;
    }

    public void setAnonUser(boolean anon_user) {
        this.anon_user = anon_user;
    }

    /**
     * Lazily creates an empty PreferencesData when none is set, so the NonNull annotation holds
     * and later calls return the same instance. After setPreferences(null), the next call creates
     * a fresh object rather than returning null.
     */
    @NonNull
    public PreferencesData getPreferences() {
        if (preferences == null) {
            preferences = new PreferencesData();
        }
        return preferences;
    }

    public void setPreferences(PreferencesData preferences) {
        this.preferences = preferences;
    }

    public EPSAuthModel getEpsAuthModel() {
        return epsAuthModel;
    }

    public void setEpsAuthModel(EPSAuthModel epsAuthModel) {
        this.epsAuthModel = epsAuthModel;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * @return The uid
     */
    public String getUid() {
        return uid;
    }

    /**
     * @param uid The uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return The gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * @param gender The gender
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @return The birthday
     */
    public String getBirthday() {
        return birthday;
    }

    /**
     * @param birthday The birthday
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getLast_access_date() {
        return last_access_date;
    }

    public void setLast_access_date(String last_access_date) {
        this.last_access_date = last_access_date;
    }

    public String getJoinedDate() {
        return joined_date;
    }

    public void setJoined_date(String joined_date) {
        this.joined_date = joined_date;
    }

    /**
     * @return The email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return The receive_email_newsletter
     */
    public String getReceive_email_newsletter() {
        return receive_email_newsletter;
    }

    /**
     * @param receive_email_newsletter The receive_email_newsletter
     */
    public void setReceive_email_newsletter(String receive_email_newsletter) {
        this.receive_email_newsletter = receive_email_newsletter;
    }

    /**
     * @return The name_prefix
     */
    public String getName_prefix() {
        return name_prefix;
    }

    /**
     * @param name_prefix The name_prefix
     */
    public void setName_prefix(String name_prefix) {
        this.name_prefix = name_prefix;
    }

    /**
     * @return The familyName
     */
    public String getFamilyName() {
        return familyName;
    }

    /**
     * @param familyName The family_name
     */
    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    /**
     * @return The givenName
     */
    public String getGivenName() {
        return givenName;
    }

    /**
     * @param givenName The given_name
     */
    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    /**
     * @return The photo_url
     */
    public String getPhoto_url() {
        return photo_url;
    }

    /**
     * @param photo_url The photo_url
     */
    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    /**
     * @return The profilePath
     */
    public String getProfilePath() {
        return profilePath;
    }

    /**
     * @param profilePath The profile_path
     */
    public void setProfilePath(String profilePath) {
        this.profilePath = profilePath;
    }


    /**
     * @return The imageStr
     */
    public String getImageStr() {
        return imageStr;
    }

    /**
     * @param imageStr The imageStr
     */
    public void setImageStr(String imageStr) {
        this.imageStr = imageStr;
    }


    /**
     * @return The bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Stores the bitmap only and leaves imageStr unchanged; call setImgStr when the image must
     * survive parcelling or serialization.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    /**
     * @return The is_new
     */
    public boolean isIs_new() {
        return is_new;
    }

    /**
     * @param is_new The is_new
     */
    public void setIs_new(boolean is_new) {
        this.is_new = is_new;
    }


    /**
     * @return The country_code
     */
    public String getCountryCode() {
        return country_code;
    }

    /**
     * @param country_code The country_code
     */
    public void setCountryCode(String country_code) {
        this.country_code = country_code;
    }


    /**
     * @return The address_type_text
     */
    public String getAddress_type_text() {
        return address_type_text;
    }


    /**
     * @param address_type_text The address_type_text
     */
    public void setAddress_type_text(String address_type_text) {
        this.address_type_text = address_type_text;
    }


    /**
     * @return The address_type_sequence
     */
    public String getAddress_type_sequence() {
        return address_type_sequence;
    }


    /**
     * @param address_type_sequence The address_type_sequence
     */
    public void setAddress_type_sequence(String address_type_sequence) {
        this.address_type_sequence = address_type_sequence;
    }


    /**
     * @return The address_location_type_text
     */
    public String getAddress_location_type_text() {
        return address_location_type_text;
    }


    /**
     * @param address_location_type_text The address_location_type_text
     */
    public void setAddress_location_type_text(String address_location_type_text) {
        this.address_location_type_text = address_location_type_text;
    }

    /**
     * @return The address_type_detail_text
     */
    public String getAddressTypeDetailText() {
        return address_type_detail_text;
    }


    /**
     * @param address_type_detail_text The address_type_detail_text
     */
    public void setAddressTypeDetailText(String address_type_detail_text) {
        this.address_type_detail_text = address_type_detail_text;
    }


    /**
     * @return The postal_code_text
     */
    public String getPostal_code_text() {
        return postal_code_text;
    }


    /**
     * @param postal_code_text The postal_code_text
     */
    public void setPostal_code_text(String postal_code_text) {
        this.postal_code_text = postal_code_text;
    }


    /**
     * @return The primary_phone_number
     */
    public String getPrimaryPhoneNumber() {
        return primary_phone_number;
    }


    /**
     * @param primary_phone_number The primary_phone_number
     */
    public void setPrimaryPhoneNumber(String primary_phone_number) {
        this.primary_phone_number = primary_phone_number;
    }


    /**
     * @return The fb_connect_uid
     */
    public String getFb_connect_uid() {
        return fb_connect_uid;
    }


    /**
     * @param fb_connect_uid The fb_connect_uid
     */
    public void setFb_connect_uid(String fb_connect_uid) {
        this.fb_connect_uid = fb_connect_uid;
    }

    /**
     * @return The devices
     */
    public ArrayList<ProfileDevice> getDevices() {
        // Returns the stored list itself, not a copy, so changes made by the caller show in this
        // profile; the result is null when no list was set.
        return devices;
    }


    /**
     * @param devices The devices
     */
    public void setDevices(ArrayList<ProfileDevice> devices) {
        this.devices = devices;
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
     * @return The result
     */
    public boolean isResult() {
        return result;
    }

    /**
     * @param result The result
     */
    public void setResult(boolean result) {
        this.result = result;
    }


    /**
     * @return The authorisedUser
     */
    public boolean isAuthorisedUser() {
        return authorisedUser;
    }

    /**
     * @param authorisedUser The authorisedUser
     */
    public void setAuthorisedUser(boolean authorisedUser) {
        this.authorisedUser = authorisedUser;
    }


    /**
     * @return The profile_loaded
     */
    public boolean isProfile_loaded() {
        return profile_loaded;
    }

    /**
     * @param profile_loaded The profile_loaded
     */
    public void setProfile_loaded(boolean profile_loaded) {
        this.profile_loaded = profile_loaded;
    }


    /**
     * @return The load_error
     */
    public boolean isLoad_error() {
        return load_error;
    }

    /**
     * @param load_error The load_error
     */
    public void setLoad_error(boolean load_error) {
        this.load_error = load_error;
    }


    /**
     * @return The error_message
     */
    public String getError_message() {
        return error_message;
    }

    /**
     * @param error_message The error_message
     */
    public void setError_message(String error_message) {
        this.error_message = error_message;
    }



    public String getGcm_token() {
        return gcm_token;
    }

    public void setGcm_token(String gcm_token) {
        this.gcm_token = gcm_token;
    }


    public String getProfile_url() {
        return profile_url;
    }

    public void setProfile_url(String profile_url) {
        this.profile_url = profile_url;
    }

    public SocialAuthModel getSocial_auth() {
        return social_auth;
    }

    public void setSocial_auth(SocialAuthModel socialModel) {
        this.social_auth = socialModel;
    }

    //UTIL METHODS

    /**
     * Converts the given bitmap into imageStr.
     *
     * @param bitmap required to convert to String
     */
    public void setImgStr(Bitmap bitmap) {
        // Overwrites imageStr with the string that UtilsImages_Screens_Pixels.getImageStr produces
        // for the bitmap; the bitmap field itself is left unchanged.
        this.imageStr = UtilsImages_Screens_Pixels.getImageStr(bitmap);
    }




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nested models go first. writeParcelable also records the class name, which lets
        // readParcelable pick the right CREATOR, and writes a marker when the value is null.
        dest.writeParcelable(preferences, flags);
        dest.writeParcelable(epsAuthModel, flags);
        dest.writeByte((byte) (anon_user ? 1 : 0));
        dest.writeByte((byte) (premium ? 1 : 0));
        dest.writeString(uid);
        dest.writeString(gender);
        dest.writeString(birthday);
        dest.writeString(last_access_date);
        dest.writeString(joined_date);
        dest.writeString(email);
        dest.writeString(receive_email_newsletter);
        dest.writeString(name_prefix);
        dest.writeString(familyName);
        dest.writeString(givenName);
        dest.writeString(photo_url);
        dest.writeString(profilePath);
        dest.writeString(imageStr);
        dest.writeByte((byte) (is_new ? 1 : 0));
        dest.writeString(country_code);
        dest.writeString(address_type_text);
        dest.writeString(address_type_sequence);
        dest.writeString(address_location_type_text);
        dest.writeString(address_type_detail_text);
        dest.writeString(postal_code_text);
        dest.writeString(primary_phone_number);
        dest.writeString(fb_connect_uid);
        // A 0 byte marks a null list with nothing after it; a 1 byte is followed by the list
        // contents, mirroring the branch in the Parcel constructor.
        if (devices == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(devices);
        }
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeByte((byte) (result ? 1 : 0));
        dest.writeByte((byte) (authorisedUser ? 1 : 0));
        dest.writeByte((byte) (profile_loaded ? 1 : 0));
        dest.writeByte((byte) (load_error ? 1 : 0));
        dest.writeString(error_message);
        dest.writeString(gcm_token);
        dest.writeString(profile_url);
        dest.writeParcelable(social_auth, flags);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // When present, the auth model's dump comes first, so the result can be two
        // brace-delimited blocks back to back. Preferences, devices and social_auth do not appear
        // in the text.
        if (epsAuthModel != null) {
            sb.append(epsAuthModel.toString());
        }
        sb.append("{" +
                "\nmessage: " + message +
                "\nanon_user: " + anon_user +
                "\npremium: " + premium +
                "\nuid: " + uid +
                "\ngender: " + gender +
                "\nbirthday: " + birthday +
                "\nlast_access_date: " + last_access_date +
                "\njoined_date: " + joined_date +
                "\nemail: " + email +
                "\nreceive_email_newsletter: " + receive_email_newsletter +
                "\nname_prefix: " + name_prefix +
                "\nfamilyName: " + familyName +
                "\ngivenName: " + givenName +
                "\nphoto_url: " + photo_url +
                "\nprofilePath: " + profilePath +
                "\nimageStr: " + imageStr +
                "\nis_new: " + is_new +
                "\ncountry_code: " + country_code +
                "\naddress_type_text: " + address_type_text +
                "\naddress_type_sequence: " + address_type_sequence +
                "\naddress_location_type_text: " + address_location_type_text +
                "\naddress_type_detail_text: " + address_type_detail_text +
                "\npostal_code_text: " + postal_code_text +
                "\nprimary_phone_number: " + primary_phone_number +
                "\nfb_connect_uid: " + fb_connect_uid +
                "\nsuccess: " + success +
                "\nresult: " + result +
                "\nauthorisedUser: " + authorisedUser +
                "\nprofile_loaded: " + profile_loaded +
                "\nload_error: " + load_error +
                "\nerror_message: " + error_message +
                "\ngcm_token: " + gcm_token +
                "\nprofile_url: " + profile_url +
                "\n}");
        return sb.toString();
    }

    /**
     * Joins given and family names with one space when both are non-null and non-empty; otherwise
     * it returns whichever one is non-empty, or an empty string when neither is. For example, a
     * given name of Ana with an empty family name fails the first test and returns Ana, and two
     * null names return an empty string.
     */
    public String getFullName() {
        if (givenName != null && familyName != null && givenName.length() > 0 && familyName.length() > 0) {
            return givenName + " " + familyName;
        }
        if (givenName != null && givenName.length() > 0) {
            return givenName;
        }
        if (familyName != null && familyName.length() > 0) {
            return familyName;
        }
        return "";
    }

    /**
     * Parses birthday with the caller's format; when birthday is null or on a ParseException the
     * current date and time is returned instead.
     */
    public Date getBirthday(SimpleDateFormat sdf) {
        Date date;
        try {
            // The null check comes first so parse is never called on a null birthday. A text that
            // fails to parse falls into the catch, so callers get the current time and cannot tell
            // it apart from a real date.
            date = birthday != null ? sdf.parse(birthday) : new Date();
        } catch (ParseException e) {
            date = new Date();
        }
        return date;
    }


}
