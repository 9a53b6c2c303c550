/*
 * Reads and updates a per-user, per-client metadata record on the Chinchilla service and answers
 * consent questions from it. Each public operation runs as a Callable on the shared
 * ListenableThreadPoolExecutor and returns a ListenableFuture, and several of them block inside
 * that task on further futures from this class. fetchMetadata and createMetadata call each other
 * with their flag turned off, so a missing record is created once and a conflict on creation leads
 * to one more fetch, never a loop. requestApproval combines the lookups of findInsertTimestamp and
 * findFieldState with a UserApprovalRequest to build an intent for RequestApprovalActivity.
 */
package com.samsung.lib.s3osamsung;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.samsung.lib.s3osamsung.activities.RequestApprovalActivity;
import com.samsung.lib.s3osamsung.concurrent.ListenableFuture;
import com.samsung.lib.s3osamsung.concurrent.ListenableThreadPoolExecutor;
import com.samsung.lib.s3osamsung.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3osamsung.utils.UserApprovalRequest;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S3OMetadataManager {

    /**
     * These field names and states match the keys and values produced by
     * UserApprovalRequest.buildRequestParams, so those params can be passed straight to
     * writeMetadata.
     */
    public static final String METADATA_TERMS_VERSION = "tc_version";
    public static final String METADATA_EMAIL_OPT = "email_opt";
    public static final String STATE_SUBSCRIBED = "subscribed";
    public static final String STATE_UNSUBSCRIBED = "unsubscribed";

    /**
     * Keys of the Bundle returned by requestApproval. Each is present only when its check ran or
     * an approval screen is needed.
     */
    public static final String KEY_TERMS_APPROVED = "terms_approved";
    public static final String KEY_EMAIL_SUBSCRIBED = "email_subscribed";
    public static final String KEY_INTENT = "intent";

    public static S3OMetadataManager create(@NonNull String clientId, @NonNull String authToken, @NonNull String chinchillaUrl) {
        return new S3OMetadataManager(ChinchillaClient.create(chinchillaUrl, clientId), authToken);
    }

    public static S3OMetadataManager create(@NonNull ChinchillaClient client, @NonNull String authToken) {
        return new S3OMetadataManager(client, authToken);
    }

    private final ChinchillaClient mClient;
    private final String mAuthToken;
    /**
     * A shared instance; every task here, including the nested fetch and create calls, is
     * submitted to it.
     */
    private final ListenableThreadPoolExecutor mExecutor = ListenableThreadPoolExecutor.getInstance();

    @VisibleForTesting
    S3OMetadataManager(ChinchillaClient client, String authToken) {
        mClient = client;
        mAuthToken = authToken;
    }

    ListenableFuture<JSONObject> createMetadata(final boolean fetchOnConflict) {
        return mExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                String url = "/api/servicemetas/";
                // The record is created for this client's product id. A 409 answer means one
                // already exists.
                Map<String, String> params = Collections.singletonMap("product", mClient.getClientId());
                RequestBody body = ChinchillaClient.createBody(params);
                Request request = mClient.buildS3ORequest(url, mAuthToken).post(body).build();

                Response response = mClient.newCall(request).execute();

                // fetchMetadata(false) is used so that a later 404 returns null instead of
                // creating again. Starting from fetchMetadata(true), this bounds the exchange to
                // fetch 404, create 409, fetch: three requests at most.
                if (fetchOnConflict && response.code() == 409) {
                    // Conflict indicates that the metadata was already created.
                    // So request it again.
                    return fetchMetadata(false).get();
                }
                return parseSuccessJsonObject(response);
            }
        });
    }

    public ListenableFuture<JSONObject> fetchMetadata() {
        return fetchMetadata(true);
    }

    public ListenableFuture<JSONObject> fetchMetadata(final boolean createOnMissing) {
        return mExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                String url = "/api/servicemetas/my-product/";
                Request request = mClient.buildS3ORequest(url, mAuthToken).build();

                Response response = mClient.newCall(request).execute();
                if (response.code() == 404) {
                    // The unparsed 404 body is closed here. With createOnMissing false, the future
                    // yields null rather than an error.
                    response.body().close();
                    return createOnMissing ? createMetadata(true).get() : null;
                }
                return parseSuccessJsonObject(response);
            }
        });
    }

    public ListenableFuture<JSONObject> writeMetadata(@NonNull Map<String, String> values) {
        // The body is built on the caller's thread. The task then looks up the record id, creating
        // the record if it is missing, so the PATCH goes to /api/servicemetas/<id>/.
        final RequestBody body = ChinchillaClient.createBody(values);

        return mExecutor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                long metadataId = fetchMetadata(true).get().getLong("id");
                String url = "/api/servicemetas/" + String.valueOf(metadataId) + "/";
                Request request = mClient.buildS3ORequest(url, mAuthToken).patch(body).build();

                return parseSuccessJsonObject(mClient.newCall(request).execute());
            }
        });
    }

    public ListenableFuture<Bundle> checkMetadata(@NonNull final MetadataCheck checks) {
        return mExecutor.submit(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                // fetchMetadata(false) is used, so a user without a record gets an empty Bundle
                // and no record is created.
                JSONObject metadata = fetchMetadata(false).get();

                Bundle output = new Bundle();
                if (metadata != null) {
                    Set<Entry<String, String>> entries = checks.containsChecks.entrySet();
                    Iterator<Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        // A contains check stores the insertion timestamp string under the field
                        // name. A field whose value was never inserted is left out of the Bundle.
                        String timestamp = findInsertTimestamp(metadata, key, entry.getValue());
                        if (timestamp != null) {
                            output.putString(key, timestamp);
                        }
                    }

                    entries = checks.latestChecks.entrySet();
                    iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        // A latest check stores true only when the newest entry's key equals the
                        // expected value, and unset fields are omitted. A field named in both maps
                        // ends up holding this boolean, since it is written second.
                        String state = findFieldState(metadata, key);
                        if (state != null) {
                            output.putBoolean(key, state.equals(entry.getValue()));
                        }
                    }
                }
                return output;
            }
        });
    }

    public ListenableFuture<Boolean> checkTermsApproval(@NonNull final String version) {
        return mExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject metadata = fetchMetadata(false).get();
                return hasApprovedTerms(metadata, version);
            }
        });
    }

    public ListenableFuture<Bundle> requestApproval(@NonNull Context context, @NonNull final UserApprovalRequest request) {
        // Only the application context is captured, because the intent is built later on an
        // executor thread.
        final Context appContext = context.getApplicationContext();
        return mExecutor.submit(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                // Both checks default to passed, so when nothing is requested the Bundle comes
                // back empty and no intent is built.
                boolean termsCheckPassed = true;
                boolean emailCheckPassed = true;
                Bundle bundle = new Bundle();

                if (request.isTermsRequested() || request.isEmailRequested()) {
                    // Only fetch if we have something to check
                    JSONObject metadata = fetchMetadata(true).get();

                    if (request.isTermsRequested()) {
                        termsCheckPassed = hasApprovedTerms(metadata, request.getTermsVersion());
                        bundle.putBoolean(KEY_TERMS_APPROVED, termsCheckPassed);
                    }

                    if (request.isEmailRequested()) {
                        final String emailOpt = findFieldState(metadata, METADATA_EMAIL_OPT);
                        // Only a latest entry of "subscribed" passes. A missing field and an
                        // "unsubscribed" entry both fail.
                        emailCheckPassed = STATE_SUBSCRIBED.equals(emailOpt);
                        bundle.putBoolean(KEY_EMAIL_SUBSCRIBED, emailCheckPassed);
                    }

                    if (!termsCheckPassed || !emailCheckPassed) {
                        // filter out anything we've already approved
                        UserApprovalRequest.Builder builder = request.buildUpon();
                        // Passed checks are cleared from the copied request so the approval screen
                        // asks only for what is still missing. For example, terms approved but
                        // email not yet subscribed leaves only the email request.
                        if (termsCheckPassed) {
                            builder.requestTermsApproval(null);
                        }
                        if (emailCheckPassed) {
                            builder.requestEmailApproval(false);
                        }

                        RequestApprovalActivity.Builder approvalBuilder = new RequestApprovalActivity.Builder(mClient.getBaseUrl()
                                .toString(), mClient.getClientId(), mAuthToken, builder.build())
                                .setMetadataId(metadata.getLong("id"))
                                .setChinchillaUrl(mClient.getBaseUrl().toString());
                        try {
                            // The first name is optional: if the lookup fails, the intent is built
                            // without it.
                            approvalBuilder.setUserFirstName(fetchUserFirstName().get());
                        } catch (InterruptedException | ExecutionException ignored) {}
                        bundle.putParcelable(KEY_INTENT, approvalBuilder.buildIntent(appContext));
                    }
                }
                return bundle;
            }
        });
    }

    boolean hasApprovedTerms(JSONObject metadata, String version) {
        // Terms count as approved when any entry in tc_version has the exact version as its key,
        // whatever later entries say.
        return findInsertTimestamp(metadata, METADATA_TERMS_VERSION, version) != null;
    }

    @Nullable
    String findInsertTimestamp(JSONObject metadata, String set, String value) {
        // Returns null when metadata is null, the field is absent, the array does not hold
        // objects, or no element has the value as a key. For example, with
        // {"tc_version":[{"2":"t1"},{"3":"t2"}]} and value "3", the scan reaches the second
        // element and returns "t2".
        if (metadata != null) {
            try {
                JSONArray array = metadata.getJSONArray(set);
                final int length = array.length();
                for (int i = 0; i < length; ++i) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.has(value)) {
                        return object.getString(value);
                    }
                }
            } catch (JSONException ignored) {}
        }
        return null;
    }

    @Nullable
    String findFieldState(JSONObject metadata, String field) {
        String state = null;
        // For example, {"email_opt":[{"subscribed":"t1"},{"unsubscribed":"t2"}]} yields
        // "unsubscribed". An empty last object, an empty array or a missing field yields null.
        if (metadata != null) {
            try {
                JSONArray array = metadata.getJSONArray(field);
                final int length = array.length();
                if (length == 0) {
                    // a zero length indicates that this is not set.
                    return null;
                }
                // Get the most recent result; this relies on Chinchilla inserting new values at the end.
                JSONObject object = array.getJSONObject(length - 1);
                if (object.length() > 0) {
                    // The state is the first key of the latest entry.
                    state = object.keys().next();
                }
            } catch (JSONException ignored) {}
        }
        return state;
    }

    ListenableFuture<String> fetchUserFirstName() {
        return mExecutor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String uri = "/api/users/me/";
                Request request = mClient.buildS3ORequest(uri, mAuthToken).build();
                // A non-success response fails the future with ChinchillaError, and a body without
                // first_name fails it with JSONException.
                return parseSuccessJsonObject(mClient.newCall(request).execute()).getString("first_name");
            }
        });
    }

    static JSONObject parseSuccessJsonObject(Response response) throws IOException, JSONException, ChinchillaError {
        // The body is read before the status check so that an error body can be turned into a
        // ChinchillaError.
        String responseString = ChinchillaClient.readJsonString(response.body());
        if (!response.isSuccessful()) {
            throw ChinchillaError.fromJsonString(response.code(), responseString);
        }

        // A null body becomes an empty string, which the JSONObject constructor rejects with
        // JSONException, so this method never returns null.
        if (responseString == null) {
            responseString = "";
        }
        return new JSONObject(responseString);
    }

    /**
     * An immutable pair of maps from field name to expected value, read by checkMetadata.
     */
    public static class MetadataCheck {
        final Map<String, String> containsChecks;
        final Map<String, String> latestChecks;

        MetadataCheck(Map<String, String> containsChecks, Map<String, String> latestChecks) {
            this.containsChecks = containsChecks;
            this.latestChecks = latestChecks;
        }
    }

    public static class MetadataCheckBuilder {
        private final HashMap<String, String> mSetFields = new HashMap<>();
        private final HashMap<String, String> mStateFields = new HashMap<>();

        /**
         * Checks are keyed by field, so a second call for the same field replaces the earlier
         * value.
         */
        public MetadataCheckBuilder checkContainsValue(String field, String value) {
            mSetFields.put(field, value);
            return this;
        }

        public MetadataCheckBuilder checkLatestValue(String field, String value) {
            mStateFields.put(field, value);
            return this;
        }

        public MetadataCheck build() {
            Map<String, String> setFields = Collections.unmodifiableMap(mSetFields);
            Map<String, String> stateFields = Collections.unmodifiableMap(mStateFields);
            return new MetadataCheck(setFields, stateFields);
        }
    }
}
