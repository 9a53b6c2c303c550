/*
 * Holds a user's account profile and converts it between a JSON object, an Android Parcel and
 * in-memory fields. fromJSONObject builds a profile from snake_case keys, while toJsonObject
 * writes back only a subset: names, birth date, phone, gender and a nested address. Postal fields
 * and the phone number share one android.location.Address inside an AddressWrapper. That wrapper
 * exposes them through the Address interface and is parcelled as a single item. The birth date is
 * stored in a UTC GregorianCalendar and handed out only as copies.
 */
package com.samsung.galaxylife.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.samsung.lib.s3o.internal.utils.JsonUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class S3OProfile implements Parcelable{

    /**
     * Gender codes. setGender accepts only the range GENDER_UNKNOWN to GENDER_MALE, so a new code
     * must fall inside that range or the check must be widened.
     */
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_MALE = 2;

    public static final Creator<S3OProfile> CREATOR = new Creator<S3OProfile>() {
        @Override
        public S3OProfile createFromParcel(Parcel in) {
            return new S3OProfile(in);
        }

        @Override
        public S3OProfile[] newArray(int size) {
            return new S3OProfile[size];
        }
    };

    /**
     * Set only by the constructor. In JSON it comes from "username", and toJsonObject does not
     * write it back.
     */
    private final String mAccountName;
    @Deprecated
    private Long mId;
    private String mPublicId;
    private String mFirstName = "";
    private String mLastName = "";
    private String mEmail = "";
    private String mProfileImageUrl;
    private int mGender = GENDER_UNKNOWN;
    /**
     * Kept in UTC. Null means no birth date; the setters create it on demand at the epoch through
     * getOrCreateDateOfBirth.
     */
    private GregorianCalendar mDateOfBirth;
    /**
     * Every constructor path assigns a wrapper, which is what lets getAddress be marked NonNull.
     */
    private AddressWrapper mAddressWrapper;

    public S3OProfile(String accountName){
        this.mAccountName = accountName;
        // Starts with an empty platform Address in the default locale, so the address and phone
        // setters work before any data is loaded.
        mAddressWrapper = new AddressWrapper(new android.location.Address(Locale.getDefault()));
    }

    /**
     * Returns null for a null object. "username" is required, because getString throws
     * JSONException when it is missing. A missing "id" comes from optLong as 0, and the parcel
     * path later turns 0 into null.
     */
    public static S3OProfile fromJSONObject(JSONObject object) throws JSONException {
        S3OProfile profile = null;
        if (object != null){
            profile = new S3OProfile(object.getString("username"));
            profile.setPublicId(JsonUtil.optString(object, "public_id"));
            profile.setId(object.optLong("id"));
            profile.setFirstName(JsonUtil.optString(object, "first_name", ""));
            profile.setLastName(JsonUtil.optString(object, "last_name", ""));
            profile.setEmail(JsonUtil.optString(object, "email", ""));
            profile.setProfileImageUrl(JsonUtil.optString(object, "profile_image"));
            profile.setDateOfBirth(JsonUtil.optCalendar(object, "date_of_birth"));
            // The phone goes into the same platform Address that the address block below fills.
            // That block touches only postal fields, so the phone survives it.
            profile.setPhone(JsonUtil.optString(object, "phone_number"));

            final String gender = JsonUtil.optString(object, "gender", "");
            // Matching is exact and case-sensitive. "Male", an empty string and any other value
            // all map to GENDER_UNKNOWN.
            switch (gender){
                case "male": {
                    profile.setGender(GENDER_MALE);
                    break;
                }
                case "female": {
                    profile.setGender(GENDER_FEMALE);
                    break;
                }
                default: {
                    profile.setGender(GENDER_UNKNOWN);
                }
            }

            final JSONObject address = object.optJSONObject("address");
            // Without an "address" object, the default empty address from the constructor stays in
            // place.
            if(address != null) {
                final Address addressObj = profile.getAddress();
                addressObj.setAddressLine1(JsonUtil.optString(address, "address_line_1"));
                addressObj.setAddressLine2(JsonUtil.optString(address, "address_line_2"));
                addressObj.setCity(JsonUtil.optString(address, "city"));
                addressObj.setProvince(JsonUtil.optString(address, "province"));
                addressObj.setPostalCode(JsonUtil.optString(address, "postal_code"));
                addressObj.setCountryCode(JsonUtil.optString(address, "country"));
            }
        }
        return profile;
    }

    /**
     * Writes only the fields listed here. Account name, id, public id, email and profile image are
     * left out. An unknown gender reaches putNullable as null.
     */
    public JSONObject toJsonObject() {
        final String gender;
        switch (getGender()){
            case S3OProfile.GENDER_FEMALE: {
                gender = "female";
                break;
            }
            case S3OProfile.GENDER_MALE: {
                gender = "male";
                break;
            }
            default: {
                gender = null;
            }
        }

        final Address addressObj = getAddress();
        final JSONObject address = new JSONObject();
        JsonUtil.putNullable(address, "address_line_1", addressObj.getAddressLine1());
        JsonUtil.putNullable(address, "address_line_2", addressObj.getAddressLine2());
        JsonUtil.putNullable(address, "city", addressObj.getCity());
        JsonUtil.putNullable(address, "province", addressObj.getProvince());
        JsonUtil.putNullable(address, "postal_code", addressObj.getPostalCode());
        JsonUtil.putNullable(address, "country", addressObj.getCountryCode());

        final JSONObject object = new JSONObject();
        JsonUtil.putNullable(object, "first_name", getFirstName());
        JsonUtil.putNullable(object, "last_name", getLastName());
        JsonUtil.putCalendar(object, "date_of_birth", getDateOfBirth());
        JsonUtil.putNullable(object, "phone_number", getPhone());
        JsonUtil.putNullable(object, "gender", gender);
        if (!TextUtils.isEmpty(addressObj.getAddressLine1()) || !TextUtils.isEmpty(addressObj.getAddressLine2())
                || !TextUtils.isEmpty(addressObj.getCity()) || !TextUtils.isEmpty(addressObj.getProvince())
                || !TextUtils.isEmpty(addressObj.getPostalCode())) {
            JsonUtil.putNullable(object, "address", address);
        }
        return object;
    }

    public String getAccountName() {
        return mAccountName;
    }

    @Deprecated
    public Long getId() {
        return mId;
    }

    @Deprecated
    public void setId(Long id) {
        this.mId = id;
    }

    public String getPublicId() {
        return mPublicId;
    }

    public void setPublicId(String publicId) {
        this.mPublicId = publicId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.mProfileImageUrl = profileImageUrl;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        // This check also guards the parcel constructor, which passes the raw int it reads. A
        // value such as 3 throws IllegalArgumentException there.
        if(gender < GENDER_UNKNOWN || gender > GENDER_MALE){
            throw new IllegalArgumentException("invalid gender value");
        }
        this.mGender = gender;
    }

    public Calendar getDateOfBirth() {
        // Returns a new UTC calendar at the same instant, so changing the result leaves the stored
        // date untouched.
        return mDateOfBirth != null ? createCalendar(mDateOfBirth.getTimeInMillis()) : null;
    }

    /**
     * Copies only year, month and day, read in the argument's own time zone, onto the stored UTC
     * calendar, and keeps the stored time of day. Example: a calendar in UTC-5 at 1990-03-15 22:00
     * yields 1990, MARCH, 15. A newly created date therefore becomes 1990-03-15 00:00 UTC rather
     * than the 16th.
     */
    public void setDateOfBirth(Calendar dateOfBirth) {
        if (dateOfBirth == null) {
            this.mDateOfBirth = null;
        } else {
            GregorianCalendar myCalendar = getOrCreateDateOfBirth();
            for (int field : new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH}) {
                myCalendar.set(field, dateOfBirth.get(field));
            }
        }
    }

    /**
     * Replaces the whole instant, including the time of day. The parcel constructor relies on this
     * to restore the exact stored value.
     */
    public void setDateOfBirth(long milliseconds) {
        GregorianCalendar myCalendar = getOrCreateDateOfBirth();
        myCalendar.setTimeInMillis(milliseconds);
    }

    /**
     * Month is zero-based as in Calendar, so 0 is January. Hour, minute and second keep whatever
     * the stored calendar already holds.
     */
    public void setDateOfBirth(int year, int month, int dayOfMonth) {
        GregorianCalendar myCalendar = getOrCreateDateOfBirth();
        myCalendar.set(year, month, dayOfMonth);
    }

    @NonNull
    public Address getAddress() {
        return mAddressWrapper;
    }

    /**
     * The phone lives in the wrapped platform Address, so it is parcelled with the address rather
     * than as its own field.
     */
    public String getPhone() {
        return mAddressWrapper.address.getPhone();
    }

    public void setPhone(String phone) {
        mAddressWrapper.address.setPhone(phone);
    }

    /**
     * Creates the calendar at millisecond 0 in UTC, which is 1970-01-01 00:00. The field-wise
     * setters therefore start from midnight UTC.
     */
    private GregorianCalendar getOrCreateDateOfBirth() {
        if (mDateOfBirth == null) {
            mDateOfBirth = createCalendar(0L);
        }
        return mDateOfBirth;
    }

    private GregorianCalendar createCalendar(long milliseconds) {
        // A fixed UTC zone keeps the stored instant and its fields independent of the device's
        // default time zone.
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(milliseconds);
        return date;
    }

    /**
     * Postal view of the profile. AddressWrapper is the implementation shown, and it maps these
     * calls onto the platform Address.
     */
    public interface Address {
        String getAddressLine1();
        void setAddressLine1(String addressLine1);
        String getAddressLine2();
        void setAddressLine2(String addressLine2);
        String getCity();
        void setCity(String city);
        String getProvince();
        void setProvince(String province);
        String getPostalCode();
        void setPostalCode(String postalCode);
        String getCountryCode();
        void setCountryCode(String countryCode);
    }

    /**
     * Must read fields in the exact order writeToParcel writes them. Id 0 maps back to null, and a
     * date of Long.MIN_VALUE means none.
     */
    S3OProfile(Parcel in) {
        // Runs the public constructor first, which builds a default address. The last statement
        // replaces it with the parcelled one.
        this(in.readString());
        long id = in.readLong();
        setId(id == 0 ? null : id);
        setPublicId(in.readString());
        setFirstName(in.readString());
        setLastName(in.readString());
        setEmail(in.readString());
        setProfileImageUrl(in.readString());
        setGender(in.readInt());
        long dateOfBirth = in.readLong();
        // Birth dates before 1970 have negative millis, so only Long.MIN_VALUE means "no date".
        if (dateOfBirth != Long.MIN_VALUE) {
            setDateOfBirth(dateOfBirth);
        }
        mAddressWrapper = new AddressWrapper(in.<android.location.Address>readParcelable(
                android.location.Address.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccountName);
        dest.writeLong(mId == null ? 0 : mId);
        dest.writeString(mPublicId);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mEmail);
        dest.writeString(mProfileImageUrl);
        dest.writeInt(mGender);
        // Long.MIN_VALUE marks "no date" and must match the check in the parcel constructor.
        dest.writeLong(mDateOfBirth == null ? Long.MIN_VALUE : mDateOfBirth.getTimeInMillis());
        // The phone number travels inside this Address, so it has no separate write.
        dest.writeParcelable(mAddressWrapper.address, flags);
    }

    static class AddressWrapper implements Address{

        /**
         * Shared with getPhone and setPhone, and written to the parcel as is.
         */
        public final android.location.Address address;

        public AddressWrapper(android.location.Address address){
            this.address = address;
        }

        @Override
        public String getAddressLine1() {
            return address.getAddressLine(0);
        }

        @Override
        public void setAddressLine1(String addressLine1) {
            address.setAddressLine(0, addressLine1);
        }

        @Override
        public String getAddressLine2() {
            return address.getAddressLine(1);
        }

        @Override
        public void setAddressLine2(String addressLine2) {
            address.setAddressLine(1, addressLine2);
        }

        @Override
        public String getCity() {
            return address.getLocality();
        }

        @Override
        public void setCity(String city) {
            address.setLocality(city);
        }

        @Override
        public String getProvince() {
            return address.getAdminArea();
        }

        @Override
        public void setProvince(String province) {
            address.setAdminArea(province);
        }

        @Override
        public String getPostalCode() {
            return address.getPostalCode();
        }

        @Override
        public void setPostalCode(String postalCode) {
            address.setPostalCode(postalCode);
        }

        @Override
        public String getCountryCode() {
            return address.getCountryCode();
        }

        @Override
        public void setCountryCode(String countryCode) {
            address.setCountryCode(countryCode);
        }
    }
}
