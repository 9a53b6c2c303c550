/*
 * Caches deals that are tied to store locations in a local SQLite table, builds geofences around
 * those stores, and limits how many deal notifications may fire each day. fromDealList reduces a
 * deal list to one entry per store, writeCachedDeals replaces the table with that set, and the two
 * readCachedDeal methods rebuild entries through fromCursorRow, which depends on the column order
 * in PROJECTION. Each geofence request id embeds the store id, which is also the row's _ID, so
 * getNearbyDealId's result can be passed to readCachedDeal. DailyHelper keeps a per-day budget, a
 * next-allowed time and the ids of notified deals in shared preferences. Its checkState must run
 * before canNotify or markNotified, because only checkState starts a new day's budget.
 */
package com.samsung.galaxylife.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Merchant;
import com.samsung.galaxylife.models.Store;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A deal tied to a store location, cached in a local database so that a
 * notification can be produced when a geofence around the store is entered.
 */
public class NearbyDeal {
    static final String TAG = "NearbyDeal";

    /**
     * Column names for the cache table. The inherited _ID column holds the store id, as
     * toContentValues shows, so a table has at most one row per store.
     */
    public static abstract class Entry implements BaseColumns {
        public static final String TABLE_NAME = "nearby";
        public static final String COLUMN_DEAL_ID = "deal_id";
        public static final String COLUMN_DEAL_TITLE = "deal_title";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
    }

    /**
     * Owns the schema. Any change of DATABASE_VERSION, up or down, drops the table and recreates
     * it empty.
     */
    public static class DbHelper extends SQLiteOpenHelper {
        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "nearby.db";

        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + Entry.TABLE_NAME + " (" +
                        Entry._ID + " INTEGER PRIMARY KEY," +
                        Entry.COLUMN_DEAL_ID + " INTEGER," +
                        Entry.COLUMN_DEAL_TITLE + " TEXT," +
                        Entry.COLUMN_LATITUDE + " REAL," +
                        Entry.COLUMN_LONGITUDE + " REAL" +
                        " );";

        static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + Entry.TABLE_NAME;

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Opens a new helper for each call and runs the callback while the database is open. In
         * writable mode the work runs inside a transaction, which commits only if the callback
         * calls setTransactionSuccessful before it returns; otherwise endTransaction rolls it
         * back. Exceptions from the callback propagate after cleanup, and the callback must not
         * keep the database, because it is closed afterwards.
         */
        public static void withOpenDatabase(@NonNull Context context, @NonNull OnDatabaseOpenCallback callback, boolean writable) {
            DbHelper dbHelper = new DbHelper(context);
            SQLiteDatabase db = null;
            try {
                // Opening the database is what triggers onCreate on first use, or
                // onUpgrade/onDowngrade after a version change.
                db = writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
                // put in a transaction if we're writing
                if (writable)
                    db.beginTransaction();
                try {
                    callback.onDatabaseOpen(db);
                }
                finally {
                    // The transaction is ended in this inner finally, so it is finished before the
                    // database is closed in the outer one.
                    if (writable)
                        db.endTransaction();
                }
            }
            finally {
                if (db != null)
                    db.close();
                dbHelper.close();
            }
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * Drops and recreates the table rather than migrating it. Nothing is lost that
         * writeCachedDeals does not rewrite in full on its next call.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }

        /**
         * SQLiteOpenHelper's default onDowngrade throws, so routing it through onUpgrade lets a
         * lower version open with an empty table.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        interface OnDatabaseOpenCallback {
            void onDatabaseOpen(SQLiteDatabase db);
        }
    }

    /**
     * The order matters: fromCursorRow reads columns 0 to 4 by position, in exactly this order.
     */
    private static final String[] PROJECTION = new String[] {
            Entry._ID,
            Entry.COLUMN_DEAL_ID,
            Entry.COLUMN_DEAL_TITLE,
            Entry.COLUMN_LATITUDE,
            Entry.COLUMN_LONGITUDE
    };

