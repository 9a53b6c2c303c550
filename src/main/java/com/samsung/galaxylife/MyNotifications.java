/*
 * Shows saved notifications in a list screen, tied to the activity lifecycle. onCreate builds the
 * database helper, an empty list adapter and the action bar, and first deletes expired
 * notifications. Each onResume opens the database, queries it and swaps the new cursor into the
 * adapter; onStop closes that cursor and database.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.samsung.galaxylife.fm.Adapters.NotificationListAdapter;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.util.ActionBarUtil;

public class MyNotifications extends Activity {

    private NotificationObject.DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private Cursor mCursor;
    private CursorAdapter mAdapter;
    private ListView mListView;

    public static Intent newIntent(Context context) {
        return new Intent(context, MyNotifications.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_notifications);

        mDbHelper = new NotificationObject.DbHelper(this);
        // The adapter starts with no cursor, so the list stays empty until onResume supplies one.
        mAdapter = new NotificationListAdapter(this, null);
        mListView = (ListView) findViewById(R.id.notificationsListView);
        mListView.setAdapter(mAdapter);

        // Expired rows are removed before onResume's first query, so they never appear in the
        // list.
        NotificationObject.deleteExpiredNotifications(this);

        new ActionBarUtil.ActionBarBuilder(this)
                .setTitle(R.string.title_activity_notifications_list)
                .setArrow(R.drawable.btn_back)
                .setBackground(R.color.header_bg)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDb = mDbHelper.getReadableDatabase();
        mCursor = NotificationObject.readNotifications(mDb);
        // swapCursor hands back the previous cursor without closing it; that cursor was already
        // closed in onStop.
        mAdapter.swapCursor(mCursor);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Close the cursor before its database; both were opened in onResume, which always runs
        // before onStop.
        mCursor.close();
        mDb.close();
    }
}
