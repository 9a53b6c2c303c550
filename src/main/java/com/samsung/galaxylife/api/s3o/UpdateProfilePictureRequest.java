/*
 * Uploads a profile picture as JPEG bytes with an authenticated POST. When the reply parses as
 * JSON, the raw reply string goes to the listener. The bitmap is encoded once in the constructor,
 * and the filename travels in a Content-Disposition header.
 */
package com.samsung.galaxylife.api.s3o;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.api.ChinchillaRequest;
import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.models.S3OProfile;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfilePictureRequest extends ChinchillaRequest<String> {

	private S3OAccount account;
	private String mFilename;
	private byte[] mBody;

	public UpdateProfilePictureRequest(String chinchillaUrl, S3OAccount account, String filename, Bitmap bitmap, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		// The body string passed here is empty; getBody below supplies the bytes Volley sends.
		super(Method.POST, buildPath(chinchillaUrl, "api", "users", "me", "image"), "", listener, errorListener);
		this.account = account;
		this.mFilename = filename;

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// Encoded once at JPEG quality 50, so later changes to the bitmap do not affect the
		// upload.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
		mBody = byteArrayOutputStream.toByteArray();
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
	protected Map<String, String> buildHeaders() {
		Map<String, String> headers = super.buildHeaders();
		headers.put("Authorization", "Token " + account.authToken);
		// The filename is placed between double quotes exactly as given.
		headers.put("Content-Disposition", "attachment; filename=\"" + this.mFilename + "\"");
		return headers;
	}

	@Override
	public byte[] getBody() {
		// Hands out a copy, so callers cannot alter the stored bytes.
		return mBody != null ? mBody.clone() : null;
	}

	@Override
	public String getBodyContentType() {
		return "image/jpeg";
	}
}
