/*
 * Fetches a paged JSON list with GET and turns each element of its items array into a model
 * through the given factory. The response's next link, and for likeable models its liked_ids, are
 * folded into the ResourceList passed to the listener. Turning caching off both stops Volley from
 * caching the request and sends a no-cache header.
 */
package com.samsung.galaxylife.api;

import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Entity;
import com.samsung.galaxylife.models.Likeable;
import com.samsung.galaxylife.models.ModelFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceListRequest<T> extends GLAuthenticatedRequest<ResourceList<T>> {
    private final ModelFactory<T> mFactory;
    private boolean mIsCaching = true;

    public ResourceListRequest(String aUrlPath, ModelFactory<T> aFactory, GLConfiguration aConfig,
             Location aLocation, Response.Listener<ResourceList<T>> aListener, Response.ErrorListener aErrorListener, Boolean aIsCaching) {
        super(Method.GET, aUrlPath, aConfig, aLocation, aListener, aErrorListener);
        // aIsCaching is unboxed here, so it has to be non-null.
        if (!aIsCaching) setShouldCache(false);
        mFactory = aFactory;
        mIsCaching = aIsCaching;
    }

    @Override
    protected Response<ResourceList<T>> parseJsonObject(NetworkResponse aNetworkResponse, String aJsonString) {
        Response<ResourceList<T>> localResponse;

        try {
            JSONObject localResponseObject = new JSONObject(aJsonString);

            String localNextUri = null;
            // isNull is true both for a missing key and for JSON null, so either case leaves the
            // next URI null.
            if (!localResponseObject.isNull("next")) {
                localNextUri = localResponseObject.optString("next");
            }

            // A missing or non-array items field throws JSONException, which becomes a ParseError.
            JSONArray localItemsJsonArray = localResponseObject.getJSONArray("items");
            List<T> localItems = new ArrayList<T>();

            int localItemsCount = localItemsJsonArray.length();
            boolean isLikeable = false;
            for (int i = 0; i < localItemsCount; i++) {
                T currentItem = mFactory.fromJsonObject(localItemsJsonArray.getJSONObject(i));
                // One likeable item is enough to turn on the liked_ids pass below, which then
                // treats every item as an Entity.
                if (currentItem instanceof Likeable) {
                    isLikeable = true;
                }
                localItems.add(currentItem);
            }

            // If there were liked_ids in this response, map them to the items
            if (isLikeable && localResponseObject.has("liked_ids")) {
                List<Entity> entities = (List<Entity>)localItems;
                // Items are indexed by id; when ids repeat, only the last item with that id is
                // kept and can be marked.
                Map<Long,Entity> entityMap = new HashMap<Long,Entity>();
                for (Entity entity : entities) {
                    entityMap.put(entity.getId(), entity);
                }

                JSONArray likedIds = localResponseObject.optJSONArray("liked_ids");
                // Ids without a matching item are skipped, e.g. items 5 and 7 with liked_ids [7,
                // 9] mark only item 7.
                for (int i = 0; i < likedIds.length(); i++) {
                    long likedId = likedIds.getLong(i);
                    if (entityMap.containsKey(likedId)) {
                        ((Likeable) entityMap.get(likedId)).setLiked(true);
                    }
                }

            }

            ResourceList<T> localResourceList = new ResourceList<T>(localItems, localNextUri);
            // The response's cache headers decide how Volley stores this result.
            localResponse = Response.success(localResourceList,
                HttpHeaderParser.parseCacheHeaders(aNetworkResponse));

        } catch (JSONException localException) {
            localResponse = Response.error(new ParseError(localException));
        }

        return localResponse;
    }

    @Override
    protected Map<String, String> buildHeaders() {
        Map<String, String> localHeadersMap = super.buildHeaders();

        if (!mIsCaching) {
            localHeadersMap.put("Cache-Control", "no-cache");
        }

        return localHeadersMap;
    }
}
