/*
 * Stores push notifications as rows of a local SQLite table, turns them into objects and back, and
 * passes them between components as Parcelables. fromBundle builds an object from an incoming
 * payload, writeNotification inserts it, and readNotificationObject, readNotifications and the
 * delete methods query or prune the table. Each database method goes through
 * DbHelper.withOpenDatabase, which opens a fresh helper, runs one callback and closes everything
 * again. Creation time is held in milliseconds in memory and in a Parcel, but in whole seconds in
 * the table, so every path into or out of the database converts by a factor of 1000.
 */
package com.samsung.galaxylife.fm.datamodels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;

import com.samsung.galaxylife.models.Entity;

import java.util.Calendar;
import java.util.Date;

/**
 * One notification: the row id, the item it points to, that item's type, a title, an optional
 * image URI and a creation time.
 */
public class NotificationObject implements Parcelable {

    public static final String TABLE_NAME = "notification";
    public static final String _ID = BaseColumns._ID;
    public static final String COLUMN_ITEM_ID = "item_id";
    public static final String COLUMN_ITEM_TYPE = "item_type";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_IMAGE_URI = "image_uri";
    public static final String COLUMN_CREATED_AT = "created_at";
    private static final String SELECT_ID = _ID+"=?";
    /**
     * fromCursorRow reads columns by position, so this order must match the indices 0 to 5 used
     * there; reordering it would shift every field.
     */
    private static final String[] PROJECTION = new String[] {
            _ID, COLUMN_ITEM_ID, COLUMN_ITEM_TYPE, COLUMN_TITLE, COLUMN_IMAGE_URI,
            COLUMN_CREATED_AT
    };
    /**
     * Stays 0 for objects built without an id; toContentValues leaves _ID out, so SQLite assigns
     * the real id on insert.
     */
    private long mId;
    private long mItemId;
    private Entity.Type mItemType;
    private Date mCreatedAt;
    private String mTitle;
    private String mImageUri;

    /**
     * Reads fields in the exact order writeToParcel writes them, with the item type carried as a
     * one-character string.
     */
    protected NotificationObject(Parcel in) {
        mId = in.readLong();
        mItemId = in.readLong();
        mItemType = Entity.Type.fromChar(in.readString().charAt(0));
        mTitle = in.readString();
        mImageUri = in.readString();
        mCreatedAt = new Date(in.readLong());
    }

    /**
     * createdAt is epoch milliseconds; mId is left at 0 because the row id is not known yet.
     */
    public NotificationObject(long itemId, Entity.Type itemType, String title, String imageUri,
                              long createdAt) {
        mItemId = itemId;
        mItemType = itemType;
        mTitle = title;
        mImageUri = imageUri;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(createdAt);
        mCreatedAt = calendar.getTime();
    }

    public NotificationObject(long id, long itemId, Entity.Type itemType, String title,
                              String imageUri, long createdAt) {
        this(itemId, itemType, title, imageUri, createdAt);
        mId = id;
    }