    /**
     * Also used as the table's primary key and as the numeric suffix of the geofence request id.
     */
    public final long storeId;
    public final long dealId;
    public final String dealTitle;
    public final Location storeLocation;

    NearbyDeal(long storeId, long dealId, String dealTitle, Location storeLocation) {
        this.storeId = storeId;
        this.dealId = dealId;
        this.dealTitle = dealTitle;
        this.storeLocation = storeLocation;
    }

    /**
     * The Location carries only coordinates, under the provider name "store", with no accuracy or
     * time set.
     */
    public static NearbyDeal build(long storeId, long dealId, String dealTitle, double latitude, double longitude) {
        Location loc = new Location("store");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return new NearbyDeal(storeId, dealId, dealTitle, loc);

    }

    /**
     * Reads by column index, so the cursor must come from a query that uses PROJECTION.
     */
    public static NearbyDeal fromCursorRow(Cursor cursor) {
        return build(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getDouble(3), cursor.getDouble(4));
    }

    /**
     * Flattens deals into one NearbyDeal per store id. The first deal in list order that lists a
     * store wins: if deals A and B both list store 7, only A is kept. Deals with no merchant or no
     * stores add nothing, and the order of the returned array follows the HashMap, not the input
     * list.
     */
    public static NearbyDeal[] fromDealList(List<Deal> dealList) {
        HashMap<Long, NearbyDeal> map = new HashMap<>();
        for (Deal deal : dealList) {
            Merchant merchant = deal.getMerchant();
            if (merchant == null)
                continue;
            List<Store> storeList = merchant.getStores();
            if (storeList == null)
                continue;
            for (Store store : storeList) {
                Double lat = store.getLat();
                Double lng = store.getLng();
                // skip stores without a location, at 0,0 or out of range
                if (lat == null || lng == null
                        || (lat == 0.0 && lng == 0.0) || lat > 90 || lat < -90 || lng > 180 || lng < -180) {
                    Log.w(TAG, "Skipping store with improbable location: " + store.getLocId());
                    continue;
                }
                NearbyDeal nearby = NearbyDeal.build(store.getLocId(), deal.getId(), deal.getTitleText(), lat, lng);
                if (!map.containsKey(nearby.storeId))
                    map.put(nearby.storeId, nearby);
            }
        }
        return map.values().toArray(new NearbyDeal[map.size()]);
    }

