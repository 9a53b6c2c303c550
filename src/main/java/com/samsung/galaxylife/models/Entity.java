/*
 * Base for content items that report an id and a Type. Static helpers turn a prefixed item id
 * string into a Type, strip the prefix, and build the Intent for the screen that matches a Type.
 */
package com.samsung.galaxylife.models;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.samsung.galaxylife.ContestActivity;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.FeatureActivity;

/**
 * Entity base class. The first character of an item id tells its type,
 * which is used to move between DealActivity, FeatureActivity and ContestActivity.
 */
public abstract class Entity {
    public enum Type {
        DEAL('p'), ARTICLE('a'), CONTEST('c'), INVALID('z'), REBATE('r');
        private char type;

        Type(char type) {
            this.type = type;
        }

        public char getType() {
            return type;
        }

        /**
         * Matching ignores case, so 'P' and 'p' both give DEAL; any character with no constant,
         * such as 'x', gives INVALID.
         */
        public static Type fromChar(char type) {
            for (Type candidate : Type.values()) {
                if (Character.toLowerCase(type) == candidate.getType()) {
                    return candidate;
                }
            }
            return INVALID;
        }
    }

    public abstract long getId();

    public abstract Type getType();

    /**
     * A null or empty id gives INVALID; otherwise only the first character counts, so "a17" gives
     * ARTICLE.
     */
    public static Type getType(String itemId) {
        Type type;
        if (TextUtils.isEmpty(itemId)) {
            type = Type.INVALID;
        } else {
            char prefix = Character.toLowerCase(itemId.charAt(0));
            type = Type.fromChar(prefix);
        }
        return type;
    }

    /**
     * Null or empty input is returned unchanged, and "c9" gives "9".
     */
    public static String getItemId(String itemId) {
        // Removes the prefix character from an item id and returns the actual id.
        String newString = !TextUtils.isEmpty(itemId) ? itemId.substring(1) : itemId;
        return newString;
    }

    /**
     * Returns null for INVALID and REBATE, which fall through to the empty default branch, so
     * callers must check the result.
     */
    public static Intent newIntent(Context context, String itemId, Type type) {
        Intent intent = null;
        switch (type) {
            case DEAL:
                intent = DealActivity.newIntent(context, itemId);
                break;
            case ARTICLE:
                intent = FeatureActivity.newIntent(context, itemId);
                break;
            case CONTEST:
                intent = ContestActivity.newIntent(context, itemId);
                break;
            default:
        }
        return intent;
    }
}
