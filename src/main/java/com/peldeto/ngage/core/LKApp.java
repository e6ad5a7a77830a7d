/*
 * Keeps one app-wide connection to the XMPP server and tracks whether any screen is visible.
 * onCreate publishes the instance, loads settings, builds the handler and, when a username is
 * saved, connects at once. An "LKLostInternet" broadcast schedules one delayed reconnect on a
 * worker thread. The reconnecting flag is shared between the receiver on the main thread and that
 * worker. onNewContent hands reloads to the open UnreadActivity on its own UI thread.
 */
package com.peldeto.ngage.core;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.peldeto.ngage.activities.UnreadActivity;
import com.peldeto.ngage.core.messaging.KastXmppHandler;

/**
 * The application: holds the settings and the XMPP handler, and keeps the connection up.
 */
public class LKApp extends Application {
    /**
     * Assigned in onCreate, so it stays null until the Application is created; SettingsSync
     * reaches the settings through it.
     */
    public static LKApp instance;

    /** Server id of the kast whose poll is on screen, 0 when none. */
    public static long activeKastServerId = 0;

    public AppSettings settings;
    public KastXmppHandler xmppHandler;

    /** 1 when content arrived that no screen has shown yet. */
    public int newContentFlag = 0;

    /** The UnreadActivity on screen, null when none. */
    public UnreadActivity unreadActivity;

    /** Activities started and not stopped: the app is visible while above 0. */
    public int visibleActivities = 0;

    static final long RECONNECT_DELAY_MS = 2000;
    /**
     * True from the first lost-connection cue until the delayed thread wakes. It is volatile
     * because the main thread reads it and the worker thread clears it.
     */
    private volatile boolean reconnecting = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppSettings(this);
        xmppHandler = new KastXmppHandler(this) {};

        // "LKLostInternet" is the cue to connect again, after a pause; the cues that come
        // while one waits add nothing
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!reconnecting) {
                    reconnecting = true;
                    connectInBackground(RECONNECT_DELAY_MS);
                }
            }
        }, new IntentFilter("LKLostInternet"));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Android starts the next activity before stopping the previous one. Going from A
                // to B therefore reads 1, then 2 when B starts, then 1 when A stops, and never
                // drops to 0 in between.
                visibleActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                visibleActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // No saved username means no connection at launch; a later cue can still start one.
        if (!settings.username.isEmpty()) {
            connectInBackground(0);
        }
    }

    /** Connects and logs in off the main thread, after the delay given (ms). */
    public void connectInBackground(final long delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupted wait gives up on this attempt without connecting.
                    return;
                }
                // Cleared before connecting, so a loss reported while connectAndSetup runs
                // schedules a fresh try instead of being dropped.
                reconnecting = false;
                xmppHandler.connectAndSetup();
            }
        }).start();
    }

    /** Tells the open UnreadActivity to reload. */
    public void onNewContent() {
        // The field is read once into a local, so the posted Runnable still has a target if the
        // field is later set to null.
        final UnreadActivity open = unreadActivity;
        if (open != null) {
            open.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    open.reload();
                }
            });
        }
    }

    public void dispatchIntent(Intent intent, boolean local) {
        if (local) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            sendBroadcast(intent);
        }
    }
}
