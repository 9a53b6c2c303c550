/*
 * Defines the configuration contract for account, device, location and remote settings, and
 * parcels it between components. GLConfigurationImpl keeps the account, profile, device id and
 * location as fields, and reads every other setting by key from a settings Bundle, falling back to
 * a default or null when the key is absent. ApiStatus maps status strings to constants.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR rebuilds
 * instances through that constructor.
 */
package com.samsung.galaxylife.config;

import android.accounts.Account;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.models.S3OProfile;

/**
 * Representation of GalaxyLife's Remote Configuration and Settings.
 */
public abstract class GLConfiguration implements Parcelable {

	/**
	 * Fallback for getMinimumRetry when the settings Bundle has no "minimum_retry" entry.
	 */
	public static final int DEFAULT_MINIMUM_RETRY = 15000;

	/**
	 * Retrieves the S3O account associated with this configuration
	 *
	 * @return an S3O account or null
	 */
	public abstract S3OAccount getAccount();

	/**
	 * Retrieves the android account associated with this configuration
	 *
	 * @return an Android account or null
	 */
	public abstract Account getAndroidAccount();

	public abstract String getAuthToken();


	/**
	 * Retrieves the account name associated with this configuration
	 *
	 * @return an account name or null
	 */
	public abstract String getAccountName();


	/**
	 * Retrieve an indication that this account is a GalaxyLife ad-hoc account or not
	 *
	 * @return True if this is an anonymous ad-hoc account and false otherwise.
	 */
	public abstract boolean getAnonymous();

	/**
	 * Retrieves the S3O profile associated with this configuration
	 *
	 * @return an S3O profile or null
	 */
	public abstract S3OProfile getProfile();

	/**
	 * Retrieves the device id associated with this configuration
	 *
	 * @return a device id
	 */
	public abstract long getDeviceId();

	public abstract String getApiEndpoint();

	public abstract boolean hasNearbyNotifs();

	public abstract int getNearbyDealsGeofenceRadius();
	public abstract int getNearbyDealsDailyMaximum();
	public abstract int getNearbyDealsMinumumInterval();
	
	public abstract String getCountry();
	public abstract String getCountryCode();
	public abstract String getState();
	public abstract String getStateCode();
	
	public abstract String getContactUs();
	public abstract String getPrivacyPolicyUrl();
	public abstract String getTermsUrl();
	public abstract String getFaqUrl();

	public abstract Location getLocation();

	public abstract String getSummaryText();
	public abstract String getRating();
	public abstract String getDownloadCount();

	public abstract ApiStatus getApiStatus();
	public abstract String getRebatesJoinDate();
	public abstract String getRebatesId();
	public abstract String getRebatesCountry();
	public abstract String getRebatesUrl();
	public abstract String getRebatesTiles();
	public abstract String getRebatesTnc();
	public abstract String getMandatorySignInRow();
	public abstract int getMinimumRetry();

	/**
	 * Each constant carries the string used for it in the settings, and fromString matches on that
	 * string.
	 */
	public enum ApiStatus {
		ACTIVE 				("active"),
		DEPRECATED 			("deprecated"),
		DEPRECATION_WARNING ("deprecation_warning");

		private String mStatus;

		ApiStatus(String status) {
			mStatus = status;
		}

		@Override
		public String toString() {
			// Returns the settings string, not the constant name, so fromString can compare
			// against it.
			return mStatus;
		}

		/**
		 * Matching ignores case, so "ACTIVE" gives ACTIVE. A null or unknown string matches
		 * nothing and falls through to DEPRECATED.
		 */
		public static ApiStatus fromString(String status) {
			for (ApiStatus apiStatus : ApiStatus.values()) {
				if (apiStatus.toString().equalsIgnoreCase(status)) {
					return apiStatus;
				}
			}
			return DEPRECATED;
		}
	}

	public static class GLConfigurationImpl extends GLConfiguration {

		private final S3OAccount mAccount;
		private final S3OProfile mProfile;
		private final long mDeviceId;
		private final Bundle mPumaSettings;
		private final Location mLocation;

        /**
         * Stores the given references as they are. pumaSettings must be non-null, since every
         * settings getter dereferences it directly.
         */
        public GLConfigurationImpl(S3OAccount account, S3OProfile profile,
                long deviceId, Location location, Bundle pumaSettings) {
            mAccount = account;
            mProfile = profile;
            mDeviceId = deviceId;
            mLocation = location;
            mPumaSettings = pumaSettings;
        }

        @Override
        public S3OAccount getAccount() {
            return mAccount;
        }

        @Override
        public Account getAndroidAccount() {
            // This implementation always reports no Android account, auth token or account name,
            // and always reports a non-anonymous account, whatever mAccount holds.
            return null;
        }

        @Override
        public String getAuthToken() {
            return null;
        }

        @Override
        public String getAccountName() {
            return null;
        }

        @Override
        public boolean getAnonymous() {
            return false;
        }

        @Override
        public S3OProfile getProfile() {
            return mProfile;
        }

        @Override
        public long getDeviceId() {
            return mDeviceId;
        }

        @Override
        public String getApiEndpoint() {
            return "https://cms-api.app-portal.example";
        }

