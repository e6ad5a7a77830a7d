/*
 * Builds a plain vertical layout that shows the "title" and "titlesub" extras as a larger title
 * over a subtitle, then marks every message of one chat thread read. markThreadRead takes a
 * ChatThreads row id from the "pthreadid" extra and maps it to that thread's text ThreadID; a
 * missing extra gives 0.
 */
package com.peldeto.ngage.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldeto.ngage.core.KastDatabase;

/**
 * A chat thread: its title and subtitle, as its intent gives them. Opening it marks its messages read.
 */
public class KastChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText(getIntent().getStringExtra("title"));
        TextView subtitle = new TextView(this);
        subtitle.setText(getIntent().getStringExtra("titlesub"));
        layout.addView(title);
        layout.addView(subtitle);
        setContentView(layout);
        new KastDatabase(this).markThreadRead(getIntent().getLongExtra("pthreadid", 0));
    }
}
