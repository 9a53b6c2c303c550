/*
 * Holds which consents to ask a user for (a terms version, email opt-in, or both), the pending
 * intents that open the terms and privacy pages, and the user's answers in two mutable flags.
 * Callers read the is*Requested getters to decide what to show, set the approvals, check
 * canSubmit, then turn the answers into request parameters with buildRequestParams. Builder
 * creates instances, and buildUpon copies the request part into a new Builder. The Parcelable
 * methods carry the whole object, answers included, between Android components.
 */
package com.samsung.lib.s3o.utils;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class UserApprovalRequest implements Parcelable {

    private final boolean mEmailRequested;
    private final String mTermsVersion;
    private final PendingIntent mTermsPendingIntent;
    private final PendingIntent mPrivacyPendingIntent;

    /**
     * The user's answers are the only mutable state. They start false, survive parceling, and are
     * not copied by buildUpon.
     */
    private boolean mTermsUserApproved;
    private boolean mEmailUserApproved;

    UserApprovalRequest(@Nullable String termsVersion,
            @Nullable PendingIntent termsPendingIntent,
            @Nullable PendingIntent privacyPendingIntent,
            boolean emailRequested) {
        mTermsVersion = termsVersion;
        mTermsPendingIntent = termsPendingIntent;
        mPrivacyPendingIntent = privacyPendingIntent;
        mEmailRequested = emailRequested;
    }

    public boolean isTermsRequested() {
        // A null version means terms are not asked for, so clearing the version on a Builder turns
        // the terms step off.
        return mTermsVersion != null;
    }

    @Nullable
    public String getTermsVersion() {
        return mTermsVersion;
    }

    public boolean isEmailRequested() {
        return mEmailRequested;
    }

    public void startTermsActivity() {
        try {
            // A cancelled pending intent is swallowed, so in that case the call has no visible
            // effect.
            mTermsPendingIntent.send();
        } catch (PendingIntent.CanceledException ignored) {}
    }

    public void startPrivacyPolicyActivity() {
        try {
            mPrivacyPendingIntent.send();
        } catch (PendingIntent.CanceledException ignored) {}
    }

    public boolean isTermsUserApproved() {
        return mTermsUserApproved;
    }

    public void setTermsUserApproved(boolean termsUserApproved) {
        mTermsUserApproved = termsUserApproved;
    }

    public boolean isEmailUserApproved() {
        return mEmailUserApproved;
    }

    public void setEmailUserApproved(boolean isEmailUserApproved) {
        mEmailUserApproved = isEmailUserApproved;
    }

    public boolean canSubmit() {
        // When terms are requested, their approval alone decides. Otherwise email must be approved
        // if it was requested. For example: terms approved and email declined gives true;
        // email-only and declined gives false; nothing requested gives true.
        if (isTermsRequested()) {
            return mTermsUserApproved;
        }
        return !isEmailRequested() || mEmailUserApproved;
    }

    public Map<String, String> buildRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        // The version is sent only once it is approved, while email_opt is sent whenever email was
        // requested. For example, terms "2" unapproved plus email declined yields only
        // email_opt=unsubscribed.
        if (isTermsRequested() && mTermsUserApproved) {
            params.put("tc_version", mTermsVersion);
        }
        if (isEmailRequested()){
            String emailState = mEmailUserApproved ? "subscribed" : "unsubscribed";
            params.put("email_opt", emailState);
        }
        return params;
    }

    public Builder buildUpon() {
        // Only the request fields are copied, so a request built from this Builder starts with
        // both approvals false.
        Builder builder = new Builder();
        builder.mTermsVersion = mTermsVersion;
        builder.mEmailRequested = mEmailRequested;
        builder.mTermsPendingIntent = mTermsPendingIntent;
        builder.mPrivacyPendingIntent = mPrivacyPendingIntent;
        return builder;
    }

    UserApprovalRequest(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them: a string, two pending
        // intents, then a three-element boolean array. Changing one side without the other
        // corrupts the parcel.
        final ClassLoader intentLoader = PendingIntent.class.getClassLoader();
        mTermsVersion = in.readString();
        mTermsPendingIntent = in.readParcelable(intentLoader);
        mPrivacyPendingIntent = in.readParcelable(intentLoader);
        boolean[] bools = new boolean[3];
        in.readBooleanArray(bools);
        mEmailRequested = bools[0];
        mTermsUserApproved = bools[1];
        mEmailUserApproved = bools[2];
    }

    public static final Creator<UserApprovalRequest> CREATOR = new Creator<UserApprovalRequest>() {
        public UserApprovalRequest createFromParcel(Parcel source) {
            return new UserApprovalRequest(source);
        }

        public UserApprovalRequest[] newArray(int size) {
            return new UserApprovalRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTermsVersion);
        dest.writeParcelable(mTermsPendingIntent, flags);
        dest.writeParcelable(mPrivacyPendingIntent, flags);
        // Packed as [emailRequested, termsApproved, emailApproved], matching the indexes read back
        // in the Parcel constructor.
        boolean[] bools = new boolean[3];
        bools[0] = mEmailRequested;
        bools[1] = mTermsUserApproved;
        bools[2] = mEmailUserApproved;
        dest.writeBooleanArray(bools);
    }

    /**
     * An unconfigured Builder yields a request that asks for nothing, so its canSubmit is true.
     */
    public static class Builder {
        String mTermsVersion;
        PendingIntent mTermsPendingIntent;
        PendingIntent mPrivacyPendingIntent;
        boolean mEmailRequested;

        public Builder requestEmailApproval(boolean value) {
            mEmailRequested = value;
            return this;
        }

        public Builder requestTermsApproval(@Nullable String termsVersion) {
            mTermsVersion = termsVersion;
            return this;
        }

        public Builder setTermsPendingIntent(@Nullable PendingIntent termsPendingIntent) {
            mTermsPendingIntent = termsPendingIntent;
            return this;
        }

        public Builder setPrivacyPolicyPendingIntent(@Nullable PendingIntent privacyPendingIntent) {
            mPrivacyPendingIntent = privacyPendingIntent;
            return this;
        }

        public UserApprovalRequest build() {
            return new UserApprovalRequest(mTermsVersion, mTermsPendingIntent, mPrivacyPendingIntent, mEmailRequested);
        }
    }
}
