// Stand-in for the Appboy SDK's user: keeps the attributes set on it in memory.
package com.appboy;

import com.appboy.enums.Gender;
import com.appboy.enums.Month;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppboyUser {

    private final String mUserId;
    // Standard attributes under their names ("first_name", "email", ...), custom ones as given.
    private final Map<String, Object> mAttributes = new HashMap<>();
    private final Map<String, Object> mCustomAttributes = new HashMap<>();

    AppboyUser(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public synchronized Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    public synchronized Object getCustomUserAttribute(String key) {
        return mCustomAttributes.get(key);
    }

    /**
     * Returns nothing, where the Appboy SDK's setters return whether the value was set.
     */
    public synchronized void setFirstName(String firstName) {
        mAttributes.put("first_name", firstName);
    }

    public synchronized void setLastName(String lastName) {
        mAttributes.put("last_name", lastName);
    }

    public synchronized void setEmail(String email) {
        mAttributes.put("email", email);
    }

    public synchronized void setAvatarImageUrl(String avatarImageUrl) {
        mAttributes.put("avatar_image_url", avatarImageUrl);
    }

    public synchronized void setPhoneNumber(String phoneNumber) {
        mAttributes.put("phone_number", phoneNumber);
    }

    public synchronized void setDateOfBirth(int year, Month month, int day) {
        mAttributes.put("dob", String.format("%04d-%02d-%02d", year, month.ordinal() + 1, day));
    }

    public synchronized void setGender(Gender gender) {
        mAttributes.put("gender", gender);
    }

    /**
     * Keys are stored as given, without the SDK's checks on key validity.
     */
    public synchronized void setCustomUserAttribute(String key, String value) {
        mCustomAttributes.put(key, value);
    }

    public synchronized void setCustomUserAttribute(String key, int value) {
        mCustomAttributes.put(key, value);
    }

    public synchronized void setCustomUserAttribute(String key, boolean value) {
        mCustomAttributes.put(key, value);
    }

    public synchronized void setCustomAttributeArray(String key, String[] values) {
        mCustomAttributes.put(key, Arrays.asList(values));
    }
}
