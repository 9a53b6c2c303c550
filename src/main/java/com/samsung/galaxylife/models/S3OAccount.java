/*
 * Pairs an account name with its auth token and an anonymous flag, and maps the name onto an
 * Android Account of type "com.samsung.s3o". Equality and hashing use only the name and the token,
 * so two accounts that differ only in the anonymous flag compare equal.
 */
package com.samsung.galaxylife.models;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class S3OAccount implements Parcelable {
	@NonNull public final String accountName;
	public final boolean anonymous;
	public final String authToken;

	public S3OAccount(@NonNull String accountName, String authToken, boolean anonymous) {
		this.accountName = accountName;
		this.authToken = authToken;
		this.anonymous = anonymous;
	}

	@NonNull
	public Account getAndroidAccount() {
		return new Account(accountName, "com.samsung.s3o");
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof S3OAccount)) return false;

		final S3OAccount that = (S3OAccount) o;

		if (!accountName.equals(that.accountName)) return false;
		return authToken.equals(that.authToken);
	}

	@Override
	public int hashCode() {
		int result = accountName.hashCode();
		result = 31 * result + authToken.hashCode();
		return result;
	}

	@Override
	public String toString() {
		final int tokenSize = authToken.length();
		// Only the last four characters of the token are shown. A 10-character token gives start
		// 6, and a token of four or fewer characters is shown whole.
		final int start = tokenSize > 4 ? tokenSize - 4 : 0;
		return "S3OAccount:" + accountName + ":" + authToken.substring(start);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.accountName);
		dest.writeString(this.authToken);
		// The flag is stored as 1 or 0, and the Parcel constructor treats any non-zero value as
		// true.
		dest.writeInt(this.anonymous ? 1 : 0);
	}

	S3OAccount(final Parcel in) {
		this(in.readString(), in.readString(), in.readInt() != 0);
	}

	public static final Parcelable.Creator<S3OAccount> CREATOR = new Parcelable.Creator<S3OAccount>() {
		@Override
		public S3OAccount createFromParcel(final Parcel source) {
			return new S3OAccount(source);
		}

		@Override
		public S3OAccount[] newArray(final int size) {
			return new S3OAccount[size];
		}
	};
}
