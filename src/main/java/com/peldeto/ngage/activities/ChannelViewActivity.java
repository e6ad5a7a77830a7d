/*
 * Shows one stored channel as a single padded text view: its name, "@" handle and description come
 * from the Channels row whose _id arrives as the "channelID" extra, followed by a subscription
 * line taken from the "isSubscribed" extra rather than from the row.
 */
package com.peldeto.ngage.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.peldeto.ngage.core.KastDatabase;

/**
 * A channel: its name, handle and description, and whether the user is subscribed.
 */
public class ChannelViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setPadding(24, 24, 24, 24);
        Cursor channel = new KastDatabase(this).getChannelCursor(getIntent().getLongExtra("channelID", 0));
        // getChannelCursor leaves an empty cursor before its first row, so this count check turns
        // an id with no row into a blank screen instead of a failed column read.
        if (channel.getCount() > 0) {
            view.setText(channel.getString(channel.getColumnIndexOrThrow("ChannelName")) + "\n@"
                    + channel.getString(channel.getColumnIndexOrThrow("ChannelHandle")) + "\n\n"
                    + channel.getString(channel.getColumnIndexOrThrow("Description")) + "\n\n"
                    + (getIntent().getBooleanExtra("isSubscribed", true) ? "Subscribed" : "Not subscribed"));
        }
        channel.close();
        setContentView(view);
    }
}
