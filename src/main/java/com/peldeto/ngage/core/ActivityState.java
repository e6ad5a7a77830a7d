/*
 * Decides whether the app is in the foreground by reading the visibleActivities count kept on the
 * LKApp application object; any count above zero counts as foreground.
 */
package com.peldeto.ngage.core;

import android.content.Context;

/**
 * Whether the app is on screen.
 */
public class ActivityState {
    private final LKApp app;

    public ActivityState(Context context) {
        app = (LKApp) context.getApplicationContext();
    }

    /** True while the app has a visible activity. */
    public boolean isForeground() {
        return app.visibleActivities > 0;
    }
}
