/*
 * Sends the given profile as JSON with an authenticated PUT and delivers the raw reply string when
 * it parses. It also caches a profile string and a last update time in one private preferences
 * file. saveProfileData stamps the current time before storing the data, so getLastUpdateTime
 * reports the most recent save, with 0 meaning never saved.
 */
package com.samsung.galaxylife.api.s3o;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.ChinchillaRequest;
import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.models.S3OProfile;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileRequest extends ChinchillaRequest<String> {

	/**
	 * This file name is shared by the profile string and the last update timestamp.
	 */
	private static final String PROFILE_DATA_PREFERENCES = "gl_prof_pref";
	private static final String PROFILE_DATA = "gl_prof_data_pref";
	private static final String PROFILE_LAST_UPDATE = "gl_prof_last_upd_pref";
	private S3OAccount account;

	public UpdateProfileRequest(String chinchillaUrl, S3OAccount account, S3OProfile profile, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// The profile is serialized here at construction. Later changes to the profile object are
		// not sent.
		super(Method.PUT, buildPath(chinchillaUrl, "api", "users", "me"), profile.toJsonObject().toString(), listener, errorListener);
		this.account = account;
	}

	@Override
	protected Response<String> parseJsonObject(final NetworkResponse response, final String jsonString) {

		Response<String> result;

		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// Parsing validates the profile; the raw JSON is what gets delivered
			S3OProfile.fromJSONObject(jsonObject);
			result = Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (JSONException e) {
			result = Response.error(new ParseError(e));
		}

		return result;
	}

	@Override
	public String getBodyContentType() {
		// Vendor JSON media type reported as the body's Content-Type.
		return "application/vnd.mscsea.s3o+json";
	}

	@Override
	protected Map<String, String> buildHeaders() {
		Map<String, String> headers = super.buildHeaders();
		headers.put("Authorization", "Token " + account.authToken);
		return headers;
	}

	public static void saveProfileData(Context context, String profileData)
	{

		// Records the current time in epoch milliseconds, in its own commit, before the profile
		// string is written.
		Date date = new Date(System.currentTimeMillis());
		saveLastUpdateTime(context, date.getTime());

		SharedPreferences settings = context.getSharedPreferences(PROFILE_DATA_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PROFILE_DATA, profileData);

		editor.commit();
	}

	public static String getProfileData(Context context)
	{
		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(PROFILE_DATA_PREFERENCES, Context.MODE_PRIVATE);
		// Returns an empty string when no profile has been saved.
		return settings.getString(PROFILE_DATA, "");
	}

	private static void saveLastUpdateTime(Context context, long time)
	{
		SharedPreferences settings = context.getSharedPreferences(PROFILE_DATA_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(PROFILE_LAST_UPDATE, time);

		editor.commit();
	}

	public static long getLastUpdateTime(Context context)
	{
		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(PROFILE_DATA_PREFERENCES, Context.MODE_PRIVATE);
		// Returns 0 when saveProfileData has never run.
		return settings.getLong(PROFILE_LAST_UPDATE, 0);
	}
}