    /**
     * Reads every cached row with no ordering. The one-slot array lets the anonymous callback hand
     * its result back, because locals captured by an inner class must be final.
     */
    public static NearbyDeal[] readCachedDeals(Context context) {
        final NearbyDeal[][] blob = new NearbyDeal[1][];
        DbHelper.withOpenDatabase(context, new DbHelper.OnDatabaseOpenCallback() {
            @Override
            public void onDatabaseOpen(SQLiteDatabase db) {
                Cursor cursor = db.query(
                        Entry.TABLE_NAME,
                        PROJECTION,
                        null, null, /* selection and args */
                        null, /* groupby */
                        null, /* having */
                        null /* sort order */
                );
                try {
                    blob[0] = readCachedDeals(cursor);
                }
                finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }, false /* writable */);
        return blob[0]; // if it is still null, it'll be returned as such.
    }

    /**
     * The single placeholder is bound to the id converted to a decimal string.
     */
    static final String SELECT_ID = Entry._ID + "=?";
    /**
     * Looks up one row by _ID, which stores the store id, so callers pass a store id such as the
     * value from Geofences.getNearbyDealId. Returns null when no row matches.
     */
    public static NearbyDeal readCachedDeal(Context context, final long id) {
        final NearbyDeal[] blob = new NearbyDeal[1];
        DbHelper.withOpenDatabase(context, new DbHelper.OnDatabaseOpenCallback() {
            @Override
            public void onDatabaseOpen(SQLiteDatabase db) {
                Cursor cursor = db.query(
                        Entry.TABLE_NAME,
                        PROJECTION,
                        SELECT_ID, new String[] { String.valueOf(id) }, /* selection and args */
                        null, /* groupby */
                        null, /* having */
                        null /* sort order */
                );
                try {
                    if (cursor.moveToFirst())
                        blob[0] = fromCursorRow(cursor);

                }
                finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }, false /* writable */);
        return blob[0]; // if it is still null, it'll be returned as such.

    }

    /**
     * Sizes the array from getCount and fills it in cursor order. An empty cursor gives a
     * zero-length array, and the caller still owns and closes the cursor.
     */
    public static NearbyDeal[] readCachedDeals(Cursor cursor) {
        NearbyDeal[] deals = new NearbyDeal[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            deals[i] = fromCursorRow(cursor);
            // The pre-increment places the second row at index 1, after the first row went into
            // index 0.
            while (cursor.moveToNext())
                deals[++i] = fromCursorRow(cursor);
        }
        return deals;
    }

    /**
     * Replaces the whole cache in one transaction, so readers see either the old set or the new
     * set. An empty array leaves the table empty.
     */
    public static void writeCachedDeals(Context context, final NearbyDeal[] nearbyDeals) {
        DbHelper.withOpenDatabase(context, new DbHelper.OnDatabaseOpenCallback() {
            @Override
            public void onDatabaseOpen(SQLiteDatabase db) {
                // clear the db and only keep the last set of deals.
                db.delete(Entry.TABLE_NAME, null, null);
                for (NearbyDeal nearby : nearbyDeals)
                    db.insert(Entry.TABLE_NAME, null, nearby.toContentValues());
                // Without this call, endTransaction in withOpenDatabase would roll back both the
                // delete and the inserts.
                db.setTransactionSuccessful();
            }
        }, true /* writable */);
    }

    /**
     * Puts _ID explicitly, so the SQLite row id equals the store id instead of an auto-assigned
     * number.
     */
    private ContentValues toContentValues() {
        ContentValues values = new ContentValues(4);
        values.put(Entry._ID, storeId);
        values.put(Entry.COLUMN_DEAL_ID, dealId);
        values.put(Entry.COLUMN_DEAL_TITLE, dealTitle);
        values.put(Entry.COLUMN_LATITUDE, storeLocation.getLatitude());
        values.put(Entry.COLUMN_LONGITUDE, storeLocation.getLongitude());
        return values;
    }

    @Override
    public String toString() {
        return String.format("NearbyDeal[s=%d d=%d (%.6f, %.6f) %s]", storeId, dealId, storeLocation.getLatitude(), storeLocation.getLongitude(), dealTitle);
    }

    public static final class Geofences {
        /**
         * Request ids take the form prefix plus store id, e.g. "nearbydeal-42".
         */
        private static final String GEOFENCE_PREFIX = "nearbydeal-";

        private Geofences() { }

        /**
         * Strips the prefix and parses the rest, so "nearbydeal-42" gives 42. That is the store
         * id, not the deal id. An id that is shorter than the prefix or has a non-numeric tail
         * throws.
         */
        public static long getNearbyDealId (Geofence fence) {
            return Long.parseLong(fence.getRequestId().substring(GEOFENCE_PREFIX.length()));
        }

        private static String getGeofenceId(NearbyDeal nearby) {
            return GEOFENCE_PREFIX + nearby.storeId;
        }

        @NonNull
        public static Geofence build(GLConfiguration config, NearbyDeal nearby) {
            return new Geofence.Builder()
                    // Set the id of the geofence, derived from the store id.
                    .setRequestId(getGeofenceId(nearby))
                            // Set the circular region of this geofence.
                    .setCircularRegion(nearby.storeLocation.getLatitude(), nearby.storeLocation.getLongitude(),
                            config.getNearbyDealsGeofenceRadius())  // meters
                            // Set the expiration duration of the geofence.  This geofence gets
                            // automatically removed after this period of time.
                    .setExpirationDuration(TimeUnit.MINUTES.toMillis(180))
                    .setNotificationResponsiveness((int) TimeUnit.SECONDS.toMillis(60))
                    .setLoiteringDelay((int) TimeUnit.MINUTES.toMillis(5))
                            // Alerts are only generated for entry and dwell transitions.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_DWELL)
                    .build();

        }

        /**
         * Fetches the geofence triggering event from an Intent if it has one.
         * @param intent An intent sent by the Play Services Geofence SDK
         * @return null if there are any errors detected, or a valid event if it can be handled.
         */
        @Nullable
        public static GeofencingEvent getEvents(Intent intent) {
            // Both error events and transitions other than ENTER or DWELL, such as EXIT, are
            // logged and turned into null, so callers only see enter or dwell events.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event.hasError()) {
                String errorMessage = GeofenceStatusCodes.getStatusCodeString(event.getErrorCode());
                Log.e(TAG, errorMessage);
                event = null;
            }
            else {
                // Only DWELL and ENTER transitions are handled.
                switch (event.getGeofenceTransition()) {
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        break;
                    default:
                        Log.e(TAG, "Unhandled transition type " + event.getGeofenceTransition());
                        event = null;
                        break;
                }
            }
            return event;
        }

        /**
         * Gets the distance to a nearby deal, as a human-presentable value.
         * @param currentLocation A device location to show against.
         * @param nearby A nearby deal.
         * @return A distance to the store location.
         */
        public static int getNearbyDealDisplayDistance(Location currentLocation, NearbyDeal nearby) {
            // The distance is never shown as smaller than the fix's accuracy: with 65 m accuracy
            // and a store 20 m away, 65 is used and then rounded to 70.
            final float distanceMeters = Math.max(currentLocation.getAccuracy(), nearby.storeLocation.distanceTo(currentLocation));
            return roundToSignificantFigures(distanceMeters);
        }

        /**
         * Keeps one significant figure for values up to 100 and two above that: 65 gives
         * div_digits 2, factor 0.1, and round(6.5)=7, so 70. 1234 gives div_digits 4, factor 0.01,
         * and round(12.34)=12, so 1200.
         */
        private static int roundToSignificantFigures(double num) {
            double d = num;
            // The early return is needed because log10(0) is negative infinity, which would break
            // the digit count below.
            if (d == 0.0f)
                return 0;

            final double absd = d < 0 ? -d : d;
            final int div_digits = (int) Math.ceil(Math.log10(absd));
            // values of up to two digits keep one significant figure, larger ones keep two
            final int round_digits = div_digits <= 2 ? 1 : 2;
            final int magnitude = (round_digits - div_digits);
            final double factor = Math.pow(10.0, magnitude);
            final long shifted = Math.round(d * factor);
            // Dividing by the factor shifts the value back to its magnitude, and the int cast
            // drops any fraction.
            return (int) (shifted / factor);
        }
    }

    /**
     * Helper methods for tracking state for managing a daily maximum of notifications.
     */
    public static class DailyHelper {
        /**
         * Preference keys. All of them are wiped together by checkState at the start of a new day.
         */
        private static final String KEY_AVAILABLE_NOTIF = "availableNotifications";
        private static final String KEY_NEXT_NOTIF_TIME = "nextNotificationTime";
        private static final String KEY_CURRENT_DATE = "currentDate";
        private static final String KEY_NOTIFIED_DEALS = "notifiedDeals";
        private final SharedPreferences mPreferences;

        public DailyHelper(Context context) {
            this(context.getSharedPreferences("NearbyDeals", Context.MODE_PRIVATE));
        }

        /**
         * Accepts any SharedPreferences, so the state can be held somewhere other than the private
         * "NearbyDeals" file.
         */
        DailyHelper(final SharedPreferences preferences) {
            mPreferences = preferences;
        }

        /**
         * Gets a set of notified deals to avoid repeated notifications.
         * @return An empty set, or the list of notified deals.
         */
        public Set<String> getNotifiedDeals() {
            // Returns the stored set itself, which SharedPreferences forbids modifying;
            // markNotified therefore copies it before adding an id.
            return mPreferences.getStringSet(KEY_NOTIFIED_DEALS, Collections.<String>emptySet());
        }

        public int getAvailableNotifications() {
            // Defaults to 0, so canNotify is false until checkState has set the first day's
            // budget.
            return mPreferences.getInt(KEY_AVAILABLE_NOTIF, 0);
        }

        public long getNextNotificationTime() {
            return mPreferences.getLong(KEY_NEXT_NOTIF_TIME, 0);
        }

        /**
         * All three must hold: the minimum interval has passed, budget remains, and the local hour
         * is between 9 and 21.
         */
        public boolean canNotify() {
            return getNextNotificationTime() < System.currentTimeMillis()
                    && getAvailableNotifications() > 0
                    && !isQuietTime();
        }

        /**
         * On the first call of each local calendar day, including the very first run when no date
         * is stored, it clears every key and sets the budget from configuration. commit is
         * synchronous, so its result can be checked. On the same day, only debug logging happens.
         */
        public void checkState(GLConfiguration config) {
            String today = currentDateString();
            if (!today.equals(mPreferences.getString(KEY_CURRENT_DATE, null))) {
                if (Log.isLoggable(TAG, Log.DEBUG))
                    Log.d(TAG, "it is a new day!");

                if (!mPreferences.edit()
                        .clear()
                        .putString(KEY_CURRENT_DATE, today)
                        .putInt(KEY_AVAILABLE_NOTIF, config.getNearbyDealsDailyMaximum())
                        .commit()) {
                    Log.e(TAG, "Failed to reset daily nearby deals state!");
                }
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "today is: " + today);
                Log.d(TAG, "next notif is: " + new Date(getNextNotificationTime()));
                Log.d(TAG, "notif available today: " + getAvailableNotifications());
                Log.d(TAG, "notified today: " + TextUtils.join(", ", getNotifiedDeals()));
            }
        }

        /**
         * Spends one unit of budget, blocks further notifications for the configured number of
         * minutes (30 minutes gives now + 1 800 000 ms), and records the deal id. It does not
         * check the budget itself, so a call at 0 stores -1. apply writes asynchronously, but
         * later reads through the same preferences see the change at once.
         */
        public void markNotified(GLConfiguration config, NearbyDeal nearby) {
            final long nextTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(config.getNearbyDealsMinumumInterval());
            final HashSet<String> notifiedDeals = new HashSet<>(getNotifiedDeals());
            notifiedDeals.add(String.valueOf(nearby.dealId));
            mPreferences.edit()
                    .putInt(KEY_AVAILABLE_NOTIF, getAvailableNotifications() - 1)
                    .putLong(KEY_NEXT_NOTIF_TIME, nextTime)
                    .putStringSet(KEY_NOTIFIED_DEALS, notifiedDeals)
                    .apply();
        }

        /**
         * Formats today's date in the default time zone, so a new day starts at local midnight.
         * Locale.US keeps the digits ASCII, so stored and fresh strings compare equal.
         */
        private String currentDateString() {
            final Calendar calendar = GregorianCalendar.getInstance();
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setCalendar(calendar);
            return format.format(calendar.getTime());
        }

        private boolean isQuietTime() {
            // no notifications before 9am and after 10 pm
            final Calendar calendar = GregorianCalendar.getInstance();
            final int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            // HOUR_OF_DAY runs from 0 to 23: 21:59 is allowed, while 22:00 and 08:59 are quiet.
            return currentHour < 9 || currentHour >= 22;
        }
    }
}
