/*
 * Opens one stored kast by the Kasts row id in the "kastID" extra, marks it read and copies its
 * title, description, channel and chat type into fields once. A kast with poll options gets a
 * PollFragment in the container, and any other kast gets a plain text view. Share, delete and chat
 * all work from the fields read at creation. The fragment reports back through onAction, which
 * sets the result handed to the opening screen.
 */
package com.peldeto.ngage.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peldeto.ngage.R;
import com.peldeto.ngage.core.KastDatabase;
import com.peldeto.ngage.listeners.ActionListener;
import com.peldeto.ngage.poll.PollFragment;
import com.peldeto.ngage.views.AudioPlayer;
import com.peldeto.ngage.views.InlinePlayer;

/**
 * One kast: a poll in its PollFragment, any other kast as its text. Opening it marks it read.
 */
public class KastActivity extends FragmentActivity implements ActionListener {
    private KastDatabase database;
    private long kastId;
    private String title;
    private String text;
    private String channelName;
    private long channelId;
    private int chatType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kast);
        database = new KastDatabase(this);
        kastId = getIntent().getLongExtra("kastID", 0);
        // Marked before the cursor is read, so the unread list and headers drop this kast as soon
        // as it opens.
        database.markKastRead(kastId);

        Cursor kast = database.getKastCursor(kastId);
        title = kast.getString(kast.getColumnIndexOrThrow("Title"));
        // The Title column is declared NOT NULL with '' as its default, so a kast that carries
        // only a question reads as empty text here and falls back to the question.
        if (title.isEmpty()) {
            title = kast.getString(kast.getColumnIndexOrThrow("Question"));
        }
        text = kast.getString(kast.getColumnIndexOrThrow("Description"));
        channelName = kast.getString(kast.getColumnIndexOrThrow("ChannelName"));
        channelId = kast.getLong(kast.getColumnIndexOrThrow("ChannelID"));
        chatType = kast.getInt(kast.getColumnIndexOrThrow("KastChatType"));
        kast.close();

        Cursor poll = database.getPollCursor(kastId);
        // getPollCursor joins the kast with its PollOptions rows, so a kast with no stored options
        // is shown as text even when it has a question.
        boolean isPoll = poll.getCount() > 0;
        poll.close();
        if (!isPoll) {
            TextView view = new TextView(this);
            view.setPadding(24, 24, 24, 24);
            view.setText(title + "\n\n" + text);
            ((FrameLayout) findViewById(R.id.a_kast_container)).addView(view);
        } else if (savedInstanceState == null) {
            PollFragment fragment = new PollFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("kastID", kastId);
            arguments.putString("channelName", channelName);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.a_kast_container, fragment).commit();
        }

        findViewById(R.id.a_kast_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareKast();
            }
        });
        findViewById(R.id.a_kast_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteKast();
            }
        });
    }

    /** Stops what plays before another screen opens. */
    public void prepareNavigation() {
        // Static calls on both player classes; openChat and deleteKast run this before leaving the
        // screen.
        InlinePlayer.stop();
        AudioPlayer.stop();
    }

    /** Opens the kast's chat. */
    public void openChat() {
        prepareNavigation();
        Intent chat = new Intent(this, KastChatActivity.class);
        chat.putExtra("kastid", kastId);
        chat.putExtra("channelid", channelId);
        chat.putExtra("threadtype", chatType);
        chat.putExtra("title", title);
        chat.putExtra("titlesub", channelName);
        startActivity(chat);
    }

    public void shareKast() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // With an empty description only the title is shared; otherwise the title and the
        // description go out on separate lines.
        share.putExtra(Intent.EXTRA_TEXT, text.isEmpty() ? title : title + "\n" + text);
        startActivity(Intent.createChooser(share, "Share"));
    }

    /** Deletes the kast from this device and closes. */
    public void deleteKast() {
        prepareNavigation();
        // Removes the kast's poll options and then its row. finish() follows because the fields
        // now describe a kast that is gone.
        database.deleteKast(kastId);
        finish();
    }

    @Override
    public void onAction(String action, Bundle data) {
        // Any other action is ignored. setResult only stores the result, so the opener receives it
        // with the kastID extra once this screen finishes.
        if (action.equals("POLLFRAGMENT.SET_ISPARTICPATED")) {
            // tells the screen that opened this one that the poll changed
            setResult(RESULT_OK, new Intent().putExtra("kastID", kastId));
        }
    }
}
