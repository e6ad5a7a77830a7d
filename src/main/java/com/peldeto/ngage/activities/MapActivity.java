/*
 * Shows the "locationLat" and "locationLong" string extras as one line of text. A missing extra
 * appears as the word null, because string concatenation turns a null reference into "null".
 */
package com.peldeto.ngage.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A place: no map is drawn here, the screen gives its latitude and longitude.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setPadding(24, 24, 24, 24);
        view.setText("Location: " + getIntent().getStringExtra("locationLat") + ", "
                + getIntent().getStringExtra("locationLong"));
        setContentView(view);
    }
}
