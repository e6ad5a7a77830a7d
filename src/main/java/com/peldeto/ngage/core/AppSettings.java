/*
 * Holds the app's settings as public fields loaded from the "LKSettings" SharedPreferences, with a
 * nested AppRoleForm for the selected role. It also offers helpers for network and XMPP state,
 * server date conversion, toasts, sync bookkeeping, tracking and outgoing messages. Fields see
 * values that other code writes to the preferences only after reloadSettings runs again, as with
 * the minVersion that KastDatabase stores. Ackable messages go through sendAck, which pairs the
 * PendingAcks table with KastXmppHandler so that unsent ones can go out later.
 */
package com.peldeto.ngage.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.peldeto.ngage.R;
import com.peldeto.ngage.core.messaging.AckTracker;
import com.peldeto.ngage.core.messaging.KastXmppHandler;
import com.peldeto.ngage.tracking.UserTracker;
import com.peldeto.ngage.tracking.UserTrackingItem;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The app's settings, kept in SharedPreferences, and the helpers the screens share.
 */
public class AppSettings {
    public static final String PREFS = "LKSettings";

    public String serverName;
    public int serverPort;
    public String username;
    public String password;
    /** JID of the server side that the app's messages go to. */
    public String serverJid;
    public long userId;
    public String deviceId;
    public String mobileNumber;
    public String accessToken;
    /** Base URL of the backend's HTTP side. */
    public String backendUrl;
    public boolean notificationsEnabled;
    public boolean quietMode;
    /** Lowest app version the server still supports. */
    public int minVersion;
    public String appName;
    /**
     * A non-static inner instance, so it reads and writes through this object's prefs().
     */
    public AppRoleForm appRoleForm = new AppRoleForm();

    private final Context context;
    private final KastDatabase database;

    public AppSettings(Context context) {
        this.context = context;
        database = new KastDatabase(context);
        appName = context.getString(R.string.app_name);
        reloadSettings();
    }

    public SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void reloadSettings() {
        SharedPreferences p = prefs();
        serverName = p.getString("serverName", "localhost");
        serverPort = p.getInt("serverPort", 5222);
        username = p.getString("username", "");
        password = p.getString("password", "");
        // Read after serverName because its default is built from it, e.g. "lkserver@localhost"
        // when nothing is stored.
        serverJid = p.getString("serverJid", "lkserver@" + serverName);
        userId = p.getLong("userId", 0);
        deviceId = p.getString("deviceId", "");
        mobileNumber = p.getString("mobileNumber", "");
        accessToken = p.getString("accessToken", "");
        backendUrl = p.getString("backendUrl", "http://localhost:8080/");
        notificationsEnabled = p.getBoolean("notificationsEnabled", true);
        quietMode = p.getBoolean("quietMode", false);
        minVersion = p.getInt("minVersion", 0);
        // The role form loads from the same preferences, so every reload refreshes it too.
        appRoleForm.read(p);
    }