    /**
     * Builds a notification from a payload bundle with an "extra" sub-bundle. It throws
     * IllegalArgumentException when "extra" is missing or "itemid" is null or empty. An icon URI
     * that fails the web-URL check is stored as null, and the creation time is now.
     */
    public static NotificationObject fromBundle(Bundle bundle) {
        Bundle extra = bundle.getBundle("extra");
        if (extra == null) throw new IllegalArgumentException();
        String itemId = extra.getString("itemid");
        String iconUri = extra.getString("icon");
        if (TextUtils.isEmpty(itemId)) throw new IllegalArgumentException();
        // Long.parseLong throws NumberFormatException when the id part taken from itemId is not a
        // decimal number.
        return new NotificationObject(
                Long.parseLong(Entity.getItemId(itemId)),
                Entity.getType(itemId),
                bundle.getString("t"),
                getValidUri(iconUri),
                Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Expects a cursor built with PROJECTION and already on a row. created_at is stored in
     * seconds, so 1500 in the table becomes 1500000 ms here.
     */
    public static NotificationObject fromCursorRow(Cursor cursor) {
        return new NotificationObject(
                cursor.getLong(0),
                cursor.getLong(1),
                Entity.Type.fromChar(cursor.getString(2).charAt(0)),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getLong(5)*1000
        );
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getItemId() {
        return mItemId;
    }

    public Entity.Type getItemType() {
        return mItemType;
    }

    public Date getCreatedAt() {
        // Returns a copy so callers cannot change the stored time through the Date they get back.
        return mCreatedAt != null ? new Date(mCreatedAt.getTime()) : null;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getImageUri() {
        return mImageUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static boolean isValidUri(String uri) {
        return Patterns.WEB_URL.matcher(uri).matches();
    }

    private static String getValidUri(String uri) {
        // Both null and any string that fails Patterns.WEB_URL become null, so "not a url" is
        // stored as no image at all.
        return uri == null || !isValidUri(uri) ? null : uri;
    }

    /**
     * Runs inside a transaction. item_id is UNIQUE and the conflict mode is IGNORE, so a second
     * notification for the same item is dropped silently and the first row is kept.
     */
    public static void writeNotification(Context context,
                                          final NotificationObject notificationObject) {
        DbHelper.withOpenDatabase(context, new DbHelper.OnDatabaseOpenCallback() {
            @Override public void onDatabaseOpen(SQLiteDatabase db) {
                db.insertWithOnConflict(TABLE_NAME, null, notificationObject.toContentValues(),
                        SQLiteDatabase.CONFLICT_IGNORE);
                // Without this call endTransaction in withOpenDatabase rolls the insert back.
                db.setTransactionSuccessful();
            }
        }, true);
    }

    public static NotificationObject readNotificationObject(Context context, final long id) {
        // One-element holder because the anonymous callback can only capture effectively final
        // locals; it stays null when no row has that id.
        final NotificationObject[] notificationObject = new NotificationObject[] {null};
        DbHelper.withOpenDatabase(context, new DbHelper.OnDatabaseOpenCallback() {
            @Override public void onDatabaseOpen(SQLiteDatabase db) {
                Cursor cur = db.query(TABLE_NAME, PROJECTION, SELECT_ID,
                        new String[]{String.valueOf(id)}, null, null, null);
                try {
                    // _ID is the primary key, so at most one row can match and only the first is
                    // read.
                    if (cur.moveToFirst()) notificationObject[0] = fromCursorRow(cur);
                } finally {
                    if (cur != null) cur.close();
                }
            }
        }, false);
        return notificationObject[0];
    }

    public static NotificationObject[] readNotifications(Context context) {
        // Same holder trick as above, holding the whole array built from the cursor.
        final NotificationObject[][] notificationObjects = new NotificationObject[1][];
        DbHelper.withOpenDatabase(context, new DbHelper.OnDatabaseOpenCallback() {
            @Override public void onDatabaseOpen(SQLiteDatabase db) {
                Cursor cur = readNotifications(db);
                try {
                    notificationObjects[0] = readNotifications(cur);
                } finally {
                    if (cur != null) cur.close();
                }
            }
        }, false);
        return notificationObjects[0];
    }

    /**
     * Newest first, since AUTOINCREMENT ids grow with each insert. The caller owns the returned
     * cursor and must close it.
     */
    public static Cursor readNotifications(SQLiteDatabase db) {
        return db.query(TABLE_NAME,  PROJECTION, null, null,
                null, null, _ID+" DESC");
    }

    public static void deleteExpiredNotifications(Context context) {
        DbHelper.withOpenDatabase(context, new DbHelper.OnDatabaseOpenCallback() {
            @Override public void onDatabaseOpen(SQLiteDatabase db) {
                // The cutoff is seven days before now, cut to seconds to match the stored
                // created_at, and rows at or before it are removed.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -7);
                final long ts = calendar.getTimeInMillis() / 1000;
                db.delete(TABLE_NAME, COLUMN_CREATED_AT + " <= ?",
                        new String[] {String.valueOf(ts)});
            }
        }, false);
    }

    /**
     * Matches on the item_id column, not _ID, so the argument must be an item id.
     */
    public static void deleteNotification(Context context, final long notificationId) {
        DbHelper.withOpenDatabase(context, new DbHelper.OnDatabaseOpenCallback() {
            @Override public void onDatabaseOpen(SQLiteDatabase db) {
                db.delete(TABLE_NAME, COLUMN_ITEM_ID+" = ?",
                        new String[] {String.valueOf(notificationId)});
            }
        }, false);
    }

    /**
     * Sizes the array by getCount and fills it in cursor order, so an empty cursor gives an empty
     * array. It moves the cursor but leaves closing it to the caller.
     */
    public static NotificationObject[] readNotifications(Cursor cursor) {
        NotificationObject[] storedNotificationObjects = new NotificationObject[cursor.getCount()];
        if (cursor.moveToFirst()) {
            storedNotificationObjects[0] = NotificationObject.fromCursorRow(cursor);
            for (int i = 1; cursor.moveToNext(); i++) {
                storedNotificationObjects[i] = NotificationObject.fromCursorRow(cursor);
            }
        }
        return storedNotificationObjects;
    }

    public ContentValues toContentValues() {
        // _ID is left out so the database assigns it; mItemType and mCreatedAt must not be null
        // here.
        ContentValues values = new ContentValues(5);
        values.put(COLUMN_ITEM_ID, mItemId);
        values.put(COLUMN_ITEM_TYPE, String.valueOf(mItemType.getType()));
        values.put(COLUMN_TITLE, mTitle);
        values.put(COLUMN_IMAGE_URI, mImageUri);
        // Integer division drops milliseconds, so 1234567 ms is stored as 1234 and read back as
        // 1234000.
        values.put(COLUMN_CREATED_AT, mCreatedAt.getTime()/1000); //save in seconds
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mItemId);
        dest.writeString(String.valueOf(mItemType.getType()));
        dest.writeString(mTitle);
        dest.writeString(mImageUri);
        dest.writeLong(mCreatedAt.getTime());
    }

    public static final Creator<NotificationObject> CREATOR = new Creator<NotificationObject>() {
        @Override
        public NotificationObject createFromParcel(Parcel in) {
            return new NotificationObject(in);
        }

        @Override
        public NotificationObject[] newArray(int size) {
            return new NotificationObject[size];
        }
    };

    public static class DbHelper extends SQLiteOpenHelper {
        /**
         * item_id is UNIQUE, which is what makes the IGNORE insert in writeNotification skip
         * repeats.
         */
        static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE "+ TABLE_NAME +" ("+
                        _ID                 + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COLUMN_ITEM_ID      + " LONG NOT NULL UNIQUE," +
                        COLUMN_ITEM_TYPE    + " CHAR," +
                        COLUMN_TITLE        + " TEXT," +
                        COLUMN_IMAGE_URI    + " TEXT," +
                        COLUMN_CREATED_AT   + " LONG );";

        static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        static final String DATABASE_NAME = "notification.db";
        static final int DATABASE_VERSION = 1;

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Opens a writable database when transaction is true and a readable one otherwise, begins
         * a transaction if asked, then runs the callback. The finally blocks end the transaction,
         * committing only if the callback marked it successful, then close the database and the
         * helper even when the callback throws; the exception still reaches the caller.
         */
        public static void withOpenDatabase(@NonNull Context context,
                                            @NonNull OnDatabaseOpenCallback listener,
                                            boolean transaction) {
            DbHelper dbHelper = new DbHelper(context);
            try {
                SQLiteDatabase db = transaction ? dbHelper.getWritableDatabase() :
                        dbHelper.getReadableDatabase();
                try {
                    if (transaction) db.beginTransaction();
                    try {
                        listener.onDatabaseOpen(db);
                    } finally {
                        if (transaction) db.endTransaction();
                    }
                } finally {
                    if (db != null) db.close();
                }
            } finally {
                dbHelper.close();
            }
        }
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Drops and recreates the table, so every stored notification is lost on a version
            // change.
            sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
            onCreate(sqLiteDatabase);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade is handled the same way as an upgrade: the table is dropped and rebuilt.
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Receives a database that withOpenDatabase closes afterwards, so implementations should
         * not close it or keep it.
         */
        interface OnDatabaseOpenCallback {
            void onDatabaseOpen(SQLiteDatabase db);
        }
    }
}
