/*
 * Models a consent request shown to a user: an optional terms version, whether an email opt-in is
 * asked, two PendingIntents that open the terms and privacy screens, and the user's two answers. A
 * Builder fixes the request part, and the UI then sets the mutable approval flags. canSubmit gates
 * submission on those flags, and buildRequestParams turns them into string form parameters. The
 * object can be passed through a Parcel, where writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.samsung.lib.s3osamsung.utils;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class UserApprovalRequest implements Parcelable {

    private final String mTermsVersion;
    private final boolean mEmailRequested;
    private final PendingIntent mTermsPendingIntent;
    private final PendingIntent mPrivacyPendingIntent;

    private boolean mTermsUserApproved;
    private boolean mEmailUserApproved;

    /**
     * A null termsVersion means terms approval is not asked for; there is no separate flag for it.
     */
    UserApprovalRequest(String termsVersion, PendingIntent termsPendingIntent,
            PendingIntent privacyPendingIntent, boolean emailRequested) {
        this.mTermsVersion = termsVersion;
        this.mTermsPendingIntent = termsPendingIntent;
        this.mPrivacyPendingIntent = privacyPendingIntent;
        this.mEmailRequested = emailRequested;
    }

    public boolean isTermsRequested() {
        return mTermsVersion != null;
    }

    public String getTermsVersion() {
        return mTermsVersion;
    }

    public boolean isEmailRequested() {
        return mEmailRequested;
    }

    /**
     * A canceled PendingIntent throws CanceledException, which is swallowed, so the call then does
     * nothing.
     */
    public void startTermsActivity() {
        try {
            mTermsPendingIntent.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    public void startPrivacyPolicyActivity() {
        try {
            mPrivacyPendingIntent.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    public boolean isTermsUserApproved() {
        return mTermsUserApproved;
    }

    public void setTermsUserApproved(boolean approved) {
        this.mTermsUserApproved = approved;
    }

    public boolean isEmailUserApproved() {
        return mEmailUserApproved;
    }

    public void setEmailUserApproved(boolean approved) {
        this.mEmailUserApproved = approved;
    }

    /**
     * Terms take priority: when terms are requested, only the terms answer counts, even if email
     * is also asked. With terms null, email requested and not approved, the result is false. With
     * neither requested, the result is true.
     */
    public boolean canSubmit() {
        return isTermsRequested() ? mTermsUserApproved : isEmailRequested() ? mEmailUserApproved : true;
    }

    /**
     * Terms "2" approved plus email requested but declined gives {tc_version=2,
     * email_opt=unsubscribed}. Unapproved terms add no key, while email, when requested, always
     * adds one of its two values.
     */
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        if (isTermsRequested() && mTermsUserApproved) {
            params.put("tc_version", mTermsVersion);
        }
        if (isEmailRequested()) {
            params.put("email_opt", mEmailUserApproved ? "subscribed" : "unsubscribed");
        }
        return params;
    }

    /**
     * Copies only the request fields, so a request built from this Builder starts with both
     * approvals false.
     */
    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.mTermsVersion = mTermsVersion;
        builder.mEmailRequested = mEmailRequested;
        builder.mTermsPendingIntent = mTermsPendingIntent;
        builder.mPrivacyPendingIntent = mPrivacyPendingIntent;
        return builder;
    }

    UserApprovalRequest(Parcel in) {
        // readParcelable needs a loader that can resolve PendingIntent.
        ClassLoader classLoader = PendingIntent.class.getClassLoader();
        mTermsVersion = in.readString();
        mTermsPendingIntent = in.readParcelable(classLoader);
        mPrivacyPendingIntent = in.readParcelable(classLoader);
        // The three flags travel as one array in the order written by writeToParcel. Changing
        // either side's order would swap the values on read.
        boolean[] booleans = new boolean[3];
        in.readBooleanArray(booleans);
        mEmailRequested = booleans[0];
        mTermsUserApproved = booleans[1];
        mEmailUserApproved = booleans[2];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTermsVersion);
        dest.writeParcelable(mTermsPendingIntent, flags);
        dest.writeParcelable(mPrivacyPendingIntent, flags);
        dest.writeBooleanArray(new boolean[]{mEmailRequested, mTermsUserApproved, mEmailUserApproved});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserApprovalRequest> CREATOR = new Creator<UserApprovalRequest>() {
        @Override
        public UserApprovalRequest createFromParcel(Parcel source) {
            return new UserApprovalRequest(source);
        }

        @Override
        public UserApprovalRequest[] newArray(int size) {
            return new UserApprovalRequest[size];
        }
    };

    public static class Builder {

        /**
         * These fields are package-private so buildUpon can fill them directly.
         */
        String mTermsVersion;
        boolean mEmailRequested;
        PendingIntent mTermsPendingIntent;
        PendingIntent mPrivacyPendingIntent;

        public Builder requestEmailApproval(boolean requested) {
            this.mEmailRequested = requested;
            return this;
        }

        public Builder requestTermsApproval(String version) {
            this.mTermsVersion = version;
            return this;
        }

        public Builder setTermsPendingIntent(PendingIntent intent) {
            this.mTermsPendingIntent = intent;
            return this;
        }

        public Builder setPrivacyPolicyPendingIntent(PendingIntent intent) {
            this.mPrivacyPendingIntent = intent;
            return this;
        }

        public UserApprovalRequest build() {
            return new UserApprovalRequest(mTermsVersion, mTermsPendingIntent, mPrivacyPendingIntent, mEmailRequested);
        }
    }

}
