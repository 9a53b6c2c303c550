/*
 * Loads font files from the app's assets, caches them, and applies them to TextViews found by id
 * under a View or Activity, or given directly. Every setter loads the font once through the
 * synchronized get and then sets it on each view. Views not found are skipped, and a view that is
 * not a TextView throws ClassCastException.
 */
package com.samsung.lib.s3o.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.IdRes;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TypefaceUtil {

    public static final String MONTSERRAT_REGULAR = "fonts/Montserrat-Regular.ttf";
    public static final String MONTSERRAT_BOLD = "fonts/Montserrat-Bold.ttf";
    public static final String MONTSERRAT_LIGHT = "fonts/Montserrat-Light.ttf";

    /**
     * Default regular typeface path, {@link #MONTSERRAT_REGULAR}.
     */
    public static final String DEFAULT_REGULAR = MONTSERRAT_REGULAR;

    /**
     * Default bold typeface path, {@link #MONTSERRAT_BOLD}.
     */
    public static final String DEFAULT_BOLD = MONTSERRAT_BOLD;

    /**
     * Default light typeface path, {@link #MONTSERRAT_LIGHT}.
     */
    public static final String DEFAULT_LIGHT = MONTSERRAT_LIGHT;

    /**
     * Has no members and is kept only in source, so it marks the path arguments below for tools
     * and has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypefacePath {
    }

    /**
     * Keyed by the hashCode of the asset path and guarded by the lock that get holds.
     */
    private static final SparseArray<Typeface> sCache = new SparseArray<>();

    /**
     * Synchronized on the class, so two threads asking for the same path do not both load it and
     * both write the cache. A load that returns null throws and leaves the cache unchanged.
     */
    public static synchronized Typeface get(Context context, @TypefacePath String typefacePath) {

        final int key = typefacePath.hashCode();
        Typeface typeface = sCache.get(key);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), typefacePath);
            if (typeface == null) {
                throw new IllegalArgumentException("Not a typeface path");
            }
            sCache.put(key, typeface);
        }
        return typeface;
    }

    /**
     * Ids are searched only within this view's own hierarchy; an id that finds nothing gives null
     * and is skipped.
     */
    public static void setTypeface(View view, @TypefacePath String pathToFont,
                                   @IdRes int... viewIds) {
        Context context = view.getContext();
        final Typeface tf = get(context, pathToFont);

        for (int viewId : viewIds) {
            View v = view.findViewById(viewId);
            setViewTypeface(v, tf);
        }
    }

    public static void setTypeface(Activity context, @TypefacePath String pathToFont,
                                   @IdRes int... viewIds) {

        final Typeface tf = get(context, pathToFont);

        for (int viewId : viewIds) {
            View v = context.findViewById(viewId);
            setViewTypeface(v, tf);
        }
    }

    /**
     * An empty argument list does nothing; otherwise the context for loading the font comes from
     * the first view.
     */
    public static void setTypeface(@TypefacePath String pathToFont, View... views) {

        if (views.length != 0) {

            final Typeface tf = get(views[0].getContext(), pathToFont);

            for (View v : views) {

                setViewTypeface(v, tf);

            }
        }
    }

    /**
     * A null view is ignored, while any non-null view that is not a TextView fails the cast and
     * throws.
     */
    private static void setViewTypeface(View view, Typeface typeface)
            throws ClassCastException {
        if (view != null) {
            TextView tv = (TextView) view;
            tv.setTypeface(typeface);
        }
    }
}
