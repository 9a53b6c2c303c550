/*
 * Reads, creates and updates the user's per-product metadata record over HTTP and turns it into
 * approval answers. Every public operation is submitted to the shared ListenableThreadPoolExecutor
 * and returns a ListenableFuture. Inside those tasks the methods block on each other's futures:
 * writeMetadata, checkMetadata, checkTermsApproval and requestApproval all start from
 * fetchMetadata. fetchMetadata can fall back to createMetadata on a 404, which in turn re-fetches
 * on a 409. Metadata fields are JSON arrays of objects, read either by searching for a key
 * (findInsertTimestamp) or by taking the last entry's key (findFieldState).
 */
package com.samsung.lib.s3o;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.samsung.lib.s3o.concurrent.ListenableFuture;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.activities.RequestApprovalActivity;
import com.samsung.lib.s3o.internal.concurrent.ListenableThreadPoolExecutor;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.samsung.lib.s3o.utils.UserApprovalRequest;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class S3OMetadataManager {
    // States found as keys in the email_opt array; requestApproval counts only subscribed as
    // approval.
    public static final String STATE_SUBSCRIBED = "subscribed";
    public static final String STATE_UNSUBSCRIBED = "unsubscribed";

    // Keys in the bundle that requestApproval returns.
    public static final String KEY_TERMS_APPROVED = "terms_approved";
    public static final String KEY_EMAIL_SUBSCRIBED = "email_subscribed";

    public static final String KEY_INTENT = "intent";

    public static final String METADATA_TERMS_VERSION = "tc_version";
    public static final String METADATA_EMAIL_OPT = "email_opt";

    private final ChinchillaClient mClient;
    // Obtained from getInstance, so every manager submits its tasks to the same executor.
    private final ListenableThreadPoolExecutor mExecutor = ListenableThreadPoolExecutor.getInstance();
    // Sent with every request built through buildS3ORequest.
    private final String mAuthToken;

    public static S3OMetadataManager create(@NonNull String clientId, @NonNull String authToken) {
        // Uses CHINCHILLA_BASE_URL, not any endpoint override from resources.
        return create(clientId, authToken, S3O.CHINCHILLA_BASE_URL);
    }

    public static S3OMetadataManager create(@NonNull String clientId, @NonNull String authToken, @NonNull String baseUrl) {
        return new S3OMetadataManager(ChinchillaClient.create(baseUrl, clientId), authToken);
    }

    @VisibleForTesting
    S3OMetadataManager(ChinchillaClient client, String authToken) {
        mClient = client;
        mAuthToken = authToken;
    }

    // With fetchIfExists false, a 409 reaches parseSuccessJsonObject and fails the future with a
    // ChinchillaError.
    ListenableFuture<JSONObject> createMetadata(final boolean fetchIfExists) {
        return mExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                String path = "/api/servicemetas/";
                RequestBody body = ChinchillaClient.createBody(Collections.singletonMap("product", mClient.getClientId()));
                Request request = mClient.buildS3ORequest(path, mAuthToken)
                        .post(body)
                        .build();
                Response response = mClient.newCall(request).execute();
                JSONObject result;
                // 409: metadata already exists for this product
                if(fetchIfExists && response.code() == 409) {
                    // Passes create=false so this fetch cannot call createMetadata again, which
                    // limits the 404/409 exchange to one round each way.
                    result = fetchMetadata(false).get();
                } else {
                    result = parseSuccessJsonObject(response);
                }
                return result;
            }
        });
    }

    public ListenableFuture<JSONObject> fetchMetadata() {
        return fetchMetadata(true);
    }

    public ListenableFuture<JSONObject> fetchMetadata(final boolean create) {
        return mExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                String path = "/api/servicemetas/my-product/";
                Request request = mClient.buildS3ORequest(path, mAuthToken)
                        .build();
                Response response = mClient.newCall(request).execute();
                // Stays null on a 404 when create is false, so fetchMetadata(false) callers must
                // accept a null record.
                JSONObject result = null;
                // 404: no metadata exists yet for this product
                if(response.code() == 404) {
                    // The 404 branch never reads the body, so it is closed here to release the
                    // response.
                    response.body().close();
                    if(create) {
                        // Passes fetchIfExists=true, so a 409 for an already existing record is
                        // answered by fetching that record.
                        result = createMetadata(true).get();
                    }
                } else {
                    result = parseSuccessJsonObject(response);
                }
                return result;
            }
        });
    }

    public ListenableFuture<JSONObject> writeMetadata(@NonNull Map<String, String> data) {
        // The body is built on the caller's thread, before the task runs, from the map's contents
        // at that moment.
        final RequestBody body = ChinchillaClient.createBody(data);
        return mExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                // Fetches the record, creating it if needed, to learn its id; the changes are then
                // sent as a PATCH to that record.
                long id = fetchMetadata(true).get().getLong("id");
                String path = "/api/servicemetas/" + id + "/";
                Request request = mClient.buildS3ORequest(path, mAuthToken)
                        .patch(body)
                        .build();
                return parseSuccessJsonObject(mClient.newCall(request).execute());
            }
        });
    }

    public ListenableFuture<Bundle> checkMetadata(@NonNull final MetadataCheck metadataCheck) {
        return mExecutor.submit(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                // A missing record yields an empty bundle; checks never create one.
                JSONObject metadata = fetchMetadata(false).get();
                Bundle result = new Bundle();
                if(metadata != null) {
                    for (String key : metadataCheck.containsChecks.keySet()) {
                        // A contains check stores the matching entry's timestamp string under the
                        // key, and nothing when no entry has that value.
                        String ts = findInsertTimestamp(metadata, key, metadataCheck.containsChecks.get(key));
                        if (ts != null) {
                            result.putString(key, ts);
                        }
                    }
                    for (String key : metadataCheck.latestChecks.keySet()) {
                        String val = findFieldState(metadata, key);
                        if (val != null) {
                            // A latest check stores whether the last entry's state equals the
                            // expected value, and nothing when the array is missing or empty. A
                            // key in both maps ends up holding this boolean.
                            result.putBoolean(key, val.equals(metadataCheck.latestChecks.get(key)));
                        }
                    }
                }
                return result;
            }
        });
    }

    public ListenableFuture<Boolean> checkTermsApproval(@NonNull final String currentTermsVersion) {
        return mExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A missing record reaches hasApprovedTerms as null, which gives false.
                JSONObject metadata = fetchMetadata(false).get();
                //noinspection ConstantConditions
                return hasApprovedTerms(metadata, currentTermsVersion);
            }
        });
    }

    public ListenableFuture<Bundle> requestApproval(@NonNull Context context, @NonNull final UserApprovalRequest request) {
        // Checked on the caller's thread so that bad arguments fail at once, not inside the
        // future.
        Preconditions.checkNotNull(context, "context can't be null");
        Preconditions.checkNotNull(request, "request can't be null");

        // Only the application context is captured by the task, which builds the intent later.
        final Context appContext = context.getApplicationContext();
        return mExecutor.submit(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                Bundle data = new Bundle();
                // If neither terms nor email is requested, the task makes no request and returns
                // an empty bundle.
                if (request.isTermsRequested() || request.isEmailRequested()) {
                    JSONObject metadata = fetchMetadata(true).get();
                    boolean termsApproved = true;
                    if(request.isTermsRequested()) {
                        //noinspection ConstantConditions
                        termsApproved = hasApprovedTerms(metadata, request.getTermsVersion());
                        data.putBoolean(KEY_TERMS_APPROVED, termsApproved);
                    }
                    boolean emailApproved = true;
                    if(request.isEmailRequested()) {
                        // Approved only when the latest email_opt state is subscribed; a missing
                        // array counts as not approved.
                        emailApproved = STATE_SUBSCRIBED.equals(findFieldState(metadata, METADATA_EMAIL_OPT));
                        data.putBoolean(KEY_EMAIL_SUBSCRIBED, emailApproved);
                    }
                    // Example: terms version 2 is requested but tc_version holds only version 1,
                    // and the latest email state is subscribed. Then termsApproved is false and
                    // emailApproved is true, so the bundle gets terms_approved false,
                    // email_subscribed true and an intent.
                    if(!termsApproved || !emailApproved) {
                        UserApprovalRequest.Builder builder = request.buildUpon();
                        // Parts already approved are dropped from the copied request, so the
                        // activity asks only for what is missing.
                        if (termsApproved) {
                            builder.requestTermsApproval(null);
                        }
                        if (emailApproved) {
                            builder.requestEmailApproval(false);
                        }
                        RequestApprovalActivity.Builder activityBuilder = new RequestApprovalActivity.Builder(
                                mClient.getClientId(), mAuthToken, builder.build())
                                .setMetadataId(metadata.getLong("id"))
                                .setChinchillaUrl(mClient.getBaseUrl().toString());
                        // A failed name lookup is ignored and the activity is built without a
                        // first name.
                        try {
                            activityBuilder.setUserFirstName(fetchUserFirstName().get());
                        } catch (InterruptedException | ExecutionException e) {
                            // Continue without a name
                        }
                        Intent intent = activityBuilder.buildIntent(appContext);
                        data.putParcelable(KEY_INTENT, intent);
                    }
                }
                return data;
            }
        });
    }

    @VisibleForTesting
    boolean hasApprovedTerms(JSONObject metadata, String version) {
        // True when any tc_version entry has the version as a key. For example, [{"1.0":"t1"}]
        // counts as approved for version 1.0 but not for 2.0.
        return findInsertTimestamp(metadata, METADATA_TERMS_VERSION, version) != null;
    }

    @VisibleForTesting
    String findInsertTimestamp(JSONObject metadata, String field, String value) {
        String timestamp = null;
        if(metadata != null) {
            try {
                // Entries are scanned in order and the first object that holds the value as a key
                // wins. Null metadata, a missing or non-array field, or a non-object entry met
                // before a match all end in null, since JSONException is swallowed.
                JSONArray items = metadata.getJSONArray(field);
                int count = items.length();
                for(int i = 0; i < count; ++i) {
                    JSONObject obj = items.getJSONObject(i);
                    if(obj.has(value)) {
                        timestamp = obj.getString(value);
                        break;
                    }
                }
            } catch (JSONException ignored) {}
        }
        return timestamp;
    }

    @VisibleForTesting
    String findFieldState(JSONObject metadata, String field) {
        String fieldState = null;
        if(metadata != null) {
            try {
                JSONArray states = metadata.getJSONArray(field);
                int len = states.length();
                if (len != 0) {
                    // Only the last entry counts; for example,
                    // [{"subscribed":"t1"},{"unsubscribed":"t2"}] gives unsubscribed.
                    JSONObject state = states.getJSONObject(len - 1);
                    if (state.length() != 0) {
                        // Takes the first key of that entry, so each entry is read as holding a
                        // single key; an empty last entry yields null.
                        fieldState = state.keys().next();
                    }
                }
            } catch (JSONException ignored) {}
        }
        return fieldState;
    }

    @VisibleForTesting
    ListenableFuture<String> fetchUserFirstName() {
        return mExecutor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                Request request = mClient.buildS3ORequest("/api/users/me/", mAuthToken)
                        .build();
                Response response = mClient.newCall(request).execute();
                // Unlike showWelcomeToast, a missing first_name fails this future.
                return parseSuccessJsonObject(response).getString("first_name");
            }
        });
    }

    static JSONObject parseSuccessJsonObject(Response response) throws IOException, JSONException, ChinchillaError {
        // The body is read before the status check so that an error response can be parsed into
        // the ChinchillaError.
        String responseData = ChinchillaClient.readJsonString(response.body());
        if(!response.isSuccessful()) {
            throw ChinchillaError.fromJsonString(response.code(), responseData);
        }
        // A null body string becomes empty JSON text, which org.json rejects with a JSONException.
        return new JSONObject(responseData == null ? "" : responseData);
    }

    // Duplicate keys overwrite each other, so the last value set for a key is the one checked.
    public static class MetadataCheckBuilder {
        private final HashMap<String,String> mSetFields = new HashMap<>();
        private final HashMap<String,String> mStateFields  = new HashMap<>();

        public MetadataCheckBuilder checkContainsValue(String key, String value) {
            mSetFields.put(key, value);
            return this;
        }

        public MetadataCheckBuilder checkLatestValue(String key, String value) {
            mStateFields.put(key, value);
            return this;
        }

        public MetadataCheck build() {
            return new MetadataCheck(
                    Collections.unmodifiableMap(mSetFields),
                    Collections.unmodifiableMap(mStateFields)
            );
        }
    }

    public static class MetadataCheck {
        /**
         * Both maps are keyed by metadata field name. containsChecks holds a value to search for
         * anywhere in that field's array; latestChecks holds the expected latest state.
         */
        final Map<String, String> containsChecks;
        final Map<String, String> latestChecks;

        MetadataCheck(Map<String, String> containsChecks, Map<String, String> latestChecks) {
            this.containsChecks = containsChecks;
            this.latestChecks = latestChecks;
        }
    }
}
