/*
 * Submits a contest entry as a multipart POST to the contest's contest_entries path. The
 * constructor fills a MultipartEntityBuilder at once with text fields for the contest id, the
 * submitted text, the profile email and the profile as JSON. When the entry is a photo upload, it
 * also adds a JPEG file part. getBody later builds the HttpEntity and serializes it, and
 * getBodyContentType reads the content type from that same built entity, so it depends on getBody
 * having run first. Any successful reply is reported as an empty JSONObject.
 */
package com.samsung.galaxylife.api.contests;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.api.GLAuthenticatedRequest;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.ContestEntry;
import com.samsung.galaxylife.models.S3OProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class ContestEntryRequest extends GLAuthenticatedRequest<JSONObject> {

    private static final String TAG = "ContestEntryRequest";

    private static final String CONTEST_ENTRY_ID = "contest_entry[contest_id]";
    private static final String CONTEST_ENTRY_SUBMITTED_TEXT = "contest_entry[submitted_text]";
    private static final String CONTEST_ENTRY_EMAIL = "contest_entry[email]";
    private static final String CONTEST_ENTRY_SUBMITTED_PHOTO = "contest_entry[submitted_photo]";
    private static final String PROFILE_DATA = "profile_data";

    private final ContestEntry mContestEntry;
    private Context mContext;
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    /**
     * This stays null until getBody builds it, and getBodyContentType reads its content type.
     */
    HttpEntity httpentity;

    public ContestEntryRequest(GLConfiguration config, Context context, long contestId, ContestEntry contestEntry, Listener<JSONObject> listener,
            ErrorListener errorListener) {
        super(Request.Method.POST, buildPath("api", "contests", String.valueOf(contestId), "contest_entries"), config,
                config.getLocation(), listener, errorListener);
        mContext = context;
        mContestEntry = contestEntry;
        // The mode is set before buildRequest adds any parts, because every part goes into this
        // one builder.
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        buildRequest();

    }

    private void buildRequest(){
        buildEntity(CONTEST_ENTRY_ID, String.valueOf(mContestEntry.getContestId()));
        buildEntity(CONTEST_ENTRY_SUBMITTED_TEXT, mContestEntry.getSubmittedText());
        final S3OProfile profile = mContestEntry.getProfile();
        buildEntity(CONTEST_ENTRY_EMAIL, profile.getEmail());
        buildEntity(PROFILE_DATA, profile.toJsonObject().toString());
        // The inner if/else belongs to this condition, so other submission types add no photo part
        // and show no toast. A drawable with a negative intrinsic width or height gets a toast
        // instead of an upload part.
        if (mContestEntry.getSubmissionType().equals("photo_upload"))
                if(mContestEntry.getSubmittedPhoto().getIntrinsicWidth()>= 0 && mContestEntry.getSubmittedPhoto().getIntrinsicHeight()>=0)
                {
                  entity.addPart(CONTEST_ENTRY_SUBMITTED_PHOTO, new FileBody(getUploadedFile()));
                }
                else
                {
                  Toast.makeText(mContext, R.string.contest_image_upload_error, Toast.LENGTH_LONG).show();
                }

      	}

    /**
     * A null or empty value adds no part at all, so an entry without text or email simply leaves
     * that field out. Any other value goes in as UTF-8 bytes.
     */
    private void buildEntity(String key, String value){
        if(!TextUtils.isEmpty(value)){
            try {
                entity.addBinaryBody(key, value.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                Log.wtf(TAG, "Failed to encode text", e);
            }
        }
    }

    /**
     * Compresses the photo to JPEG at quality 50 in memory, then writes it to a file in the app
     * cache directory under a random UUID name, so repeated entries do not overwrite each other.
     * The file is returned even when writing fails, after the failure is logged.
     */
    private File getUploadedFile(){
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = mContestEntry.getSubmittedPhoto().getBitmap();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

        final byte[] data = stream.toByteArray();
        final String fName = UUID.randomUUID().toString() + ".jpg";
        final File f = new File(mContext.getCacheDir(), fName);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to upload file", e);
        }
        return f;
    }

    @Override
    public String getBodyContentType() {
        return httpentity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The entity is rebuilt from the builder on every call and kept in httpentity, so the
            // content type matches the body just written.
            httpentity = entity.build();
            httpentity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseJsonObject(NetworkResponse response, String json) {
        return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
    }
}
