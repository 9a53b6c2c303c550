/*
 * Pushes the signed-in user's profile and activity into the Appboy SDK and logs named custom
 * events. updateFromConfig switches the SDK's current user to the profile's public id and then
 * writes profile fields and configuration flags onto that user. updateFromJson writes activity
 * data onto whichever user is current, so it depends on changeUser having been done first. When
 * the optional JSON arrays and objects are absent, the matching attributes are skipped and keep
 * their previous values. Each track method builds a property set with the nested PropertiesBuilder
 * and logs one event under a constant name.
 */
package com.samsung.galaxylife.fm.util.Appboy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.enums.Gender;
import com.appboy.enums.Month;
import com.appboy.models.outgoing.AppboyProperties;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.fm.util.UtilsDeviceInfo;
import com.samsung.galaxylife.models.Contest;
import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.models.S3OProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppboyUtil {

    private static final String TAG = "AppboyUtil";
    /**
     * The ATTR_* strings are property or attribute keys and the others are event names. All are
     * sent verbatim, trailing spaces included, so editing one logs under a different name.
     */
    private static final String ATTR_CONTEST_ID = "contest-id";
    private static final String ATTR_CONTEST_TYPE = "contest-type";
    private static final String CONTEST_SUBMITTED = "Contest Submitted";
    private static final String VIEW_CONTEST = "View Contest";
    private static final String ATTR_CONTEST_TITLE = "contest-title";
    private static final String ATTR_SHARE_PROVIDER = "Provider";
    private static final String CONTEST_SHARED = "Contest Shared";
    private static final String ATTR_REBATE = "Rebate";
    private static final String REBATE_REGISTER = "Rebate Registered";
    private static final String REBATE_JOIN = "Rebate Joined";
    private static final String NOTIFICATION_OPENED = "Notification Opened";
    private static final String ATTR_NEARBY_DEAL_ID = "nearby-last-push-priv-id";
    private static final String ATTR_NEARBY_DEAL_TIMESTAMP = "nearby-last-push-timestamp";
    private static final String S3O_SAMSUNG_FRESH_USER = "S3O_3.0_FRESH_USER ";
    private static final String S3O_SAMSUNG_MIGRATED_USER = "S3O_3.0_MIGRATED_USER";
    private static final String ATTR_S3O_SAMSUNG_FRESH_USER = "S3O_fresh_user";
    private static final String ATTR_S3O_SAMSUNG_MIGRATED_USER = "S3O_migrated_user";
    private static final String S3O_SAMSUNG_CANCELLED_USER = "S3O_3.0_CANCELLED_USER ";
    private static final String ATTR_S3O_SAMSUNG_CANCELLED_USER = "S3O_canceled_user";

    /**
     * Profile and account are dereferenced without null checks, so config must hold both.
     */
    public static void updateFromConfig(Context context, GLConfiguration config) {
        S3OProfile profile = config.getProfile();

        // changeUser has to run before getCurrentUser; otherwise every attribute below would be
        // written to the previously active user.
        Appboy.getInstance(context).changeUser(String.valueOf(profile.getPublicId()));

        AppboyUser user = Appboy.getInstance(context).getCurrentUser();
        user.setFirstName(profile.getFirstName());
        user.setLastName(profile.getLastName());
        user.setEmail(profile.getEmail());
        user.setAvatarImageUrl(profile.getProfileImageUrl());
        user.setPhoneNumber(profile.getPhone());
        setDateOfBirth(user, profile.getDateOfBirth());
        setGender(user, profile.getGender());
        setAnonymous(user, config.getAccount());
        setAppVersion(user, context);
        setNotifs(user, config);
        setCustomCountry(user, config);
    }

    /**
     * The current user is not switched here, so the data lands on the user set by the last
     * changeUser call, for example in updateFromConfig.
     */
    public static void updateFromJson(Context context, JSONObject json) {
        AppboyUser user = Appboy.getInstance(context).getCurrentUser();
        setJoinedDate(user, json);
        // Interests is the only step whose parsing can throw. trySetInterests catches the
        // exception so the steps after it still run.
        trySetInterests(user, json);
        setRedemptions(user, json);
        setShares(user, json);
        setDevicesOwned(user, json);
        setCurrentDevice(user, json);
    }

    /**
     * Nothing is written when dob is null. The Month enum is looked up by the English upper-cased
     * month name, so a date in March gives "MARCH" and Month.MARCH.
     */
    private static void setDateOfBirth(AppboyUser user, Calendar dob) {
        if (dob != null) {
            String monthStr = dob.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH)
                    .toUpperCase(Locale.ENGLISH);
            user.setDateOfBirth(dob.get(Calendar.YEAR), Month.valueOf(monthStr), dob.get(Calendar.DAY_OF_MONTH));

            // Month name and year are also stored as separate custom attributes.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.US);
            // The same date also produces birth_month "March" and birth_year 1990 as an integer,
            // for a March 1990 birthday.
            String fMonth = monthFormat.format(dob.getTime());
            user.setCustomUserAttribute("birth_month", fMonth);
            user.setCustomUserAttribute("birth_year", dob.get(Calendar.YEAR));
        }
    }

    /**
     * Any id other than GENDER_MALE or GENDER_FEMALE leaves gender null, and that null is still
     * passed to setGender.
     */
    private static void setGender(AppboyUser user, int genderId) {
        Gender gender = null;
        if (genderId == S3OProfile.GENDER_MALE) {
            gender = Gender.MALE;
        } else if (genderId == S3OProfile.GENDER_FEMALE) {
            gender = Gender.FEMALE;
        }
        user.setGender(gender);
    }

    private static void setAnonymous(AppboyUser user, S3OAccount account) {
        user.setCustomUserAttribute("is_guest", account.anonymous);
    }
    
    private static void setAppVersion(AppboyUser user, Context context) {
        user.setCustomUserAttribute("app_version", UtilsDeviceInfo.getAppVersion(context));
    }

    private static void setJoinedDate(AppboyUser user, JSONObject json) {
        // optString returns "" for a missing key, so an absent joined_date overwrites the
        // attribute with an empty string instead of skipping it.
        user.setCustomUserAttribute("joined_date", json.optString("joined_date"));
    }

    private static void trySetInterests(AppboyUser user, JSONObject json) {
        try {
            setInterests(user, json);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to set interests.", e);
        }
    }

    /**
     * The elements are joined with "|", so ["music","travel"] becomes "music|travel", and an empty
     * array writes "". If arr.getString throws, trySetInterests catches the exception and no
     * interests attribute is written.
     */
    private static void setInterests(AppboyUser user, JSONObject json) throws JSONException {
        // Without an "interests" array the attribute is left as it was.
        JSONArray arr = json.optJSONArray("interests");
        if (arr == null) {
            return;
        }
        List<String> interests = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            String interest = arr.getString(i);
            interests.add(interest);
        }

        user.setCustomUserAttribute("interests", TextUtils.join("|", interests));
    }

    private static void setNotifs(AppboyUser user, GLConfiguration config) {
        user.setCustomUserAttribute("push_subscribe_nearby", config.hasNearbyNotifs());
    }

    private static void setCustomCountry(AppboyUser user, GLConfiguration config) {
        user.setCustomUserAttribute("user_country", config.getCountry());
        user.setCustomUserAttribute("user_country_code", config.getCountryCode());
    }

    private static void setRedemptions(AppboyUser user, JSONObject json) {
        // All three values are sent as strings, including the redemption count. A missing key
        // yields "".
        user.setCustomUserAttribute("last_priv_redeemed", json.optString("last_privilege_redeemed_id"));
        user.setCustomUserAttribute("last_priv_saved", json.optString("last_privilege_saved_id"));
        user.setCustomUserAttribute("lifetime_redeems", json.optString("count_of_lifetime_redemptions"));
    }

    private static void setShares(AppboyUser user, JSONObject json) {
        // Without a "social_shares" object the share counts are left as they were.
        JSONObject obj = json.optJSONObject("social_shares");
        if (obj == null) {
            return;
        }
        // Share counts are sent as strings. A provider missing from the object yields "".
        user.setCustomUserAttribute("total_share_insta", obj.optString("instagram"));
        user.setCustomUserAttribute("total_share_fb", obj.optString("facebook"));
        user.setCustomUserAttribute("total_share_tw", obj.optString("twitter"));
    }

    /**
     * Collects the "model" of each entry in array order, so [{model:"A"},{model:"B"}] writes
     * ["A","B"] as devices_owned.
     */
    private static void setDevicesOwned(AppboyUser user, JSONObject json) {
        JSONArray arr = json.optJSONArray("devices");
        if (arr == null) {
            return;
        }
        List<String> devices = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            devices.add(obj.optString("model"));
        }

        // The list always has exactly arr.length() entries, so the presized array is filled
        // completely.
        String[] devicesArr = devices.toArray(new String[arr.length()]);
        user.setCustomAttributeArray("devices_owned", devicesArr);
    }

    private static void setCurrentDevice(AppboyUser user, JSONObject json) {
        JSONObject device = json.optJSONObject("current_device");
        if (device == null) {
            return;
        }

        // optInt returns 0 when a key is missing or not numeric.
        int mcc = device.optInt("sim_mcc");
        int mnc = device.optInt("sim_mnc");

        // Each part is zero-padded to three digits, so mcc 310 and mnc 4 give "310004", and a
        // device with neither gives "000000".
        String code = String.format("%03d", mcc) + String.format("%03d", mnc);

        user.setCustomUserAttribute("network_operator", code);
        user.setCustomUserAttribute("network_operator_name", device.optString("sim_network"));
        user.setCustomUserAttribute("current_device", device.optString("model"));
    }

    /**
     * trackRegisterRebate and trackJoinRebate send the same Rebate=Yes property and differ only in
     * the event name.
     */
    public static void trackRegisterRebate(Context context) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_REBATE, "Yes")
                .build();

        Appboy.getInstance(context).logCustomEvent(REBATE_REGISTER, props);
    }

    public static void trackJoinRebate(Context context) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_REBATE, "Yes")
                .build();

        Appboy.getInstance(context).logCustomEvent(REBATE_JOIN, props);
    }

    public static void trackViewContest(Context context, Contest contest) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_CONTEST_ID, contest.getId())
                .track(ATTR_CONTEST_TYPE, contest.getSubmissionType())
                .build();

        Appboy.getInstance(context).logCustomEvent(VIEW_CONTEST, props);
    }

    public static void trackContestSubmitted(Context context, Contest contest) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_CONTEST_ID, contest.getId())
                .track(ATTR_CONTEST_TYPE, contest.getSubmissionType())
                .build();

        Appboy.getInstance(context).logCustomEvent(CONTEST_SUBMITTED, props);
    }

    public static void trackShare(Context context, Contest contest, String provider) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_CONTEST_ID, contest.getId())
                .track(ATTR_CONTEST_TITLE, contest.getTitle())
                .track(ATTR_SHARE_PROVIDER, provider)
                .build();

        Appboy.getInstance(context).logCustomEvent(CONTEST_SHARED, props);
    }

    /**
     * The timestamp string is passed through unchanged, and the event is logged as "Notification
     * Opened".
     */
    public static void trackNearbyPrivilegeViewed(Context context, NearbyDeal deal, String timestamp) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_NEARBY_DEAL_ID, deal.dealId)
                .track(ATTR_NEARBY_DEAL_TIMESTAMP, timestamp)
                .build();

        Appboy.getInstance(context).logCustomEvent(NOTIFICATION_OPENED, props);
    }

    /**
     * The three S3O methods each log their own event, carrying a single matching flag set to
     * "Yes".
     */
    public static void trackS3OSamsungMigratedUser(Context context) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_S3O_SAMSUNG_MIGRATED_USER, "Yes")
                .build();

        Appboy.getInstance(context).logCustomEvent(S3O_SAMSUNG_MIGRATED_USER, props);
    }

    public static void trackS3OSamsungCanceledUser(Context context) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_S3O_SAMSUNG_CANCELLED_USER, "Yes")
                .build();
        Appboy.getInstance(context).logCustomEvent(S3O_SAMSUNG_CANCELLED_USER,props);
    }
    public static void trackS3OSamsungFreshUser(Context context) {
        AppboyProperties props = new AppboyUtil.PropertiesBuilder()
                .track(ATTR_S3O_SAMSUNG_FRESH_USER, "Yes")
                .build();

        Appboy.getInstance(context).logCustomEvent(S3O_SAMSUNG_FRESH_USER, props);
    }

    /**
     * Wraps a single AppboyProperties instance. Each track returns the builder for chaining, and
     * build returns that same instance rather than a copy, so any track call after build changes
     * properties already handed out.
     */
    public static class PropertiesBuilder {

        private AppboyProperties mProperties;

        public PropertiesBuilder() {
            this.mProperties = new AppboyProperties();
        }

        public PropertiesBuilder track(String key, String value) {
            mProperties.addProperty(key, value);
            return this;
        }

        public PropertiesBuilder track(String key, long value) {
            mProperties.addProperty(key, value);
            return this;
        }

        public AppboyProperties build() {
            return mProperties;
        }
    }

}
