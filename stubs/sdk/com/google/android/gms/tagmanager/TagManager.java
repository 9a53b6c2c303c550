/*
 * Stand-in for Google Tag Manager's TagManager. There is no Tag Manager server to fetch a
 * container from, so a container is always its default: the raw resource the caller names,
 * read as a JSON object of keys to values. A resource that can't be read or parsed gives a
 * failed Status with the reason.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TagManager {
    private final Context mContext;

    private TagManager(Context context) {
        mContext = context;
    }

    public static TagManager getInstance(Context context) {
        return new TagManager(context.getApplicationContext());
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId,
            int defaultContainerResourceId) {
        ContainerHolder holder;
        // The raw resource is read and parsed on the calling thread before this returns, not
        // loaded in the background as the Tag Manager class does.
        try (InputStream in = mContext.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            JSONObject values = new JSONObject(out.toString("UTF-8"));
            holder = new ContainerHolder(new Status(Status.SUCCESS, null), new Container(values));
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            holder = new ContainerHolder(new Status(Status.ERROR,
                    "Container " + containerId + ": " + e), null);
        }
        return new PendingResult<>(holder);
    }
}
