/*
 * Base for tests that drive the app's message handling directly. Subclasses feed raw lkkast XML
 * through the handler's parse and process steps, then drain the main looper, so posted UI work and
 * broadcasts have happened before they assert. Helpers read single values back from the handler's
 * database, and await polls a condition while idling the looper. The Backend is created only when
 * a test asks for it. The @After step closes the shared static XMPP connection, that Backend and
 * the database so the next test starts fresh.
 */
package com.peldeto.ngage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.peldeto.ngage.core.LKApp;
import com.peldeto.ngage.core.messaging.KastXmppHandler;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import backend.Backend;

/** The started app, the prosody that .ci/run starts, and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String DEVICE_JID = "device1@localhost";
    Backend backend;

    LKApp app() {
        return (LKApp) RuntimeEnvironment.getApplication();
    }

    /** Gives the app the device account and connects as LKApp does. */
    void login() throws Exception {
        // commit, not apply, writes synchronously, so reloadSettings on the next line already sees
        // the new account and deviceId.
        app().settings.prefs().edit().putString("username", "device1").putString("password", "device1pass")
                .putString("deviceId", "dev-1").commit();
        app().settings.reloadSettings();
        // A false result fails the test here rather than letting later sends wait on a dead
        // connection.
        if (!app().xmppHandler.connectAndSetup()) {
            throw new AssertionError("no connection");
        }
    }

    Backend backend() throws Exception {
        // Created on first use and kept in the field so disconnect can close it; a test that never
        // calls backend() leaves it null and nothing is closed.
        if (backend == null) {
            backend = new Backend("localhost", 5222, "lkserver", "lkserverpass");
        }
        return backend;
    }

    /** Parses and processes a message as the handler does with one that arrives. */
    void feed(String lkkast) {
        Bundle bundle = app().xmppHandler.parseXmlToBundle(lkkast);
        app().xmppHandler.processBundle(bundle);
        // Processing may post work to the main looper; idling here lets callers assert right after
        // feed returns.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    void await(Callable<Boolean> condition) throws Exception {
        // Deadline of 10 s from now. Each pass idles the looper so results posted from background
        // threads land, then sleeps 20 ms so those threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** The first column of the query's first row. */
    String text(String sql, String... args) {
        android.database.Cursor cursor = app().xmppHandler.database.getReadableDatabase().rawQuery(sql, args);
        // The query must return a row: with none, moveToFirst returns false and reading column 0
        // throws.
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    long count(String sql, String... args) {
        // Parses the first column as a number, so it suits COUNT(*) and numeric columns; a null or
        // non-numeric value makes the parse throw.
        return Long.parseLong(text(sql, args));
    }

    @After
    public void disconnect() {
        // The connection is static and outlives this test instance; setting it to null keeps a
        // later test from reusing a disconnected connection.
        if (KastXmppHandler.connection != null) {
            KastXmppHandler.connection.disconnect();
            KastXmppHandler.connection = null;
        }
        if (backend != null) {
            backend.close();
        }
        // The handler's database is closed after every test.
        app().xmppHandler.database.getWritableDatabase().close();
    }
}
