/*
 * Binds notification rows from a database cursor. Each row becomes a NotificationObject and is
 * shown as a title and an optional icon; tapping it opens whatever screen Entity.newIntent picks
 * from the item's id and type. CursorAdapter calls newView only for fresh rows, while bindView
 * runs for every shown row with the cursor already moved to it.
 */
package com.samsung.galaxylife.fm.Adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.galaxylife.MyNotifications;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.fm.util.FontManager;
import com.samsung.galaxylife.models.Entity;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NotificationListAdapter extends CursorAdapter {
    public NotificationListAdapter(MyNotifications context, Cursor cursor) {
        // Passing false turns off auto-requery, so the caller must supply a new cursor, for
        // example through changeCursor, when the data changes.
        super(context, cursor, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context)
                .inflate(R.layout.notifications_list_row, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
        FontManager.setTypeface(view, "fonts/Roboto-Light.ttf", R.id.titleTextView);

        // The cursor's current row is read here rather than in the click listener, because by tap
        // time the cursor will have moved to another row.
        final NotificationObject notificationObject = NotificationObject.fromCursorRow(cursor);
        StringBuilder testTitle = new StringBuilder(notificationObject.getTitle());
        // the creation time is only appended in the qa flavor
        if ("prod".equals("qa")) {
            SimpleDateFormat sdf = new SimpleDateFormat(" EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            testTitle.append(sdf.format(notificationObject.getCreatedAt()));
        }

        titleTextView.setText(testTitle.toString());

        String notificationIconUri = notificationObject.getImageUri();
        // TextUtils.isEmpty treats both null and empty URIs as absent, and either one skips the
        // image load.
        if (!TextUtils.isEmpty(notificationIconUri)) {
            Picasso.with(context)
                    .load(notificationIconUri)
                    .placeholder(R.drawable.ic_launcher)
                    .fit()
                    .centerCrop()
                    .into(iconImageView, null);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = Entity.newIntent(context,
                        String.valueOf(notificationObject.getItemId()), notificationObject.getItemType());
                // When no intent comes back, the tap has no effect.
                if (intent != null) {
                    context.startActivity(intent);
                }
            }
        });
    }
}
