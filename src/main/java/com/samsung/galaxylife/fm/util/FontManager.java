/*
 * Applies typefaces loaded from asset font files to text views found by id under an activity, a
 * view or a dialog, or passed in directly. The public setTypeface overloads create a new Typeface
 * from assets on every call. The getRoboto getters instead load each of four faces once into a
 * static field and return that same instance afterward. Menu item titles are restyled by wrapping
 * the title in a span that carries the light face.
 */
package com.samsung.galaxylife.fm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.samsung.galaxylife.util.CustomTypefaceSpan;

public class FontManager {
    public static final String ROBOTO_REGULAR_PATH = "fonts/Roboto-Regular.ttf";
    public static final String ROBOTO_THIN_PATH = "fonts/Roboto-Thin.ttf";
    public static final String ROBOTO_MEDIUM_PATH = "fonts/Roboto-Medium.ttf";
    public static final String ROBOTO_LIGHT_PATH = "fonts/Roboto-Light.ttf";
    public static final String ROBOTO_BOLD_PATH = "fonts/Roboto-Bold.ttf";
    public static final String ROBOTO_BLACK_PATH = "fonts/Roboto-Black.ttf";
    public static final String BAR_CODE_FONT_PATH = "fonts/EAN_13_Half_Height.ttf";

    private static Typeface robotoRegular;
    private static Typeface robotoLight;
    private static Typeface robotoThin;
    private static Typeface robotoMedium;

    /**
     * Every id must resolve to a TextView in the activity's layout. A missing view is not skipped
     * here, unlike the other overloads.
     */
    public static void setTypeface(Activity activity, String fontPath, Integer... ids) {
        Typeface font = Typeface.createFromAsset(activity.getAssets(), fontPath);
        for (Integer id : ids) {
            TextView view = (TextView) activity.findViewById(id);
            view.setTypeface(font);
        }
    }

    /**
     * Ids with no matching view are skipped by the private helper, and the style is fixed to
     * NORMAL.
     */
    public static void setTypeface(View parentView, String fontPath, Integer... ids) {
        Typeface font = Typeface.createFromAsset(parentView.getContext().getAssets(), fontPath);
        for (Integer id : ids) {
            setTypeface(parentView.findViewById(id), font, Typeface.NORMAL);
        }
    }

    /**
     * Same as the overload above, but the caller picks the style, such as Typeface.BOLD.
     */
    public static void setTypeface(View parentView, int style, String fontPath, Integer... ids) {
        Typeface font = Typeface.createFromAsset(parentView.getContext().getAssets(), fontPath);
        for (Integer id : ids) {
            setTypeface(parentView.findViewById(id), font, style);
        }
    }

    /**
     * Because the argument is typed TextView, overload resolution picks the TextView helper. Null
     * entries are skipped.
     */
    public static void setTypeface(View parentView, String fontPath, TextView... views) {
        Typeface font = Typeface.createFromAsset(parentView.getContext().getAssets(), fontPath);
        for (TextView view : views) {
            setTypeface(view, font, Typeface.NORMAL);
        }
    }

    public static void setTypeface(Dialog parentView, String fontPath, Integer... ids) {
        Typeface font = Typeface.createFromAsset(parentView.getContext().getAssets(), fontPath);
        for (Integer id : ids) {
            setTypeface(parentView.findViewById(id), font, Typeface.NORMAL);
        }
    }

    /**
     * A null view casts to a null TextView and is skipped. A non-null view that is not a TextView
     * throws ClassCastException.
     */
    private static void setTypeface(View view, Typeface font, int style) {
        TextView tv = (TextView) view;
        if (tv != null) {
            tv.setTypeface(font, style);
        }
    }

    private static void setTypeface (TextView view, Typeface font, int style){
        if (view  != null) {
            view.setTypeface(font, style);
        }
    }

    public static Typeface getRobotoLight(Context context) {
        // The context is used only on the first call. Later calls return the cached face whatever
        // context is passed.
        if (robotoLight == null) {
            robotoLight = Typeface.createFromAsset(context.getAssets(), ROBOTO_LIGHT_PATH);
        }
        return robotoLight;
    }

    public static Typeface getRobotoThin(Context context) {
        if (robotoThin == null) {
            robotoThin = Typeface.createFromAsset(context.getAssets(), ROBOTO_THIN_PATH);
        }
        return robotoThin;
    }

    public static Typeface getRobotoRegular(Context context) {
        if (robotoRegular == null) {
            robotoRegular = Typeface.createFromAsset(context.getAssets(), ROBOTO_REGULAR_PATH);
        }
        return robotoRegular;
    }

    public static Typeface getRobotoMedium(Context context) {
        if (robotoMedium == null) {
            robotoMedium = Typeface.createFromAsset(context.getAssets(), ROBOTO_MEDIUM_PATH);
        }
        return robotoMedium;
    }

    // To set fonts of actionbar menu items
    public static void applyFontToMenuItem(Activity activity, MenuItem mi) {
        // This loads the light face from assets on each call instead of reusing getRobotoLight's
        // cached instance.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), FontManager.ROBOTO_LIGHT_PATH);
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        // The span covers the whole title from 0 to its length. EXCLUSIVE_INCLUSIVE means text
        // inserted at the end also takes the font.
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }
}