        public boolean hasNearbyNotifs() {
        	// Always true here, not read from the settings Bundle.
        	return true;
        }

        public int getNearbyDealsGeofenceRadius() {
        	// Bundle.getInt returns the given default when the key is missing or holds a non-int
        	// value, so a settings Bundle without the key yields 500.
        	return mPumaSettings.getInt("notifications_geofence_radius", 500);
        }

        public int getNearbyDealsDailyMaximum() {
        	return mPumaSettings.getInt("notifications_daily_maximum", 5);
        }

        public int getNearbyDealsMinumumInterval() {
        	// The default is 3 * 60 = 180.
        	return mPumaSettings.getInt("notifications_minimum_interval", 3 * 60);
        }
        
        public String getCountry() {
        	// getString without a default returns null when the key is absent, so callers must
        	// handle null.
        	return mPumaSettings.getString("country");
        }

        public String getCountryCode() {
        	// Country and state values are read under header-style keys, and each is null when
        	// that key is missing.
        	return mPumaSettings.getString("X-Detected-Country", null);
        }

        public String getState() {
        	return mPumaSettings.getString("X-Detected-State", null);
        }

        public String getStateCode() {
        	return mPumaSettings.getString("X-Detected-State-Code", null);
        }
        
        public String getContactUs() {
        	// This getter and the three URL getters below fall back to a built-in value when the
        	// settings lack the key.
        	return mPumaSettings.getString("contact_us", "contact@app-portal.example");
        }
        
        public String getPrivacyPolicyUrl() {
        	return mPumaSettings.getString("privacy_policy_url", "http://app-portal.example/INFO/pp.html");
        }
        
        public String getTermsUrl() {
        	return mPumaSettings.getString("terms_and_conditions_url", "http://app-portal.example/INFO/tnc.html");
        }
        
        public String getFaqUrl() {
        	return mPumaSettings.getString("faq_url", "http://app-portal.example/SGP/faq.html");
        }

        @Override
        public Location getLocation() {
            return mLocation;
        }

		public String getSummaryText() {
			return mPumaSettings.getString("summary_text");
		}
		
		@Override
		public String getRating() {
			// The rating is kept as a string, defaulting to "3.0".
			return mPumaSettings.getString("recent_rating", "3.0");
		}
		
		@Override
		public String getDownloadCount() {
			return mPumaSettings.getString("recent_download_count");
		}

		@Override
		public ApiStatus getApiStatus() {
			// With no "api_status" key, getString returns null, and fromString(null) yields
			// DEPRECATED.
			return ApiStatus.fromString(mPumaSettings.getString("api_status"));
		}

		@Override
		public String getRebatesJoinDate() {
			return mPumaSettings.getString("rebates_joined_at");
		}

		@Override
		public String getRebatesId() {
			return mPumaSettings.getString("rebates_id");
		}

		@Override
		public String getRebatesCountry() {
			return mPumaSettings.getString("rebates_country");
		}

		@Override
		public String getRebatesUrl() {
			return mPumaSettings.getString("rebates_vendor_url");
		}

		@Override
		public String getRebatesTiles() {
			return mPumaSettings.getString("rebates_tiles_url");
		}

		@Override
		public String getRebatesTnc() {
			return mPumaSettings.getString("rebates_tnc_url");
		}

		@Override
		public String getMandatorySignInRow() {
			return mPumaSettings.getString("sign_in_page_row");
		}

		@Override
		public int getMinimumRetry() {
			// When the settings omit "minimum_retry", this returns DEFAULT_MINIMUM_RETRY, 15000.
			return mPumaSettings.getInt("minimum_retry", DEFAULT_MINIMUM_RETRY);
		}

		/**
		 * Reads in exactly the order writeToParcel writes: account, profile, device id, location,
		 * then the Bundle. Changing one order without the other corrupts the rebuilt object.
		 */
		GLConfigurationImpl(Parcel in) {
			this((S3OAccount) in.readParcelable(S3OAccount.class.getClassLoader()),
				 (S3OProfile) in.readParcelable(S3OProfile.class.getClassLoader()),
				 in.readLong(),
				 (Location) in.readParcelable(Location.class.getClassLoader()),
				 in.readBundle());
		 }

		@Override
		public int describeContents() {
			// Returns 0 because nothing written by writeToParcel carries file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(mAccount, flags);
			dest.writeParcelable(mProfile, flags);
			dest.writeLong(mDeviceId);
			dest.writeParcelable(mLocation, flags);
			// The Bundle is written last, matching the final readBundle in the Parcel constructor.
			dest.writeBundle(mPumaSettings);
		}

		/**
		 * The Android Parcelable machinery locates this static CREATOR field to rebuild instances
		 * from a Parcel.
		 */
		public static final Creator<GLConfigurationImpl> CREATOR = new Creator<GLConfigurationImpl>() {
			@Override
			public GLConfigurationImpl createFromParcel(Parcel source) {
				return new GLConfigurationImpl(source);
			}

			@Override
			public GLConfigurationImpl[] newArray(int size) {
				// Returns an array of nulls of the requested size for the framework to fill.
				return new GLConfigurationImpl[size];
			}
		};
   }
}
