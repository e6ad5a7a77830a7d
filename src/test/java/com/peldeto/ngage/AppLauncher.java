/*
 * Runs the whole app inside one Robolectric test method as a scripted session driven by the system
 * properties lk.user, lk.password, lk.deviceid, lk.messages, lk.seconds and lk.taps. Steps run in
 * a fixed order: settings are written and reloaded before connecting, files are registered with
 * the backend before the messages are sent, and taps come after the wait. pump drives the main
 * looper in real time, while tap and print walk the visible view tree depth first. The report goes
 * to standard output.
 */
package com.peldeto.ngage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peldeto.ngage.activities.UnreadActivity;
import com.peldeto.ngage.core.LKApp;
import com.peldeto.ngage.views.LKTextProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

/**
 * The start command (scripts/start.sh runs it by name; the test suite does not): Robolectric
 * hosts the app. LKApp starts and connects with the account given, the launcher activity opens,
 * the backend stand-in sends the device the messages of the file given, the main looper runs for
 * the seconds given, the taps given are made (a view's text or id name; a screen they start is
 * opened), and what the open screen shows is printed, with the notifications posted, the rows
 * stored and what the backend received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * The activity that taps act on and print reads; it is replaced whenever a tap starts another
     * activity.
     */
    Activity screen;

    @Test
    public void run() throws Exception {
        LKApp app = (LKApp) RuntimeEnvironment.getApplication();
        // Every property has a default except lk.messages, which must name a file because its
        // folder is read below.
        String user = System.getProperty("lk.user", "device1");
        Backend backend = new Backend("localhost", 5222, "lkserver", "lkserverpass");
        // backendUrl is set to the address that startHttp returns, so HTTP requests such as
        // RoleRequest go to the backend object.
        app.settings.prefs().edit().putString("username", user).putString("password", System.getProperty("lk.password", "device1pass"))
                .putString("deviceId", System.getProperty("lk.deviceid", "dev-1")).putString("backendUrl", backend.startHttp()).commit();
        app.settings.reloadSettings();
        // the files beside the messages are served under {backend}files/
        for (File file : new File(System.getProperty("lk.messages")).getAbsoluteFile().getParentFile().listFiles()) {
            // Keyed by bare file name; the messages file itself is included too.
            backend.files.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        app.connectInBackground(0);
        screen = Robolectric.buildActivity(UnreadActivity.class).setup().get();
        // Waits for up to 300 pumps of 50 ms, about 15 seconds, then continues even if still
        // unconnected; the printed flag shows which happened.
        for (int i = 0; i < 300 && !app.settings.isConnected(); i++) {
            pump(50);
        }
        System.out.println("connected: " + app.settings.isConnected() + " as " + user + "@" + app.settings.serverName);
        System.out.println("backend sent " + backend.sendFile(user + "@" + app.settings.serverName, System.getProperty("lk.messages"))
                + " messages");
        // lk.seconds defaults to 10, which gives 10000 ms of looper time.
        pump(1000L * Integer.getInteger("lk.seconds", 10));
        // Taps are separated by '|'; empty pieces, such as the single one from an unset property,
        // are skipped.
        for (String tap : System.getProperty("lk.taps", "").split("\\|")) {
            if (!tap.isEmpty()) {
                System.out.println("tap: " + tap + (tap(screen.findViewById(android.R.id.content), tap) ? "" : " (not found)"));
                // A started activity is built and set up here directly, because Robolectric only
                // records the start intent.
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                }
                // Gives each tap two seconds to settle before the next one.
                pump(2000);
            }
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.findViewById(android.R.id.content));
        for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            System.out.println("notification " + posted.getId() + ": " + posted.getNotification().tickerText);
        }
        // Lists the app's tables only, skipping android_metadata and any other android-prefixed
        // table.
        Cursor tables = app.xmppHandler.database.getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' ORDER BY name", null);
        StringBuilder stored = new StringBuilder("stored rows:");
        while (tables.moveToNext()) {
            Cursor rows = app.xmppHandler.database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + tables.getString(0), null);
            rows.moveToFirst();
            // Empty tables are left out of the line.
            stored.append(rows.getLong(0) > 0 ? " " + tables.getString(0) + " " + rows.getLong(0) : "");
            rows.close();
        }
        tables.close();
        System.out.println(stored);
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        for (String body : backend.received) {
            System.out.println("backend received: " + body);
        }
        backend.close();
    }

    void pump(long millis) throws InterruptedException {
        // Idles the main looper every 20 ms of wall-clock time until millis have passed, so
        // background threads get real time to run.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    boolean tap(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A list item is matched by its adapter item's string form and clicked by position with no
        // view; if nothing matches, the checks below still run.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).equals(target)) {
                    // Returns true once a match is found, whatever performItemClick reports.
                    return list.performItemClick(null, i, i) || true;
                }
            }
        }
        // Because && binds tighter than ||, this matches either a TextView with exactly this text
        // or an id in the app's 0x7f package whose entry name matches; NO_ID (-1) shifts to 0xff
        // and is never looked up.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(target)
                || view.getId() >>> 24 == 0x7f && target.equals(view.getResources().getResourceEntryName(view.getId()))) {
            // A matched view ends the search even if it has no click listener.
            return view.performClick() || true;
        }
        // Children are searched in order, and the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), target)) {
                    return true;
                }
            }
        }
        return false;
    }

    void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof LKTextProgressBar) {
            // Printed as [label: progress].
            System.out.println("[" + ((LKTextProgressBar) view).getText() + ": " + ((LKTextProgressBar) view).getProgress() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons and other TextView subclasses print their text here; an empty text prints
            // nothing.
            System.out.println(((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            // Prints every adapter item rather than the child views, so items scrolled off screen
            // appear too.
            for (int i = 0; i < ((AdapterView<?>) view).getCount(); i++) {
                System.out.println("- " + ((AdapterView<?>) view).getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
