/*
 * Lists every unread kast, newest first, as "CHANNEL: title" under a count header, and opens
 * KastActivity for the tapped row. The list is rebuilt in every onResume, so a kast opened from
 * here, which KastActivity marks read, is gone on return. While resumed, the screen is reachable
 * as LKApp.instance.unreadActivity, and onPause clears that field again.
 */
package com.peldeto.ngage.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ngage.core.KastDatabase;
import com.peldeto.ngage.core.LKApp;

import java.util.ArrayList;

/**
 * The start screen: the unread kasts with their channels; a tap opens the kast.
 */
public class UnreadActivity extends Activity {
    private TextView header;
    private ArrayAdapter<String> adapter;
    /**
     * Row ids of the listed kasts, index for index with the adapter's entries; the click handler
     * relies on both being filled in the same order.
     */
    private final ArrayList<Long> kastIds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        header = new TextView(this);
        header.setPadding(16, 16, 16, 16);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent open = new Intent(UnreadActivity.this, KastActivity.class);
                // The tapped position maps through kastIds to the Kasts row id that KastActivity
                // reads as "kastID".
                open.putExtra("kastID", kastIds.get(position));
                startActivity(open);
            }
        });
        layout.addView(header);
        layout.addView(list);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LKApp.instance.unreadActivity = this;
        reload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LKApp.instance.unreadActivity = null;
    }

    /** Lists the unread kasts anew. */
    public void reload() {
        adapter.clear();
        kastIds.clear();
        Cursor unread = new KastDatabase(this).getUnreadChannels();
        while (unread.moveToNext()) {
            kastIds.add(unread.getLong(unread.getColumnIndexOrThrow("KastID")));
            // Title is already the question for an untitled kast, by the CASE in
            // getUnreadChannels. A kast whose channel is not stored shows an empty name, giving ":
            // title".
            adapter.add(unread.getString(unread.getColumnIndexOrThrow("ChannelName")).toUpperCase() + ": "
                    + unread.getString(unread.getColumnIndexOrThrow("Title")));
        }
        unread.close();
        header.setText("Unread kasts: " + kastIds.size());
        // Reset to 0 on every rebuild, and so on each onResume.
        LKApp.instance.newContentFlag = 0;
    }
}