    /** The device has a connected network. */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The XMPP connection is up and logged in. */
    public boolean isConnected() {
        XMPPTCPConnection connection = KastXmppHandler.connection;
        // Requires an authenticated session as well as a live connection; a null static connection
        // counts as not connected.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    /** The server's dates: UTC, "yyyy-MM-dd HH:mm:ss". */
    private static SimpleDateFormat serverDateFormat() {
        // A fresh formatter on every call, because SimpleDateFormat keeps mutable state and one
        // shared instance would be unreliable across threads. Locale.US keeps the digits and the
        // pattern fixed whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Now, as the server writes dates. */
    public String getDateTimestamp() {
        return serverDateFormat().format(new Date());
    }

    /** A server date as epoch milliseconds, in text; "0" when it cannot be read. */
    public String toEpochMillis(String date) {
        try {
            // Parsed as UTC, and only ParseException is caught. DateFormat.parse reads a leading
            // match, so text after the seconds is ignored.
            return String.valueOf(serverDateFormat().parse(date).getTime());
        } catch (ParseException e) {
            return "0";
        }
    }

    /** A server date for display, in the device's time zone. */
    public String formatDate(String date) {
        try {
            // Parses the date in UTC and formats it in the device's default zone and locale, with
            // a 12-hour clock and an AM/PM marker.
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                    .format(serverDateFormat().parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public void showToast(String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Does the same as showToast; both show a Toast on this object's context.
     */
    public void showMessage(String text, int duration) {
        showToast(text, duration);
    }

    /** Remembers the newest kast synced in a channel. */
    public void markKastSynced(int type, long kastServerId, long channelServerId) {
        // One key per type and channel, e.g. type 2 in channel 42 gives "synced_2_42".
        String key = "synced_" + type + "_" + channelServerId;
        // Only a larger server id is written, so the mark never goes back: once 9 is stored, a
        // later 7 leaves it at 9.
        if (prefs().getLong(key, 0) < kastServerId) {
            prefs().edit().putLong(key, kastServerId).apply();
        }
    }

    /**
     * Sends a message to the server side. An ackable one gets a UID and is kept until the server
     * acknowledges it, so that it goes out at the next connect when it cannot go now.
     */
    public void sendMessage(String content, int ackType, String tag, boolean ackable, String extraInfo) {
        if (ackable) {
            // Each call makes a new UID, so two identical calls store and send two separate
            // messages.
            sendAck(content, ackType, UUID.randomUUID().toString(), extraInfo);
        } else {
            // Not ackable: the message is sent once with row id 0 and no listener, and it is never
            // stored, so nothing sends it again if this send fails.
            KastXmppHandler.sendAckableMessage(serverJid, content, 0, ackType, "", extraInfo, null);
        }
    }

    /** Stores the message among the pending acks, and sends it unless it went out already. */
    public synchronized void sendAck(String msg, int ackType, String uid, String extraInfo) {
        // storePendingAck returns 0 when this UID has already been sent or acked, and the && then
        // skips the send. Being synchronized keeps two callers' store, send and mark steps from
        // interleaving.
        long id = database.storePendingAck(serverJid, msg, ackType, uid, extraInfo);
        if (id != 0 && KastXmppHandler.sendAckableMessage(serverJid, msg, id, ackType, uid, extraInfo,
                new AckTracker.AckListener() {
                    @Override
                    public void onAckResult(String msg, int type, String uid, String extraInfo) {
                        // Ack results go to the shared LKApp XMPP handler, not to this object.
                        LKApp.instance.xmppHandler.onAckResult(msg, type, uid, extraInfo);
                    }
                })) {
            // Only a send that returns true is marked. Otherwise the row keeps Sent = 0, and
            // getPendingAcks lists it for a later attempt.
            database.markAckSent(id);
        }
    }

    public void trackUserAction(int actionType, long kastServerId, long userId) {
        UserTrackingItem item = new UserTrackingItem();
        item.actionType = actionType;
        item.contentId = kastServerId;
        item.userId = userId;
        // prepare runs once every field is set and before the item is passed to the tracker.
        item.prepare();
        UserTracker.track(item, SettingsSync.trackingConfig);
    }

    /** The role the user holds and its profile form. */
    public class AppRoleForm {
        public long selectedRoleId;
        public long formId;
        public boolean hasForm;
        public String xmlData;

        void read(SharedPreferences p) {
            selectedRoleId = p.getLong("selectedRoleId", 0);
            formId = p.getLong("formId", 0);
            hasForm = p.getBoolean("hasForm", false);
            xmlData = p.getString("xmlData", "");
        }

        /** Keeps the values set and reads them back as stored. */
        public void reload() {
            // commit writes synchronously, so the read-back that follows sees the stored values;
            // for example, a new selectedRoleId set on this object is stored and then reloaded
            // unchanged.
            prefs().edit().putLong("selectedRoleId", selectedRoleId).putLong("formId", formId)
                    .putBoolean("hasForm", hasForm).putString("xmlData", xmlData).commit();
            read(prefs());
        }
    }
}
