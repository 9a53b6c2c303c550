/*
 * Declares how a model is built from a JSON object, and gives stateless factories a Parcelable
 * base that writes nothing.
 */
package com.samsung.galaxylife.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a model from its JSON. Factories are Parcelable so loaders can keep them in their
 * argument bundles.
 */
public interface ModelFactory<T> extends Parcelable {

    /**
     * Implementations report JSON they cannot read by throwing JSONException.
     */
    T fromJsonObject(JSONObject json) throws JSONException;

    /**
     * Base of the stateless factories: there is nothing to write, and each subclass's CREATOR
     * hands back its shared instance.
     */
    abstract class Base<T> implements ModelFactory<T> {

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
