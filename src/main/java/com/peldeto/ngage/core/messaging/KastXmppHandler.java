/*
 * Receives server messages over a Smack XMPP connection and turns them into local database writes,
 * app broadcasts and notifications. connect opens a fresh stream-managed connection into the
 * static connection field, and connectAndSetup then attaches the stanza, connection and ping
 * listeners and resends stored acks; this has to follow every connect because each one builds a
 * new connection object. Each incoming non-presence, non-IQ stanza goes from handleStanza through
 * parseXmlToBundle and parseElement to processBundle, which dispatches on msgtype to KastDatabase
 * and to broadcastUpdate, and broadcastUpdate picks the notification method. Outgoing acknowledged
 * messages go through sendAckableMessage, whose server ack updates the database and calls back
 * onAckResult.
 */
package com.peldeto.ngage.core.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.peldeto.ngage.R;
import com.peldeto.ngage.activities.KastChatActivity;
import com.peldeto.ngage.activities.UnreadActivity;
import com.peldeto.ngage.core.ActivityState;
import com.peldeto.ngage.core.AppSettings;
import com.peldeto.ngage.core.KastDatabase;
import com.peldeto.ngage.core.LKApp;
import com.peldeto.ngage.core.SettingsSync;
import com.peldeto.ngage.model.AppRole;
import com.peldeto.ngage.download.AppUpdateDownloader;
import com.peldeto.ngage.download.ZipDownloader;
import com.peldeto.ngage.network.callback.RoleRequestListener;
import com.peldeto.ngage.network.request.RoleRequest;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Abstract handler for all XMPP communication with the server.
 * Manages connection lifecycle, stanza processing, and XML-to-Bundle parsing.
 */
public abstract class KastXmppHandler {

    /** XMPP connection shared across the app. */
    public static XMPPTCPConnection connection = null;

    /** Guard flag to prevent concurrent connection attempts. */
    public static boolean connecting = false;

    /** When set, ping failures are not reported. */
    public static boolean connectionLost = false;

    /**
     * Opened in the constructor with the Context passed in. processBundle, the notification
     * methods, sendPendingAcks and getUnreadSummary all share this one wrapper, while the
     * acknowledgement callbacks and fetchAppRoles open their own KastDatabase on the application
     * instance.
     */
    public KastDatabase database;                   // Local database wrapper
    /**
     * Read once when the handler is built, because field initializers run before the constructor
     * body. LKApp.instance must already exist at that point, or reading its settings field throws
     * a NullPointerException during construction.
     */
    public AppSettings prefs = LKApp.instance.settings; // Shared app settings
    /**
     * One parser is reused for every stanza, which is why parseXmlToBundle and parseElement are
     * synchronized on the handler. If the factory threw in the constructor this stays null, and
     * parseXmlToBundle then marks every input with isError true.
     */
    public XmlPullParser xmlParser;                 // XML parser for stanza content
    /**
     * Starts at construction time, so alerts are held back for 3 seconds after the handler is
     * built: built at 1,000 ms, a notification at 2,500 ms sees 1,000 + 3000 > 2,500 and is posted
     * without sound or vibration. Every notification method resets it, but showNotification does
     * so only for messages whose isprechmsg is 0.
     */
    public long lastNotifyTime = System.currentTimeMillis(); // Timestamp to throttle notifications

    /**
     * Constructor: Initializes the database and XML parser.
     */
    protected KastXmppHandler(Context context) {
        // The Context parameter is used only here; every later system service lookup,
        // PendingIntent and broadcast goes through LKApp.instance instead.
        database = new KastDatabase(context);
        try {
            // Created once per handler. setInput in parseXmlToBundle resets the parser for each
            // new string, so it needs no other reset between stanzas.
            xmlParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (Exception e) {
            // Parser stays null if it cannot be created
        }
    }

    /**
     * Sends an acknowledged message via XMPP.
     *
     * @param toJid       Recipient's JID.
     * @param msg         Message body.
     * @param id          Unique message ID for tracking.
     * @param ackType     Type of acknowledgment expected.
     * @param uid         Unique UID for acknowledgment tracking.
     * @param extraInfo   Additional metadata or context for ack.
     * @param ackListener Callback for acknowledgment event.
     * @return true if message queued for send, false if not connected or error.
     */
    public static boolean sendAckableMessage(String toJid, final String msg, final long id, final int ackType, final String uid, final String extraInfo, AckTracker.AckListener ackListener) {
        // Abort if no internet connectivity
        boolean isConnected = false;
        // The active network comes from the system ConnectivityManager; Android returns null when
        // nothing is connected, which leaves isConnected false so the combined check below returns
        // false.
        ConnectivityManager connectivityManager = (ConnectivityManager) LKApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            isConnected = true;
        }

        // Nothing is sent when any precondition fails: no connection object, a closed socket, an
        // unconnected stream, no network, no stream management, or a stream waiting for
        // resumption. Stream management is needed because the acknowledgement listener below is
        // keyed on stream-management acks for the stanza id.
        if (connection == null) {
            return false;
        }
        if (connection.isSocketClosed() || !connection.isConnected() || !isConnected) {
            return false;
        }
        if (!connection.isSmAvailable()) {
            return false;
        }
        // A stream that dropped but could still be resumed counts as unusable here, and the caller
        // gets false just as for a closed connection.
        if (connection.isDisconnectedButSmResumptionPossible()) {
            return false;
        }

        try {
            // The Message receives its stanza id when constructed, and the acknowledgement
            // listener is keyed on that id; the listener is added before the send so an ack that
            // comes back quickly still finds it.
            Message message = new Message();
            message.setBody(msg);

            // Register listener for stanza acknowledgment
            connection.addStanzaIdAcknowledgedListener(message.getStanzaId(), new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) {
                    // The callback runs later on a Smack thread, so it opens its own KastDatabase
                    // on the application instead of using instance state; id is the stored row id
                    // captured from the caller, marked with the values 1 and 1.
                    KastDatabase sdb = new KastDatabase(LKApp.instance);
                    sdb.updateAckStatus(id, 1, 1);

                    // ackListener may be null; the database update above still happens and only
                    // the callback is skipped. sendPendingAcks passes a listener that forwards to
                    // this handler's onAckResult.
                    if (ackListener != null) {
                        ackListener.onAckResult(msg, ackType, uid, extraInfo);
                    }
                }
            });

            // Send the message through the chat manager
            org.jivesoftware.smack.chat.ChatManager chatMgr = ChatManager.getInstanceFor(connection);
            // A chat for the recipient JID is created on every call through the connection's
            // ChatManager, and the body carries the payload exactly as given.
            org.jivesoftware.smack.chat.Chat chat = chatMgr.createChat(toJid);
            chat.sendMessage(message);

            // True means the stanza was handed to the connection, not that the server acknowledged
            // it; the acknowledgement arrives later through the listener above.
            return true;
        } catch (SmackException.NotConnectedException e1) {
            // Expected if not connected; ignore
        } catch (Exception e) {
            // Other error; swallow
        }
        // Reached only when sending threw, including a connection that went down between the
        // checks above and the send.
        return false;
    }

    // =========================
    // XML Parsing Utilities
    // =========================

    /**
     * Parses raw XML string into a structured Bundle.
     * Ensures thread safety via synchronized access to xmlParser.
     *
     * @param xml The raw XML stanza as a string.
     * @return Bundle of parsed fields.
     */
    synchronized public Bundle parseXmlToBundle(String xml) {
        // The bundle is returned even on failure, holding every field read before the exception
        // plus isError true, so callers must test isError rather than emptiness.
        Bundle bundle = new Bundle();
        boolean parsingComplete = false;

        try {
            // setInput points the shared parser at the new text and resets it; a null parser
            // throws here and lands in the catch, which flags the bundle as an error.
            xmlParser.setInput(new StringReader(xml));
            while (!parsingComplete) {
                // Each START_TAG is handed to parseElement. Known leaf elements are read with
                // nextText, which consumes through their END_TAG, so the END_TAG case below only
                // sees closing tags of elements parseElement does not read, such as the lkkast
                // wrapper. Unlisted elements stay open and the loop walks into their children.
                int event = xmlParser.next();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Read the element's value into the bundle
                        bundle = parseElement(bundle);
                        break;

                    // Text between elements is skipped here; leaf values are read by parseElement
                    // through nextText.
                    case XmlPullParser.TEXT:
                        break;

                    case XmlPullParser.END_TAG:
                        String name = xmlParser.getName();
                        // Parsing stops at the first closing lkkast tag, so anything after that
                        // wrapper in the same stanza is ignored; input with no wrapper runs on to
                        // END_DOCUMENT.
                        if (name.equals("lkkast")) {
                            parsingComplete = true;
                        } else if (name == null) {
                            parsingComplete = true;
                        }
                        break;

                    // END_DOCUMENT ends input that never closed an lkkast element, so the loop
                    // cannot run past the end of the string.
                    case XmlPullParser.END_DOCUMENT:
                        parsingComplete = true;
                        break;
                }
            }

            // Standardize output: always add "isError" false for valid messages
            bundle.putBoolean("isError", false);
        } catch (Exception e) {
            // Parsing failed
            bundle.putBoolean("isError", true);
        }

        return bundle;
    }

    /**
     * Processes all message types received over XMPP and updates local database as appropriate.
     *
     * @param bundle Parsed message content.
     */
    synchronized public void processBundle(Bundle bundle) {
        // Dispatch happens in two steps: the msgtype string is mapped to a number, then the number
        // selects the handling. Names not listed keep -1 and fall to the empty default, so unknown
        // types are dropped. A bundle without msgtype makes the string switch throw, and the outer
        // catch prints the trace and drops the message; an exception from any database or JSON
        // call ends handling the same way.
        try {
            // Bundles that failed to parse are ignored entirely, even when some fields were read
            // before the failure.
            if (!bundle.getBoolean("isError", false)) {
                int msgType = -1;
                // The string switch compares exact, case-sensitive names as parseElement stored
                // them from the msgtype element.
                switch (bundle.getString("msgtype")) {
                    case "OWNER_UNSUBSCRIBE":
                        msgType = 1;
                        break;
                    case "KAST":
                        msgType = 2;
                        break;
                    case "PRE_SUBKAST":
                        msgType = 3;
                        break;
                    case "CHANNEL_SUBAPPROVAL":
                        msgType = 4;
                        break;
                    case "CHANNEL_SUBREJECT":
                        msgType = 5;
                        break;
                    case "CHANNEL_SUBAPPROVAL_WAITING":
                        msgType = 6;
                        break;
                    case "CHANNEL_NOOPERATION":
                        msgType = 7;
                        break;
                    case "KAST_APPROVAL":
                        msgType = 8;
                        break;
                    case "KAST_APPROVAL_RECEIPT":
                        msgType = 9;
                        break;
                    case "CHANNEL_SUB_REQUEST":
                        msgType = 10;
                        break;
                    case "DEVICE_REG_APPROVAL":
                        msgType = 11;
                        break;
                    case "KAST_SYNC":
                        msgType = 12;
                        break;
                    case "SURVEY":
                        msgType = 13;
                        break;
                    case "POLL_NEW":
                        msgType = 14;
                        break;
                    case "POLL_APPROVAL":
                        msgType = 15;
                        break;
                    case "POLL_APPROVAL_RECEIPT":
                        msgType = 16;
                        break;
                    case "POLL_RESULT":
                        msgType = 17;
                        break;
                    case "POLL_CLOSE":
                        msgType = 18;
                        break;
                    case "SYS_FIELDCHANGE":
                        msgType = 19;
                        break;
                    case "CHANNEL_PROPERTYUPDATE":
                        msgType = 20;
                        break;
                    case "CHANNEL_SUBCOUNTCHANGE":
                        msgType = 21;
                        break;
                    case "PREV_KAST_STATUS":
                        msgType = 22;
                        break;
                    case "CHANNEL_AUTHORUPDATE":
                        msgType = 23;
                        break;
                    case "APPROVAL_ACK":
                        msgType = 24;
                        break;
                    case "CHANNEL_SUB_REQUEST_ACK":
                        msgType = 25;
                        break;
                    case "PING":
                        msgType = 26;
                        break;
                    case "VERSION":
                        msgType = 27;
                        break;
                    case "MIN_VERSION_SUPPORTED":
                        msgType = 28;
                        break;
                    case "KAST_STATISTICS":
                        msgType = 29;
                        break;
                    case "CHANNEL_STATISTICS":
                        msgType = 30;
                        break;
                    case "CHANNEL_SEARCH_RESULT":
                        msgType = 31;
                        break;
                    case "WHITELABEL_CHANNEL":
                        msgType = 32;
                        break;
                    case "CHANNEL_CATEGORY_UPDATE":
                        msgType = 33;
                        break;
                    case "ENABLE_CATEGORY_SEARCH":
                        msgType = 34;
                        break;
                    case "WHITELABEL_CHANNEL_DELETE":
                        msgType = 35;
                        break;
                    case "KAST_CHAT":
                        msgType = 36;
                        break;
                    case "ONE_TO_ONE_CHAT_REQ_STATUS":
                        msgType = 37;
                        break;
                    case "OTO_RECEIPT":
                        msgType = 38;
                        break;
                    case "KAST_CHAT_MEMBER_UPDATE":
                        msgType = 39;
                        break;
                    case "KAST_CHAT_MEMBER_INITIAL_UPDATE":
                        msgType = 40;
                        break;
                    case "KAST_CHAT_ACK":
                        msgType = 41;
                        break;
                    case "KAST_CHAT_STATUS_UPDATE":
                        msgType = 42;
                        break;
                    case "KAST_CHAT_DEVICE_DETAILS":
                        msgType = 43;
                        break;
                    case "KAST_MESSAGE_UPDATE":
                        msgType = 44;
                        break;
                    case "DELETE_REQUEST":
                        msgType = 45;
                        break;
                    case "SUB_FILTER_MASTER":
                        msgType = 46;
                        break;
                    case "SUB_FILTER_UPDATE":
                        msgType = 47;
                        break;
                    case "SUB_FILTER_SELECTION_STATUS":
                        msgType = 48;
                        break;
                    case "KAST_CLS_MASTER":
                        msgType = 49;
                        break;
                    case "KAST_CLS_STATE_UPDATE":
                        msgType = 50;
                        break;
                    case "KAST_CLS_MASTER_UPDATE":
                        msgType = 51;
                        break;
                    case "DEVICE_REG_STATUS":
                        msgType = 52;
                        break;
                    case "KAST_STATE_UPDATE":
                        msgType = 53;
                        break;
                    case "DEVICE_REG_APPROVAL_ACK":
                        msgType = 54;
                        break;
                    case "CABINET_FOLDER":
                        msgType = 55;
                        break;
                    case "FOLDER_SYNC":
                        msgType = 56;
                        break;
                    case "SYNC_AVAILABLE":
                        msgType = 57;
                        break;
                    case "FOLDER_DELETE":
                        msgType = 58;
                        break;
                    case "FORM_MASTER":
                        msgType = 59;
                        break;
                    case"DIR_ADV_PROPERTIES":
                        msgType = 60;
                        break;
                    case "FORM_KAST_UPDATE":
                        msgType = 61;
                        break;
                    case "JS_SCRIPT_UPDATE":
                        msgType = 62;
                        break;
                    case "DEVICE_INFO":
                        msgType = 63;
                        break;
                    case "BULK_CABINET_DIR_SYNC":
                        msgType = 64;
                        break;
                    case "WHITELABEL_CHANNEL_SORT_ORDER":
                        msgType = 65;
                        break;
                    case "APP_SETTINGS":
                        msgType = 66;
                        break;
                    case "APP_ROLES":
                        msgType = 67;
                        break;
                    case "ADMIN_PROFILE_DATA_UPDATE":
                        msgType = 68;
                        break;
                    case "APP_ROLE_FORM_UPDATE":
                        msgType = 69;
                        break;
                    case "DEVICE_PROFILE_CUSTOM_FIELD":
                        msgType = 70;
                        break;
                    case "PRIVACY_POLICY":
                        msgType = 71;
                        break;
                    // USER_UNSUBSCRIBE gets 0 so it joins the first group of the second switch
                    // together with OWNER_UNSUBSCRIBE and the other content types.
                    case "USER_UNSUBSCRIBE":
                        msgType = 0;
                        break;
                }

                // These numbers exist only inside this method; showNotification repeats the first
                // part of the same mapping for its own switch.
                switch (msgType) {
                    // Types 0 to 13 are stored by storeKast; only when it reports success do the
                    // broadcast (which may also raise a notification), the newContentFlag of 1 and
                    // the onNewContent call follow.
                    case 0: // USER_UNSUBSCRIBE
                    case 1: // OWNER_UNSUBSCRIBE
                    case 2: // KAST
                    case 3: // PRE_SUBKAST
                    case 4: // CHANNEL_SUBAPPROVAL
                    case 5: // CHANNEL_SUBREJECT
                    case 6: // CHANNEL_SUBAPPROVAL_WAITING
                    case 7: // CHANNEL_NOOPERATION
                    case 8: // KAST_APPROVAL
                    case 9: // KAST_APPROVAL_RECEIPT
                    case 10: // CHANNEL_SUB_REQUEST
                    case 11: // DEVICE_REG_APPROVAL
                    case 12: // KAST_SYNC
                    case 13: // SURVEY
                        if (database.storeKast(bundle, prefs.userId)) {
                            broadcastUpdate(bundle);
                            LKApp.instance.newContentFlag = 1;
                            LKApp.instance.onNewContent();
                            // KAST_SYNC rows are stored and broadcast but not passed to
                            // markKastSynced; every other type in this group records its
                            // serverkastid and serverchannelid there with a first argument of 1.
                            if (!bundle.getString("msgtype").equals("KAST_SYNC")) {
                                prefs.markKastSynced(1, bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                            }
                        }
                        break;
                    // Poll types are stored through storeKastUpdate and, unlike the group above,
                    // are always passed to markKastSynced once storing succeeds.
                    case 14: // POLL_NEW
                    case 15: // POLL_APPROVAL
                    case 16: // POLL_APPROVAL_RECEIPT
                        if (database.storeKastUpdate(bundle, prefs.userId)) {
                            broadcastUpdate(bundle);
                            LKApp.instance.newContentFlag = 1;
                            LKApp.instance.onNewContent();
                            prefs.markKastSynced(1, bundle.getLong("serverkastid"), bundle.getLong("serverchannelid"));
                        }
                        break;
                    // Poll results set newContentFlag but do not call onNewContent and are not
                    // passed to markKastSynced.
                    case 17: // POLL_RESULT
                    case 18: // POLL_CLOSE
                        if (database.storePollResult(bundle)) {
                            broadcastUpdate(bundle);
                            LKApp.instance.newContentFlag = 1;
                        }
                        break;
                    case 19: // SYS_FIELDCHANGE
                        // Plain update types such as this one only write to the database; no
                        // broadcast or content flag follows.
                        database.updateSysField(bundle);
                        break;
                    // Property updates always broadcast and set the content flag, whatever
                    // updateChannelProperty does with the bundle.
                    case 20: // CHANNEL_PROPERTYUPDATE
                        database.updateChannelProperty(bundle);
                        broadcastUpdate(bundle);
                        LKApp.instance.newContentFlag = 1;
                        break;
                    case 21: // CHANNEL_SUBCOUNTCHANGE
                        database.updateChannelSubCount(bundle);
                        break;
                    case 22: // PREV_KAST_STATUS
                        database.updatePrevKastStatus(bundle);
                        broadcastUpdate(bundle);
                        break;
                    case 23: // CHANNEL_AUTHORUPDATE
                        database.updateChannelAuthor(bundle);
                        break;
                    case 24: // APPROVAL_ACK
                        database.markApprovalAck(bundle);
                        break;
                    case 25: // CHANNEL_SUB_REQUEST_ACK
                        database.markSubRequestAck(bundle);
                        break;
                    case 26: // PING
                        // A server PING is answered at once with an lkkast payload: mtype 7, the
                        // incoming date echoed in dater, the local timestamp from prefs in dates,
                        // and this device id.
                        String payload = "<lkkast>" +
                                "<mtype>7</mtype>" +
                                "<dater>" + bundle.getString("date") + "</dater>" +
                                "<dates>" + prefs.getDateTimestamp() + "</dates>" +
                                "<deviceid>" + prefs.deviceId + "</deviceid>" +
                                "</lkkast>";
                        prefs.sendMessage(payload, 7, "PING_PONG", true, "");
                        break;
                    case 27: // VERSION
                        // The reply's whole content is the incoming date after toEpochMillis, sent
                        // with type 8 and the tag APP_VER.
                        prefs.sendMessage(prefs.toEpochMillis(bundle.getString("date")), 8, "APP_VER", true, "");
                        break;
                    case 28: // MIN_VERSION_SUPPORTED
                        database.updateMinVersion(bundle);
                        prefs.reloadSettings();
                        break;
                    case 29: // KAST_STATISTICS
                        database.updateStatistics(bundle);
                        break;
                    case 30: // CHANNEL_STATISTICS
                        database.updateChannelStatistics(bundle);
                        break;
                    case 31: // CHANNEL_SEARCH_RESULT
                        // Search results are not stored; the whole bundle is broadcast, under
                        // lk.textsearchresult when type is 8 and lk.specialsearchresult for any
                        // other type, including an absent type, which the Bundle reads as 0.
                        if (LKApp.instance != null) {
                            Intent i = new Intent();
                            if (bundle.getInt("type") == 8) {
                                i.setAction("lk.textsearchresult");
                            } else {
                                i.setAction("lk.specialsearchresult");
                            }
                            i.putExtras(bundle);
                            LKApp.instance.sendBroadcast(i);
                        }
                        break;
                    case 32: // WHITELABEL_CHANNEL
                        database.storeWhitelabelChannel(bundle);
                        break;
                    case 33: // CHANNEL_CATEGORY_UPDATE
                        database.updateCategory(bundle);
                        broadcastUpdate(bundle);
                        break;
                    case 34: // ENABLE_CATEGORY_SEARCH
                        database.updateCategorySearch(bundle);
                        break;
                    case 35: // WHITELABEL_CHANNEL_DELETE
                        database.deleteWhitelabelChannel(bundle.getLong("serverchannelid"));
                        break;
                    case 36: // KAST_CHAT
                        // applyChatDelivery's count is copied into isdelrecp, which
                        // broadcastUpdate reads: 1 becomes a status update, any larger count is
                        // announced as a new message, and 0 or less broadcasts nothing. For
                        // example a return of 3 sends KAST.CHAT.NEWMSG and may notify.
                        int chatCount = database.applyChatDelivery(bundle);
                        if (chatCount > 0) {
                            bundle.putInt("isdelrecp", chatCount);
                            broadcastUpdate(bundle);
                            LKApp.instance.onNewContent();
                        }
                        break;
                    case 37: // ONE_TO_ONE_CHAT_REQ_STATUS
                        boolean isAvailable = database.updateOneToOneRequest(bundle);
                        if (isAvailable) {
                            broadcastUpdate(bundle);
                            LKApp.instance.onNewContent();
                        }
                        break;
                    case 38: // OTO_RECEIPT
                        // An empty string from applyOtoReceipt means nothing is broadcast;
                        // otherwise the returned value is written into the bundle under ctid
                        // before broadcasting.
                        String cmuid = database.applyOtoReceipt(bundle);
                        if (!cmuid.isEmpty()) {
                            bundle.putString("ctid", cmuid);
                            broadcastUpdate(bundle);
                        }
                        break;
                    case 39: // KAST_CHAT_MEMBER_UPDATE
                        // Same isdelrecp convention as KAST_CHAT, but broadcastUpdate only acts on
                        // 1 and 2 for member updates; other positive values still reach
                        // onNewContent without sending any intent.
                        int isdel = database.applyMemberUpdate(bundle);
                        if (isdel > 0) {
                            bundle.putInt("isdelrecp", isdel);
                            broadcastUpdate(bundle);
                            LKApp.instance.onNewContent();
                        }
                        break;
                    case 40: // KAST_CHAT_MEMBER_INITIAL_UPDATE
                        database.storeChatInitial(bundle);
                        break;
                    case 41: // KAST_CHAT_ACK
                        database.markChatAck(bundle);
                        break;
                    case 42: // KAST_CHAT_STATUS_UPDATE
                        database.updateChatStatus(bundle);
                        break;
                    case 43: // KAST_CHAT_DEVICE_DETAILS
                        database.storeChatDeviceDetails(bundle);
                        break;
                    case 44: // KAST_MESSAGE_UPDATE
                        database.storeKastMessageUpdate(bundle);
                        broadcastUpdate(bundle);

                        // broadcastUpdate only sends NewMsg for this type, so the notification is
                        // raised here, and only when notifications are on and isChannelSubscribed
                        // returns exactly 1.
                        if (LKApp.instance.settings.notificationsEnabled) {
                            if (database.isChannelSubscribed(bundle.getLong("serverchannelid")) == 1) {
                                showNotification(bundle);
                            }
                        }
                        break;
                    case 45: // DELETE_REQUEST
                        // deleteRequest returns the bundle that is then broadcast, so whatever it
                        // adds or changes reaches the receivers of DELETE_REQUEST.
                        bundle = database.deleteRequest(bundle);
                        broadcastUpdate(bundle);
                        break;
                    case 46: // SUB_FILTER_MASTER
                        database.storeSubFilterMaster(bundle);
                        broadcastUpdate(bundle);
                        break;
                    case 47: // SUB_FILTER_UPDATE
                        database.updateSubFilter(bundle);
                        break;
                    case 48: // SUB_FILTER_SELECTION_STATUS
                        database.updateSubFilterSelection(bundle);
                        break;
                    case 49: // KAST_CLS_MASTER
                        database.storeKastClsMaster(bundle);
                        break;
                    case 50: // KAST_CLS_STATE_UPDATE
                        database.updateKastClsState(bundle);
                        break;
                    case 51: // KAST_CLS_MASTER_UPDATE
                        database.updateKastClsMaster(bundle);
                        break;
                    case 52: // DEVICE_REG_STATUS
                        database.storeDeviceRegStatus(bundle);
                        break;
                    case 53: // KAST_STATE_UPDATE
                        // Receivers get a fresh bundle with only msgtype and serverkastid, and
                        // only when updateKastState returns true.
                        boolean isCur = database.updateKastState(bundle);
                        if (isCur) {
                            Bundle broadcastBundle = new Bundle();
                            broadcastBundle.putString("msgtype", "KAST_STATE_UPDATE");
                            broadcastBundle.putLong("serverkastid", bundle.getLong("serverkastid"));
                            broadcastUpdate(broadcastBundle);
                        }
                        break;
                    case 54: // DEVICE_REG_APPROVAL_ACK
                        database.storeDeviceRegApprovalAck(bundle);
                        break;
                    case 55: // CABINET_FOLDER

                        break;
                    case 56: // FOLDER_SYNC
                        // Absent folder fields read as 0 or null from the Bundle; saveFolder
                        // receives 0 as its third argument for every synced folder.
                        long folderid = bundle.getLong("folderid");
                        long parentid = bundle.getLong("parentid");
                        long cabchannelid = bundle.getLong("serverchannelid");
                        String foldername = bundle.getString("foldername");
                        String updatedon = bundle.getString("updatedon");
                        int haschild = bundle.getInt("haschild");

                        database.saveFolder(folderid, parentid, 0, cabchannelid, foldername, updatedon, haschild);
                        break;
                    case 57: // SYNC_AVAILABLE
                        database.storeSyncAvailable(bundle);
                        break;
                    case 58: // FOLDER_DELETE
                        database.deleteFolder(bundle.getLong("serverchannelid"), bundle.getLong("folderid"));
                        broadcastUpdate(bundle);
                        break;
                    case 59: // FORM_MASTER
                        database.storeFormMaster(bundle);
                        broadcastUpdate(bundle);
                        break;
                    case 60: // DIR_ADV_PROPERTIES
                        database.storeDirAdvProperties(bundle);
                        break;
                    case 61: // FORM_KAST_UPDATE
                        // Stored like KAST_MESSAGE_UPDATE, but no broadcast is sent here, only the
                        // notification under the same conditions.
                        database.storeKastMessageUpdate(bundle);

                        if (LKApp.instance.settings.notificationsEnabled) {
                            if (database.isChannelSubscribed(bundle.getLong("serverchannelid")) == 1) {
                                showNotification(bundle);
                            }
                        }
                        break;
                    case 62: // JS_SCRIPT_UPDATE
                        // The downloader starts only when saveAppVersion returns true for the
                        // given url and version; constructing AppUpdateDownloader is the whole
                        // trigger and its reference is not kept.
                        boolean hasAppUpdateAvailable = database.saveAppVersion(bundle.getString("url"), bundle.getString("version"), 0);
                        if (hasAppUpdateAvailable) {
                            new AppUpdateDownloader(LKApp.instance, bundle.getString("url"), bundle.getString("version"));
                        }
                        break;
                    case 63: // DEVICE_INFO
                        broadcastUpdate(bundle);
                        break;
                    case 64: // BULK_CABINET_DIR_SYNC
                        // The zip is fetched only when getZipDownloadStatus returns 2 for this
                        // channel and request id; any other status leaves the request alone.
                        int status = database.getZipDownloadStatus(bundle.getLong("serverchannelid"), bundle.getLong("requestid"));
                        if (status == 2) {
                            new ZipDownloader(LKApp.instance, bundle.getLong("serverchannelid"), bundle.getLong("requestid"), bundle.getString("zipurl"));
                        }
                        break;
                    case 65: // WHITELABEL_CHANNEL_SORT_ORDER
                        database.storeChannelSortOrder(bundle);
                        break;
                    case 66: // APP_SETTINGS
                        // settings holds a JSON object string; if it does not parse, the
                        // JSONException reaches the outer catch and no APP_SETTINGS broadcast is
                        // sent.
                        SettingsSync settingSync = new SettingsSync();
                        settingSync.applySettings(new JSONObject(bundle.getString("settings")));
                        broadcastUpdate(bundle);
                        break;
                    case 67: // APP_ROLES
                        // Roles are saved first. When no role is selected yet (selectedRoleId 0),
                        // fetchAppRoles is queued on the main looper through a Handler, and
                        // processBundle returns without waiting for it.
                        JSONArray appRoleFormMap = new JSONArray(bundle.getString("approle_form_mapping"));
                        database.saveAppRoles(appRoleFormMap);
                        if (LKApp.instance.settings.appRoleForm.selectedRoleId == 0) {
                            Handler mainHandler = new Handler(LKApp.instance.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    fetchAppRoles();
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                        break;
                    case 68: // ADMIN_PROFILE_DATA_UPDATE
                        // Only the form currently held in settings is replaced and reloaded;
                        // updates for any other formid are ignored.
                        if (LKApp.instance.settings.appRoleForm.formId == bundle.getLong("formid")) {
                            LKApp.instance.settings.appRoleForm.xmlData = bundle.getString("xmldata");
                            LKApp.instance.settings.appRoleForm.reload();
                        }
                        break;
                    case 69: // APP_ROLE_FORM_UPDATE
                        database.updateAppRoleForm(bundle);
                        break;
                    case 70: // DEVICE_PROFILE_CUSTOM_FIELD
                        // fields must be a JSON array string, otherwise the JSONException ends
                        // processing in the outer catch before anything is stored.
                        JSONArray fields = new JSONArray(bundle.getString("fields"));
                        database.storeDeviceProfileFields(fields);
                        break;
                    case 71: // PRIVACY_POLICY
                        // The URL is kept in two places, the database and the static SettingsSync
                        // field, both written in this order.
                        database.savePrivacyPolicyUrl(bundle.getString("url"));
                        SettingsSync.privacyPolicyUrl = bundle.getString("url");
                        break;
                    default:

                        break;
                }
            }
        } catch (Exception e) {
            // Errors are printed and the message is dropped; nothing is retried and the exception
            // does not reach handleStanza.
            e.printStackTrace();
        }
    }

    /**
     * Handles acknowledgment result for sent messages and updates delivery status.
     *
     * @param msg       The message body.
     * @param type      Acknowledgment type.
     * @param uid       Unique message UID.
     * @param extraInfo Additional information for tracking.
     */
    public void onAckResult(String msg, int type, final String uid, final String extraInfo) {

        // Only ack types 25 and 26 have an effect, and both do the same: the row with this uid
        // gets ack status 1 and a MSG_STAT broadcast is sent with extraInfo as the thread id.
        // Other types are ignored.
        switch (type) {
            case 25:
                KastDatabase sdb = new KastDatabase(LKApp.instance);
                sdb.setAckStatus(uid, 1);
                broadcastMsgStatus(extraInfo, uid);
                break;
            case 26:
                sdb = new KastDatabase(LKApp.instance);
                sdb.setAckStatus(uid, 1);
                broadcastMsgStatus(extraInfo, uid);
                break;
        }
    }

    /**
     * Broadcasts status updates for messages to the app.
     *
     * @param ctid  Thread/conversation ID.
     * @param cmuid Chat message unique ID.
     */
    public void broadcastMsgStatus(String ctid, String cmuid) {
        // Always reports status 1, while broadcastUpdate sends the same action with status 2 and 4
        // for other chat events, so receivers tell them apart by this extra.
        if (LKApp.instance != null) {
            Intent intent = new Intent();
            intent.setAction("KAST.CHAT.MSG_STAT");
            intent.putExtra("ctid", ctid);
            intent.putExtra("status", 1);
            intent.putExtra("cmuid", cmuid);
            LKApp.instance.sendBroadcast(intent);
        }
    }

    /**
     * Fetches the items of a pubsub node over the current connection and processes the one at
     * index category as if it had arrived as a stanza. category -1 or an empty node returns at
     * once; an index past the end throws inside the inner try and is dropped. Connection and
     * lookup errors are printed, other exceptions ignored.
     */
    public void loadPubSubItem(String nodeName, String lastItemId, int category) {
        PubSubManager pubSubManager = null;
        LeafNode leafNode = null;
        try {
            pubSubManager = new PubSubManager(connection);
            try {
                leafNode = pubSubManager.getNode(nodeName);
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

            if (leafNode.getItems().size() == 0 || category == -1) {
                return;
            }

            Bundle bundle;
            try {
                if (leafNode.getItems().get(category) != null) {
                    // Each item's XML goes through the same parse and dispatch as live stanzas;
                    // error bundles are filtered out inside processBundle.
                    bundle = parseXmlToBundle(leafNode.getItems().get(category).toXML());
                    if (bundle != null) {
                        processBundle(bundle);
                    }
                }
            } catch (Exception le) {

            }
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

    }


    /**
     * Entry point from the asynchronous stanza listener. The whole stanza XML, envelope included,
     * is parsed, and processBundle decides by isError; exceptions from a bad stanza are caught
     * here and not thrown back to Smack.
     */
    public void handleStanza(Stanza packet) {
        try {
            Bundle bundle = parseXmlToBundle(packet.toXML().toString());
            if (bundle == null) return;
            if (bundle.size() == 0) return;
            processBundle(bundle);
        } catch (Exception e) {

        }
    }

    /**
     * Establishes the XMPP connection, logs in, and enables ping/stanza management.
     * Returns true on successful connection.
     */
    public synchronized boolean connectAndSetup() {
        // Steps run in this order because connect replaces the static connection: listeners have
        // to be attached to the new object, and sendPendingAcks needs the live, stream-managed
        // connection that sendAckableMessage checks for. The ping monitor starts last. If connect
        // returns false, nothing is attached and false is returned.
        boolean result = false;
        try {
            if (connect()) {
                addStanzaListener();
                addConnectionListeners();
                database.resetState();
                sendPendingAcks();

                startPingMonitor();
                result = true;
            }
        } catch (Exception e) {
            // Notify if connection fails and device is online
            if (prefs.isOnline()) {
                Intent intent = new Intent();
                intent.setAction("LKLostInternet");
                intent.putExtra("From", "ErrorOnConnection");
                LKApp.instance.dispatchIntent(intent, false);
            }
        }
        return result;
    }

    public void startPingMonitor() {
        // getInstanceFor returns the manager bound to this connection object, so each new
        // connection needs its own call. Pings go out every 60 seconds; a failure is announced
        // only when prefs reports online and connectionLost is false, so a known outage is not
        // reported again.
        final PingManager pingManager = PingManager.getInstanceFor(connection);
        pingManager.setPingInterval(60);

        pingManager.registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                if (prefs.isOnline()) {
                    if (!connectionLost) {
                        Intent intent = new Intent();
                        intent.setAction("LKLostInternet");
                        intent.putExtra("From", "PingFailed");
                        LKApp.instance.dispatchIntent(intent, false);
                    }
                }
            }
        });
    }

    /**
     * Sends a broadcast to update the UI about incoming or status-changed kasts.
     *
     * @param bundle Message parameters.
     */
    public void broadcastUpdate(Bundle bundle) {
        // Turns a processed bundle into local broadcasts chosen by msgtype, and for content and
        // chat types also decides between a notification, a short vibration or nothing. Types
        // without a branch send nothing.
        if (LKApp.instance == null) {
            return;
        }
        String msgtype = bundle.getString("msgtype");
        switch (msgtype) {
            case "KAST":
            case "POLL_NEW":
            case "POLL_APPROVAL":
            case "POLL_APPROVAL_RECEIPT":
            case "CHANNEL_SUBAPPROVAL":
            case "CHANNEL_SUBREJECT":
            case "CHANNEL_NOOPERATION":
            case "CHANNEL_SUBAPPROVAL_WAITING":
            case "KAST_APPROVAL":
            case "KAST_APPROVAL_RECEIPT":
            case "OWNER_UNSUBSCRIBE":
            case "USER_UNSUBSCRIBE":
            case "PRE_SUBKAST":
            case "KAST_SYNC":
            case "SURVEY":
            case "CHANNEL_SUB_REQUEST":
            case "DEVICE_REG_APPROVAL":
                // Content types always send NewMsg with the channel id; the notification also
                // needs notifications enabled and isChannelSubscribed returning exactly 1.
                if (LKApp.instance != null) {
                    Intent intent = new Intent();
                    intent.setAction("NewMsg");
                    intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                    LKApp.instance.sendBroadcast(intent);
                }
                if (LKApp.instance.settings.notificationsEnabled) {
                    if (database.isChannelSubscribed(bundle.getLong("serverchannelid")) == 1) {
                        showNotification(bundle);
                    }
                }
                break;
            case "POLL_RESULT":
            case "POLL_CLOSE":
                if (LKApp.instance != null) {
                    Intent intent = new Intent();
                    intent.setAction("NewMsg");
                    intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                    LKApp.instance.sendBroadcast(intent);
                }
                // LKPOLLRESULT is sent only while activeKastServerId is non-zero, and it carries
                // this bundle's serverkastid.
                if (LKApp.activeKastServerId != 0) {
                    Intent intent = new Intent();
                    intent.setAction("LKPOLLRESULT");
                    intent.putExtra("serverKastID", bundle.getLong("serverkastid"));
                    LKApp.instance.sendBroadcast(intent);
                }
                break;
            case "CHANNEL_PROPERTYUPDATE":
                if (LKApp.instance != null) {
                    Intent intent = new Intent();
                    intent.setAction("NewMsg");
                    intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                    LKApp.instance.sendBroadcast(intent);
                }
                break;
            case "PREV_KAST_STATUS":
                if (LKApp.instance != null) {
                    Intent intent = new Intent();
                    intent.setAction("PreviousKastStatus");
                    intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                    intent.putExtra("haskast", bundle.getInt("haskast"));
                    LKApp.instance.sendBroadcast(intent);
                }
                break;
            case "KAST_CHAT":
                if (LKApp.instance != null) {

                    // For ctt 5 the conversation key is cmdid, for every other ctt it is ctid;
                    // showChatNotification makes the same choice, so both resolve the same thread.
                    String ctid = "";
                    if (bundle.getInt("ctt") == 5)
                        ctid = bundle.getString("cmdid");
                    else
                        ctid = bundle.getString("ctid");

                    // isdelrecp comes from processBundle: 1 reports status 2 for the message
                    // cmuid, anything else is announced as a new message with reloadadapter 0.
                    if (bundle.getInt("isdelrecp") == 1) {
                        Intent intent = new Intent();
                        intent.setAction("KAST.CHAT.MSG_STAT");
                        intent.putExtra("ctid", ctid);
                        intent.putExtra("status", 2);
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("serverkastid", bundle.getLong("serverkastid"));
                        intent.putExtra("cmuid", bundle.getString("cmuid"));
                        LKApp.instance.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("KAST.CHAT.NEWMSG");
                        intent.putExtra("ctid", ctid);
                        intent.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                        intent.putExtra("serverkastid", bundle.getLong("serverkastid"));
                        intent.putExtra("cmuid", bundle.getString("cmuid"));
                        intent.putExtra("reloadadapter", 0);
                        LKApp.instance.sendBroadcast(intent);

                        // Notification rules by ctt: 1 and 2 need the kast notifiable, 3 and 4
                        // need the channel notifiable, 5 needs only notifications enabled. An open
                        // chat (activeChatId equal to ctid) gets a 40 ms vibration instead, and
                        // for 1 to 4 an unsubscribed channel also falls back to vibration. Any
                        // other ctt is broadcast without an alert.
                        if (bundle.getInt("ctt") == 1 || bundle.getInt("ctt") == 2) {
                            if (database.isKastNotifiable(bundle.getLong("serverkastid")) == 1 && LKApp.instance.settings.notificationsEnabled) {
                                if (!BaseApp.activeChatId.equals(ctid) && database.isChannelSubscribed(bundle.getLong("serverchannelid")) == 1) {
                                    showChatNotification(bundle);
                                } else {
                                    Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(40);
                                }
                            }
                        } else if (bundle.getInt("ctt") == 3 || bundle.getInt("ctt") == 4) {
                            if (database.isChannelNotifiable(bundle.getLong("serverchannelid")) == 1 && LKApp.instance.settings.notificationsEnabled) {
                                if (!BaseApp.activeChatId.equals(ctid) && database.isChannelSubscribed(bundle.getLong("serverchannelid")) == 1) {
                                    showChatNotification(bundle);
                                } else {
                                    Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(40);
                                }
                            }
                        } else if (bundle.getInt("ctt") == 5 && LKApp.instance.settings.notificationsEnabled) {
                            if (!BaseApp.activeChatId.equals(ctid)) {
                                showChatNotification(bundle);
                            } else {
                                Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(40);
                            }
                        }
                    }
                }
                break;
            case "OTO_RECEIPT":
                // One-to-one receipts carry no channel or kast, so both ids are sent as 0 and the
                // status extra is 4.
                Intent intent = new Intent();
                intent.setAction("KAST.CHAT.MSG_STAT");
                intent.putExtra("ctid", bundle.getString("ctid"));
                intent.putExtra("status", 4);
                intent.putExtra("serverchannelid", 0);
                intent.putExtra("serverkastid", 0);
                intent.putExtra("cmuid", bundle.getString("cmuid"));
                LKApp.instance.sendBroadcast(intent);
                break;
            case "ONE_TO_ONE_CHAT_REQ_STATUS":
                // Sent with reloadadapter 1 and the cmrtp value. A notification follows when this
                // chat is not open and notifications are on; when the chat is open the device
                // vibrates for 40 ms even with notifications off.
                Intent i = new Intent();
                i.setAction("KAST.CHAT.NEWMSG");
                i.putExtra("ctid", bundle.getString("ctid"));
                i.putExtra("serverchannelid", 0);
                i.putExtra("serverkastid", 0);
                i.putExtra("cmrtp", bundle.getInt("cmrtp"));
                i.putExtra("reloadadapter", 1);
                i.putExtra("cmuid", bundle.getString("cmuid"));
                LKApp.instance.sendBroadcast(i);

                if (!BaseApp.activeChatId.equals(bundle.getString("ctid"))) {
                    if (LKApp.instance.settings.notificationsEnabled) {
                        showPrivateChatNotification(bundle);
                    }
                } else {
                    Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(40);
                }

                break;
            case "KAST_CHAT_MEMBER_UPDATE":
                if (LKApp.instance != null) {
                    // Value 1 sends status 1 for cmuid; value 2 announces a new message and, when
                    // the kast is notifiable, notifications are on and this chat is open, vibrates
                    // for 20 ms. No notification is shown from this branch.
                    if (bundle.getInt("isdelrecp") == 1) {
                        Intent intent1 = new Intent();
                        intent1.setAction("KAST.CHAT.MSG_STAT");
                        intent1.putExtra("ctid", bundle.getString("ctid"));
                        intent1.putExtra("status", 1);
                        intent1.putExtra("cmuid", bundle.getString("cmuid"));
                        LKApp.instance.sendBroadcast(intent1);
                    } else if (bundle.getInt("isdelrecp") == 2) {
                        Intent intent1 = new Intent();
                        intent1.setAction("KAST.CHAT.NEWMSG");
                        intent1.putExtra("ctid", bundle.getString("ctid"));
                        intent1.putExtra("reloadadapter", 0);
                        intent1.putExtra("cmuid", bundle.getString("cmuid"));
                        LKApp.instance.sendBroadcast(intent1);

                        if (database.isKastNotifiable(bundle.getLong("serverkastid")) == 1 && LKApp.instance.settings.notificationsEnabled) {
                            if (BaseApp.activeChatId.equals(bundle.getString("ctid"))) {
                                Vibrator v = (Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(20);
                            }
                        }
                    }
                }
                break;

            case "KAST_MESSAGE_UPDATE":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("NewMsg");
                    intent2.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "DELETE_REQUEST":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("DELETE_REQUEST");
                    intent2.putExtras(bundle);
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "SUB_FILTER_MASTER":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("LK.SUB.FILTER.UPDATE");
                    // Only the channel id is forwarded, in a new Bundle, not the filter payload
                    // itself.
                    Bundle bundle1 = new Bundle();
                    bundle1.putLong("serverchannelid", bundle.getLong("serverchannelid"));
                    intent2.putExtras(bundle1);
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "KAST_STATE_UPDATE":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("LK.KAST.CLASSIFICATION.UPDATE");
                    intent2.putExtra("serverkastid", bundle.getLong("serverkastid"));
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "CABINET_FOLDER":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("CHANNEL.DATA.CABINET");
                    intent2.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                    intent2.putExtra("parentid", bundle.getLong("parentid"));
                    intent2.putExtra("subfolders", bundle.getString("subfolders"));
                    intent2.putExtra("subkasts", bundle.getString("subkasts"));
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "FOLDER_SYNC_STATUS":
            case "KAST_SYNC_STATUS":
            case "FOLDER_DELETE":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("CHANNEL.DATA.CABINET.SYNC");
                    intent2.putExtra("serverchannelid", bundle.getLong("serverchannelid"));
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "DEVICE_INFO":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("KAST.CHAT.DIV.INFO");
                    // The entire bundle travels as a single Bundle extra named DATA, unlike the
                    // branches that merge it into the intent with putExtras.
                    intent2.putExtra("DATA", bundle);
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "APP_SETTINGS":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("LKAPP.UI.CHANGE");
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "FORM_MASTER":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("LKAPP.PROFILE.FORM.CHANGE");
                    intent2.putExtras(bundle);
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
            case "CHANNEL_CATEGORY_UPDATE":
                if (LKApp.instance != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("CHANNEL_CATEGORY_UPDATE");
                    intent2.putExtras(bundle);
                    LKApp.instance.sendBroadcast(intent2);
                }
                break;
        }
    }

    /**
     * Attaches a listener to the current connection object, so it has to run after each connect,
     * since a new connection starts without it. Only error closes and failed reconnections act;
     * the other callbacks are empty.
     */
    public synchronized void addConnectionListeners() {
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {

            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {

            }

            @Override
            public void connectionClosed() {

            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // The static connection field is torn down with disconnect and then
                // instantShutdown, and the outage is announced only if prefs reports the device
                // online.
                connection.disconnect();
                connection.instantShutdown();

                if (prefs.isOnline()) {
                    Intent intent = new Intent();
                    intent.setAction("LKLostInternet");
                    intent.putExtra("From", "ConnectionClosed");
                    LKApp.instance.dispatchIntent(intent, false);
                }
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionFailed(Exception e) {
                // Unlike the error-close case, a failed reconnection announces LKLostInternet
                // without checking prefs.isOnline.
                Intent intent = new Intent();
                intent.setAction("LKLostInternet");
                intent.putExtra("From", "ReconnectionFailed");
                LKApp.instance.dispatchIntent(intent, false);
            }

            @Override
            public void reconnectionSuccessful() {
            }
        });

    }

    /**
     * Displays a notification to the device for non-chat messages.
     *
     * @param bundle Message data.
     */
    public void showNotification(Bundle bundle) {
        // A notify value of 0 suppresses the notification; a bundle without notify reads as 1 and
        // is shown.
        if (bundle.getInt("notify", 1) == 0) {
            return;
        }
        // Every branch of the second switch produces the same text, so the ticker reads New Kast
        // from plus the app name for any msgtype.
        int msgType = -1;
        switch (bundle.getString("msgtype")) {
            case "OWNER_UNSUBSCRIBE":
                msgType = 1;
                break;
            case "KAST":
                msgType = 2;
                break;
            case "PRE_SUBKAST":
                msgType = 3;
                break;
            case "CHANNEL_SUBAPPROVAL":
                msgType = 4;
                break;
            case "CHANNEL_SUBREJECT":
                msgType = 5;
                break;
            case "CHANNEL_SUBAPPROVAL_WAITING":
                msgType = 6;
                break;
            case "CHANNEL_NOOPERATION":
                msgType = 7;
                break;
            case "KAST_APPROVAL":
                msgType = 8;
                break;
            case "KAST_APPROVAL_RECEIPT":
                msgType = 9;
                break;
            case "CHANNEL_SUB_REQUEST":
                msgType = 10;
                break;
            case "DEVICE_REG_APPROVAL":
                msgType = 11;
                break;
            case "KAST_SYNC":
                msgType = 12;
                break;
            case "SURVEY":
                msgType = 13;
                break;
            case "POLL_NEW":
                msgType = 14;
                break;
            case "POLL_APPROVAL":
                msgType = 15;
                break;
            case "POLL_APPROVAL_RECEIPT":
                msgType = 16;
                break;
            case "USER_UNSUBSCRIBE":
                msgType = 0;
                break;
        }

        String message = "";
        switch (msgType) {
            case 0: // USER_UNSUBSCRIBE
            case 1: // OWNER_UNSUBSCRIBE
            case 2: // KAST
            case 3: // PRE_SUBKAST
            case 4: // CHANNEL_SUBAPPROVAL
            case 5: // CHANNEL_SUBREJECT
            case 6: // CHANNEL_SUBAPPROVAL_WAITING
            case 7: // CHANNEL_NOOPERATION
            case 8: // KAST_APPROVAL
            case 9: // KAST_APPROVAL_RECEIPT
            case 10: // CHANNEL_SUB_REQUEST
            case 11: // DEVICE_REG_APPROVAL
            case 12: // KAST_SYNC
            case 13: // SURVEY
                message = "New Kast from " + prefs.appName;
                break;
            case 14: // POLL_NEW
            case 15: // POLL_APPROVAL
            case 16: // POLL_APPROVAL_RECEIPT
                message = "New Kast from " + prefs.appName;
                break;
            default:
                message = "New Kast from " + prefs.appName;
                break;
        }

        try {
            PendingIntent pIntent;
            // In the foreground the PendingIntent carries requestFrom=Notification and
            // FLAG_UPDATE_CURRENT; otherwise a plain intent with no flags is used. Both target
            // UnreadActivity with request code 0, so they resolve to the same PendingIntent
            // because extras do not count when intents are compared.
            ActivityState activityState = new ActivityState(LKApp.instance);
            if (activityState.isForeground()) {
                Intent intent = new Intent(LKApp.instance, UnreadActivity.class);
                intent.putExtra("requestFrom", "Notification");
                pIntent = PendingIntent.getActivity(LKApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pIntent = PendingIntent.getActivity(LKApp.instance, 0, new Intent(LKApp.instance, UnreadActivity.class), 0);
            }
            // The expanded text is the channel header followed by one line per unread channel from
            // getUnreadSummary; a failure in either query drops the notification through the catch
            // below.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(LKApp.instance)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(prefs.appName)
                            .setTicker(message)
                            .setAutoCancel(true)
                            .setStyle(
                                    new NotificationCompat.BigTextStyle().bigText(
                                            database.getChannelHeader() + "\n" + getUnreadSummary()))
                            .setContentText(database.getChannelHeader());
            // Sound and vibration need all of: isprechmsg 0 (absent reads as 0), at least 3000 ms
            // since lastNotifyTime, quiet mode off and the channel not muted. Example: last alert
            // at 10,000 ms, this one at 12,000 ms gives 13,000 > 12,000, so it is posted silently.
            // The pattern {500, 500, 500} waits 500 ms, vibrates 500 ms, then pauses 500 ms.
            if (bundle.getInt(("isprechmsg"), 0) == 0) {
                if (lastNotifyTime + 3000 <= System.currentTimeMillis()
                        && !LKApp.instance.settings.quietMode) {
                    if (database.isChannelMuted(bundle.getLong("serverchannelid")) == 0) {
                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        mBuilder.setVibrate(new long[]{500, 500, 500});
                    }
                }
                // The timer resets even when the alert was suppressed, so messages arriving under
                // 3 seconds apart stay silent after the first one.
                lastNotifyTime = System.currentTimeMillis();
            }

            mBuilder.setContentIntent(pIntent);
            NotificationManager mNotifyMgr =
                    (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is reused, so each new content notification replaces the previous one instead
            // of stacking.
            mNotifyMgr.notify(1, mBuilder.build());
        } catch (Exception e) {

        }
    }

    /**
     * Displays a notification to the device for chat messages.
     *
     * @param bundle Chat message data.
     */
    public void showChatNotification(Bundle bundle) {
        // Only in the foreground is the thread looked up and the message text filled in; in the
        // background the notification opens UnreadActivity and its text is just the sender name
        // cmfn followed by a colon, because msg stays empty.
        if (LKApp.instance.settings.notificationsEnabled) {
            Cursor thread = null;

            try {
                PendingIntent pIntent = null;
                String msg = "";

                ActivityState activityState = new ActivityState(LKApp.instance);
                if (activityState.isForeground() == true) {
                    String ctid = "";
                    if (bundle.getInt("ctt") == 5)
                        ctid = bundle.getString("cmdid");
                    else
                        ctid = bundle.getString("ctid");

                    // The thread row supplies every extra KastChatActivity receives; if no row
                    // matches, pIntent stays null and msg empty, and the notification is still
                    // posted without a content intent.
                    thread = database.getChatThreadCursor(ctid);

                    if (thread.getCount() > 0) {
                        Intent intent = new Intent(LKApp.instance, KastChatActivity.class);
                        intent.putExtra("requestFrom", "Notification");

                        intent.putExtra("pthreadid", thread.getLong(thread.getColumnIndex("_id")));
                        intent.putExtra("kastid", thread.getLong(thread.getColumnIndex("KastID")));
                        intent.putExtra("channelid", thread.getLong(thread.getColumnIndex("ChannelID")));
                        intent.putExtra("threadtype", thread.getInt(thread.getColumnIndex("ThreadType")));

                        // Title and subtitle by ThreadType: 1 uses creator name and Title, 2 uses
                        // Title and ChannelName, 3 uses creator name and ChannelName, 4 uses
                        // ChannelName and ChannelHandle, and any other type gets the creator's
                        // name, DID and phone number.
                        if (thread.getInt(thread.getColumnIndex("ThreadType")) == 1
                                || thread.getInt(thread.getColumnIndex("ThreadType")) == 2) {
                            if (thread.getInt(thread.getColumnIndex("ThreadType")) == 1) {
                                intent.putExtra("title", thread.getString(thread.getColumnIndex("ThreadCreatorName")));
                                intent.putExtra("titlesub", thread.getString(thread.getColumnIndex("Title")));
                            } else {
                                intent.putExtra("title", thread.getString(thread.getColumnIndex("Title")));
                                intent.putExtra("titlesub", thread.getString(thread.getColumnIndex("ChannelName")));
                            }
                        } else if (thread.getInt(thread.getColumnIndex("ThreadType")) == 3
                                || thread.getInt(thread.getColumnIndex("ThreadType")) == 4) {
                            if (thread.getInt(thread.getColumnIndex("ThreadType")) == 3) {
                                intent.putExtra("title", thread.getString(thread.getColumnIndex("ThreadCreatorName")));
                                intent.putExtra("titlesub", thread.getString(thread.getColumnIndex("ChannelName")));
                            } else {
                                intent.putExtra("title", thread.getString(thread.getColumnIndex("ChannelName")));
                                intent.putExtra("titlesub", thread.getString(thread.getColumnIndex("ChannelHandle")));
                            }
                        } else {
                            intent.putExtra("title", thread.getString(thread.getColumnIndex("ThreadCreatorName")));
                            intent.putExtra("onetoonedestdid", thread.getString(thread.getColumnIndex("ThreadCreatorDID")));

                            String phoneNumber = thread.getString(thread.getColumnIndex("ThreadCreatorNo"));
                            // The phone number is shown in full only when ChatThreadOneToOneStatus
                            // is 2. Otherwise the first four and last two characters stay and
                            // every lower-case letter or digit between them becomes X: 12345678
                            // becomes 1234XX78. Numbers shorter than 6 characters make substring
                            // throw, and the catch drops the notification.
                            if (thread.getInt(thread.getColumnIndex("ChatThreadOneToOneStatus")) == 2)
                                intent.putExtra("titlesub", phoneNumber);
                            else {
                                String maskStarPart = phoneNumber.substring(4, phoneNumber.length() - 2).replaceAll("[[a-z][0-9]]", "X");
                                String maskedPhoneNumber = phoneNumber.substring(0, 4) +
                                        maskStarPart +
                                        phoneNumber.substring(phoneNumber.length() - 2, phoneNumber.length());

                                intent.putExtra("titlesub", maskedPhoneNumber);
                            }
                        }

                        // Request code 0 with FLAG_UPDATE_CURRENT means this thread's extras
                        // overwrite those of any earlier PendingIntent for KastChatActivity,
                        // including one made by showPrivateChatNotification.
                        pIntent = PendingIntent.getActivity(LKApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // cmct 0 shows the URL-decoded text from cmc; 1 to 4 show a fixed media
                        // label; other values leave msg empty.
                        switch (bundle.getInt("cmct")) {
                            case 0: {
                                msg = bundle.getString("cmc");
                                break;
                            }
                            case 1: {
                                msg = "Shared a Image";
                                break;
                            }
                            case 2: {
                                msg = "Shared a Video";
                                break;
                            }
                            case 3: {
                                msg = "Shared an Audio";
                                break;
                            }
                            case 4: {
                                msg = "Shared a Document";
                                break;
                            }
                        }
                    }

                    thread.close();
                } else {
                    // In the background the notification opens UnreadActivity through a plain
                    // intent with no flags.
                    pIntent = PendingIntent.getActivity(LKApp.instance, 0, new Intent(LKApp.instance, UnreadActivity.class), 0);
                }

                // Build notification
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(LKApp.instance)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(prefs.appName)
                        .setTicker(bundle.getString("cmfn") + ":" + msg)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(database.getPrivateChatHeader() + "," + bundle.getString("cmfn") + ":" + msg))
                        .setContentText(bundle.getString("cmfn") + ":" + msg);

                boolean shouldNotify = false;

                // Sound and vibration play when at least 3000 ms have passed, quiet mode is off
                // and the channel is not muted; ctt 5 messages play even in quiet mode, on a muted
                // channel or right after another alert.
                if ((lastNotifyTime + 3000 <= System.currentTimeMillis() && !LKApp.instance.settings.quietMode) &&
                        database.isChannelMuted(bundle.getLong("serverchannelid")) == 0) {
                    shouldNotify = true;
                } else if (bundle.getInt("ctt") == 5) {
                    shouldNotify = true;
                }

                if (shouldNotify) {
                    // ctt 5 chats use the bundled sound, others the default one
                    if (bundle.getInt("ctt") == 5) {
                        Uri soundUri = Uri.parse(
                                "android.resource://" + LKApp.instance.getPackageName() + "/" + R.raw.kast_tone
                        );
                        mBuilder.setSound(soundUri);
                    } else {
                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }

                    mBuilder.setVibrate(new long[]{500, 500, 500});
                }


                // Reset for every chat notification, silent or not, so the 3-second window also
                // applies to the next content or private notification.
                lastNotifyTime = System.currentTimeMillis();
                mBuilder.setContentIntent(pIntent);

                NotificationManager mNotifyMgr =
                        (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                // Chat notifications share id 2 with showPrivateChatNotification, so either kind
                // replaces the other, while content notifications keep id 1.
                mNotifyMgr.notify(2, mBuilder.build());
            } catch (Exception e) {
                // The cursor is closed here on failure; on the normal path it was closed inside
                // the foreground branch.
                if (thread != null) thread.close();

            }
        }
    }

    /**
     * Establishes a new XMPP connection with current configuration.
     * Re-entry while a connection attempt is running returns false.
     * @return true if connection succeeded.
     */
    synchronized public boolean connect() {
        // The static connecting flag turns away overlapping attempts from any handler instance,
        // which the per-instance synchronized lock alone would not; a second caller gets false at
        // once rather than waiting.
        if (connecting) {
            return false;
        }
        connecting = true;

        boolean res = false;
        try {
            // Configure XMPP connection
            XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
            // The server name serves as both XMPP domain and TCP host; TLS is required,
            // compression is off and the resource is fixed, so every login from this account uses
            // the same full JID.
            config.setServiceName(prefs.serverName);
            config.setPort(prefs.serverPort);
            config.setUsernameAndPassword(prefs.username, prefs.password);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            config.setCompressionEnabled(false);
            config.setHost(prefs.serverName);
            config.setResource("LimeKast");

            // Close and drop the previous connection
            if (connection != null) connection.disconnect();
            // The old connection is disconnected and replaced, which is why connectAndSetup
            // attaches all listeners again after every connect.
            connection = null;

            // Create and set new connection
            connection = new XmppConnection(config.build());
            // Replies wait up to 30000 ms (30 s). Stream management with resumption is switched
            // on, which sendAckableMessage requires before it sends anything.
            connection.setPacketReplyTimeout(30000);
            connection.setUseStreamManagementResumption(true);
            connection.setUseStreamManagement(true);

            // Establish connection and login
            connection.connect();
            // Login uses the username and password given to the configuration; presence is sent
            // only after login returns.
            connection.login();

            // Send presence: Available + Online
            Presence presence = new Presence(Presence.Type.available);
            // Presence is announced after login as available with the status text online.
            presence.setStatus("online");
            connection.sendStanza(presence);

            connecting = false;
            res = true;
        } catch (Exception e) {
            // Notify of internet outage if connection fails and user was online
            if (prefs.isOnline()) {
                Intent intent = new Intent();
                intent.setAction("LKLostInternet");
                intent.putExtra("From", "ErrorOnConnection");
                LKApp.instance.dispatchIntent(intent, false);
            }

            // connecting is cleared on both paths. After an exception the result still reports
            // success when the connection is connected and authenticated, as when only the
            // presence send failed.
            connecting = false;
            res = connection.isConnected() && connection.isAuthenticated();
        }

        return res;
    }

    /**
     * Adds a StanzaListener to handle all incoming stanzas except Presence and IQ.
     */
    synchronized public void addStanzaListener() {
        // The listener is added with addAsyncStanzaListener, so handling runs off the connection's
        // reading thread, and the synchronized parse and process methods keep it to one stanza at
        // a time per handler.
        try {
            // Filter only messages that are not Presence or IQ
            StanzaFilter packetFilter = new StanzaFilter() {
                @Override
                public boolean accept(Stanza packet) {
                    if ((packet instanceof Presence) || (packet instanceof IQ)) return false;
                    return true;
                }
            };

            // Listener handler that calls handleStanza for matching messages
            StanzaListener packetListener = new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) {
                    handleStanza(packet);
                }
            };

            connection.addAsyncStanzaListener(packetListener, packetFilter);

        } catch (Exception e) {

        }
    }

    /**
     * Sends a one-to-one chat notification (for private chat requests and status).
     *
     * @param bundle Message details for the notification.
     */
    public void showPrivateChatNotification(Bundle bundle) {
        // Always opens the one-to-one thread for ctid, obtained or created with type 5, with kast
        // and channel ids 0, and uses cmfn and cmfp as title and phone number.
        try {
            Intent intent = new Intent(LKApp.instance, KastChatActivity.class);

            intent.putExtra("pthreadid", database.getOrCreatePrivateThread(
                    5,
                    bundle.getString("ctid")));
            intent.putExtra("kastid", 0);
            intent.putExtra("channelid", 0);
            intent.putExtra("threadtype", 5);
            intent.putExtra("title", bundle.getString("cmfn"));
            intent.putExtra("onetoonedestdid", bundle.getString("cmfp"));

            String phoneNumber = bundle.getString("cmfp");
            // cmrtp 2 shows the number in full; every other value masks it as in
            // showChatNotification, keeping the first four and last two characters, and a number
            // under 6 characters ends in the catch without a notification.
            if (bundle.getInt("cmrtp") == 2) {
                intent.putExtra("titlesub", phoneNumber);
            } else {
                String maskStarPart = phoneNumber.substring(4, phoneNumber.length() - 2).replaceAll("[[a-z][0-9]]", "X");
                String maskedPhoneNumber = phoneNumber.substring(0, 4) +
                        maskStarPart +
                        phoneNumber.substring(phoneNumber.length() - 2, phoneNumber.length());

                intent.putExtra("titlesub", maskedPhoneNumber);
            }

            // Shares request code 0 and KastChatActivity with chat notifications, so
            // FLAG_UPDATE_CURRENT overwrites the extras of whichever chat PendingIntent was made
            // last.
            PendingIntent pIntent = PendingIntent.getActivity(LKApp.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String msg = "";

            // cmrtp 0 and 1 both read as a request, 2 as accepted and 3 as declined; other values
            // leave the text after the colon empty.
            switch (bundle.getInt("cmrtp")) {
                case 0: {
                    msg = "Request for private chat";
                    break;
                }
                case 1: {
                    msg = "Request for private chat";
                    break;
                }
                case 2: {
                    msg = "Private Chat Request Accepted";
                    break;
                }
                case 3: {
                    msg = "Not Accepting Private Chat";
                    break;
                }
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(LKApp.instance)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(prefs.appName)
                            .setTicker(bundle.getString("cmfn") + ":" + msg)
                            .setAutoCancel(true)
                            .setStyle(
                                    new NotificationCompat.BigTextStyle().bigText(
                                            database.getPrivateChatHeader() + "," + bundle.getString("cmfn") + ":" + msg))
                            .setContentText(bundle.getString("cmfn") + ":" + msg);

            // Unlike chat notifications this ignores channel mute and always uses the bundled
            // kast_tone once the 3-second window has passed and quiet mode is off.
            if (lastNotifyTime + 3000 <= System.currentTimeMillis() && !LKApp.instance.settings.quietMode) {
                Uri mNotificationSound = Uri.parse("android.resource://" + LKApp.instance.getPackageName() + "/" + R.raw.kast_tone);
                mBuilder.setSound(mNotificationSound);

                mBuilder.setVibrate(new long[]{500, 500, 500});
            }
            lastNotifyTime = System.currentTimeMillis();
            mBuilder.setContentIntent(pIntent);
            NotificationManager mNotifyMgr =
                    (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(2, mBuilder.build());
        } catch (Exception e) {

        }
    }

    /**
     * Reads the current element's value into the bundle.
     * Maps XML element names to bundle keys and converts types.
     *
     * @param bundle Bundle to update with fields from XML.
     * @return Updated bundle.
     * @throws IOException             If XML input stream fails.
     * @throws XmlPullParserException  If XML structure is invalid.
     */
    synchronized protected Bundle parseElement(Bundle bundle) throws IOException, XmlPullParserException {
        // Reads the value of the element the parser stands on and stores it under a bundle key,
        // converting numbers on the way. nextText leaves the parser on that element's END_TAG.
        // Names not listed leave the parser on the START_TAG, so parseXmlToBundle descends into
        // their children. A repeated element overwrites the earlier value.
        switch (xmlParser.getName()) {
            // Several tags land under other keys: link_channel as linkchannelid, auto_link as
            // autolink, cat_sortorder as categoryweight, channelid as serverchannelid, kastid as
            // serverkastid, optionidN as optionserveridN and channelids as serverchannelids.
            case "link_channel":
                bundle.putString("linkchannelid", xmlParser.nextText());
                break;
            // auto_link, cat_sortorder, urlcontent, urltype and mediasize treat empty text as 0;
            // every other numeric field throws NumberFormatException on empty or non-numeric text,
            // which makes parseXmlToBundle flag the whole bundle with isError.
            case "auto_link": {
                String value = xmlParser.nextText();
                if (value.equals("")) {
                    bundle.putInt("autolink", 0);
                    break;
                }
                bundle.putInt("autolink", Integer.parseInt(value));
                break;
            }
            case "msgtype":
                String value = xmlParser.nextText();
                bundle.putString("msgtype", value);
                break;
            case "cat_sortorder": {
                value = xmlParser.nextText();
                if (value.equals("")) {
                    bundle.putInt("categoryweight", 0);
                    break;
                }
                bundle.putInt("categoryweight", Integer.parseInt(value));
                break;
            }
            case "channelid":
                // Ids are parsed as long; text beyond the long range throws and the stanza is
                // flagged as an error like any other bad number.
                bundle.putLong("serverchannelid", Long.parseLong(xmlParser.nextText()));
                break;
            case "kastid":
                bundle.putLong("serverkastid", Long.parseLong(xmlParser.nextText()));
                break;
            case "title":
                bundle.putString("title", xmlParser.nextText());
                break;
            case "description":
                bundle.putString("description", xmlParser.nextText());
                break;
            case "urlcontent": {
                value = xmlParser.nextText();
                if (value.equals("")) {
                    bundle.putInt("urlcontent", 0);
                    break;
                }
                bundle.putInt("urlcontent", Integer.parseInt(value));
                break;
            }
            case "urltype": {
                value = xmlParser.nextText();
                if (value.equals("")) {
                    bundle.putInt("urltype", 0);
                    break;
                }
                bundle.putInt("urltype", Integer.parseInt(value));
                break;
            }
            case "url":
                bundle.putString("url", xmlParser.nextText());
                break;
            case "createdon":
                bundle.putString("createdon", xmlParser.nextText());
                break;
            case "question":
                bundle.putString("question", xmlParser.nextText());
                break;
            case "source":
                bundle.putString("source", xmlParser.nextText());
                break;
            case "sourceurl":
                bundle.putString("sourceurl", xmlParser.nextText());
                break;
            case "optionnos":
                bundle.putInt("optionnos", Integer.parseInt(xmlParser.nextText()));
                break;
            case "isprechmsg":
                // isprechmsg is read later by showNotification to decide on sound, vibration and
                // the throttle reset.
                bundle.putInt("isprechmsg", Integer.parseInt(xmlParser.nextText()));
                break;
            case "option1":
                bundle.putString("option1", xmlParser.nextText());
                break;
            case "option2":
                bundle.putString("option2", xmlParser.nextText());
                break;
            case "option3":
                bundle.putString("option3", xmlParser.nextText());
                break;
            case "option4":
                bundle.putString("option4", xmlParser.nextText());
                break;
            case "option5":
                bundle.putString("option5", xmlParser.nextText());
                break;
            case "optionid1":
                bundle.putLong("optionserverid1", Long.parseLong(xmlParser.nextText()));
                break;
            case "optionid2":
                bundle.putLong("optionserverid2", Long.parseLong(xmlParser.nextText()));
                break;
            case "optionid3":
                bundle.putLong("optionserverid3", Long.parseLong(xmlParser.nextText()));
                break;
            case "optionid4":
                bundle.putLong("optionserverid4", Long.parseLong(xmlParser.nextText()));
                break;
            case "optionid5":
                bundle.putLong("optionserverid5", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount1":
                bundle.putLong("optioncount1", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount2":
                bundle.putLong("optioncount2", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount3":
                bundle.putLong("optioncount3", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount4":
                bundle.putLong("optioncount4", Long.parseLong(xmlParser.nextText()));
                break;
            case "optioncount5":
                bundle.putLong("optioncount5", Long.parseLong(xmlParser.nextText()));
                break;
            case "endson":
                bundle.putString("endson", xmlParser.nextText());
                break;
            case "ason":
                bundle.putString("ason", xmlParser.nextText());
                break;
            case "fieldname":
                bundle.putString("fieldname", xmlParser.nextText());
                break;
            case "fieldvalue":
                bundle.putString("fieldvalue", xmlParser.nextText());
                break;
            case "iconurl":
                bundle.putString("iconurl", xmlParser.nextText());
                break;
            case "subcount":
                bundle.putLong("subcount", Long.parseLong(xmlParser.nextText()));
                break;
            case "mode":
                bundle.putInt("mode", Integer.parseInt(xmlParser.nextText()));
                break;
            case "authtype":
                bundle.putInt("authtype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "showcount":
                bundle.putInt("showcount", Integer.parseInt(xmlParser.nextText()));
                break;
            case "isanonymous":
                bundle.putInt("isanonymous", Integer.parseInt(xmlParser.nextText()));
                break;
            case "resulttype":
                bundle.putInt("resulttype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "lat":
                bundle.putString("lat", xmlParser.nextText());
                break;
            case "long":
                bundle.putString("long", xmlParser.nextText());
                break;
            case "callbacknumber":
                bundle.putString("callbacknumber", xmlParser.nextText());
                break;
            case "pollnode":
                bundle.putString("pollnode", xmlParser.nextText());
                break;
            case "pollnodehost":
                bundle.putString("pollnodehost", xmlParser.nextText());
                break;
            case "isparticipated":
                bundle.putInt("isparticipated", Integer.parseInt(xmlParser.nextText()));
                break;
            case "category":
                bundle.putString("category", xmlParser.nextText());
                break;
            case "ispassword":
                bundle.putInt("ispassword", Integer.parseInt(xmlParser.nextText()));
                break;
            case "date":
                bundle.putString("date", xmlParser.nextText());
                break;
            case "verexpdate":
                bundle.putString("verexpdate", xmlParser.nextText());
                break;
            case "minversion":
                bundle.putInt("minversion", Integer.parseInt(xmlParser.nextText()));
                break;
            case "mediasize": {
                value = xmlParser.nextText();
                if (value.isEmpty()) {
                    bundle.putInt("mediasize", 0);
                    break;
                }
                bundle.putInt("mediasize", Integer.parseInt(value));
                break;
            }
            case "kastedby":
                bundle.putString("kastedby", xmlParser.nextText());
                break;
            case "subkasttype":
                bundle.putInt("subkasttype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "status":
                bundle.putInt("status", Integer.parseInt(xmlParser.nextText()));
                break;
            case "actionby":
                bundle.putString("actionby", xmlParser.nextText());
                break;
            case "reason":
                bundle.putString("reason", xmlParser.nextText());
                break;
            case "sent":
                bundle.putLong("sent", Long.parseLong(xmlParser.nextText()));
                break;
            case "deliverd":
                bundle.putLong("deliverd", Long.parseLong(xmlParser.nextText()));
                break;
            case "read":
                bundle.putLong("read", Long.parseLong(xmlParser.nextText()));
                break;
            case "callback":
                bundle.putLong("callback", Long.parseLong(xmlParser.nextText()));
                break;
            case "urlack":
                bundle.putLong("urlack", Long.parseLong(xmlParser.nextText()));
                break;
            case "location":
                bundle.putLong("location", Long.parseLong(xmlParser.nextText()));
                break;
            case "mediaplayed":
                bundle.putLong("mediaplayed", Long.parseLong(xmlParser.nextText()));
                break;
            case "scheduledtime":
                bundle.putString("scheduledtime", xmlParser.nextText());
                break;
            case "requestid":
                bundle.putLong("requestid", Long.parseLong(xmlParser.nextText()));
                break;
            case "haskast":
                bundle.putInt("haskast", Integer.parseInt(xmlParser.nextText()));
                break;
            case "isshareable":
                bundle.putInt("isshareable", Integer.parseInt(xmlParser.nextText()));
                break;
            case "ocn":
                bundle.putString("ocn", xmlParser.nextText());
                break;
            case "ch":
                bundle.putString("ch", xmlParser.nextText());
                break;
            case "cnm":
                bundle.putString("cnm", xmlParser.nextText());
                break;
            case "ipass":
                bundle.putInt("ipass", Integer.parseInt(xmlParser.nextText()));
                break;
            case "mvr":
                bundle.putInt("mvr", Integer.parseInt(xmlParser.nextText()));
                break;
            case "sar":
                bundle.putInt("sar", Integer.parseInt(xmlParser.nextText()));
                break;
            case "issub":
                bundle.putInt("issub", Integer.parseInt(xmlParser.nextText()));
                break;
            case "authtyp":
                bundle.putInt("authtyp", Integer.parseInt(xmlParser.nextText()));
                break;
            case "pwd":
                bundle.putString("pwd", xmlParser.nextText());
                break;
            case "caticon":
                bundle.putString("caticon", xmlParser.nextText());
                break;
            case "islocr":
                bundle.putInt("islocr", Integer.parseInt(xmlParser.nextText()));
                break;
            case "intro":
                bundle.putInt("intro", Integer.parseInt(xmlParser.nextText()));
                break;
            case "intro_details":
                // intro_details and cmc are URL-decoded as UTF-8, so a plus sign becomes a space
                // and percent escapes become characters; a malformed escape throws and flags the
                // bundle as an error.
                bundle.putString("intro_details", URLDecoder.decode(xmlParser.nextText(), "UTF-8"));
                break;
            case "loadmorekast":
                bundle.putInt("loadmorekast", Integer.parseInt(xmlParser.nextText()));
                break;
            case "mandtype":
                bundle.putInt("mandtype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "rate":
                bundle.putInt("rate", Integer.parseInt(xmlParser.nextText()));
                break;
            case "geopref":
                bundle.putInt("geopref", Integer.parseInt(xmlParser.nextText()));
                break;
            case "catid":
                bundle.putInt("catid", Integer.parseInt(xmlParser.nextText()));
                break;
            case "icontext":
                bundle.putString("icontext", xmlParser.nextText());
                break;
            case "iconcolor":
                bundle.putString("iconcolor", xmlParser.nextText());
                break;
            case "isurlicon":
                bundle.putInt("isurlicon", Integer.parseInt(xmlParser.nextText()));
                break;
            case "uniquemsgid":
                bundle.putInt("uniquemsgid", Integer.parseInt(xmlParser.nextText()));
                break;
            case "kastchattype":
                bundle.putInt("kastchattype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "ctid":
                bundle.putString("ctid", xmlParser.nextText());
                break;
            case "ctt":
                // ctt selects the conversation key and the alert rule in broadcastUpdate and
                // showChatNotification.
                bundle.putInt("ctt", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmct":
                bundle.putInt("cmct", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmc":
                bundle.putString("cmc", URLDecoder.decode(xmlParser.nextText(), "UTF-8"));
                break;
            case "cmfn":
                bundle.putString("cmfn", xmlParser.nextText());
                break;
            case "cmfp":
                bundle.putString("cmfp", xmlParser.nextText());
                break;
            case "cmfu":
                bundle.putString("cmfu", xmlParser.nextText());
                break;
            case "cmdt":
                bundle.putString("cmdt", xmlParser.nextText());
                break;
            case "cutp":
                bundle.putInt("cutp", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmuid":
                bundle.putString("cmuid", xmlParser.nextText());
                break;
            case "cmst":
                bundle.putInt("cmst", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cms":
                bundle.putInt("cms", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmtdid":
                bundle.putString("cmtdid", xmlParser.nextText());
                break;
            case "cmdid":
                bundle.putString("cmdid", xmlParser.nextText());
                break;
            case "cmbc":
                bundle.putInt("cmbc", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmgc":
                bundle.putInt("cmgc", Integer.parseInt(xmlParser.nextText()));
                break;
            case "cmurl":
                bundle.putString("cmurl", xmlParser.nextText());
                break;
            case "channeltype":
                bundle.putInt("channeltype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "srvcode":
                bundle.putString("srvcode", xmlParser.nextText());
                break;
            case "cmrto":
                bundle.putString("cmrto", xmlParser.nextText());
                break;
            case "cmrtp":
                // cmrtp picks the private chat text and whether the phone number is masked in
                // showPrivateChatNotification.
                bundle.putInt("cmrtp", Integer.parseInt(xmlParser.nextText()));
                break;
            case "sortorder":
                bundle.putInt("sortorder", Integer.parseInt(xmlParser.nextText()));
                break;
            case "deviceid":
                bundle.putString("deviceid", xmlParser.nextText());
                break;
            case "kastto":
                bundle.putLong("kastto", Long.parseLong(xmlParser.nextText()));
                break;
            case "notify":
                // notify 0 makes showNotification return without posting anything.
                bundle.putInt("notify", Integer.parseInt(xmlParser.nextText()));
                break;
            case "expdate":
                bundle.putString("expdate", xmlParser.nextText());
                break;
            case "candelete":
                bundle.putInt("candelete", Integer.parseInt(xmlParser.nextText()));
                break;
            case "clsid":
                bundle.putLong("clsid", Long.parseLong(xmlParser.nextText()));
                break;
            case "stateid":
                bundle.putLong("stateid", Long.parseLong(xmlParser.nextText()));
                break;
            case "statename":
                bundle.putString("statename", xmlParser.nextText());
                break;
            case "classification":
                bundle.putString("classification", xmlParser.nextText());
                break;
            case "state":
                bundle.putString("state", xmlParser.nextText());
                break;
            case "clsstate":
                bundle.putLong("clsstate", Long.parseLong(xmlParser.nextText()));
                break;
            case "createnew":
                bundle.putInt("createnew", Integer.parseInt(xmlParser.nextText()));
                break;
            case "type":
                bundle.putInt("type", Integer.parseInt(xmlParser.nextText()));
                break;
            case "id":
                bundle.putLong("id", Long.parseLong(xmlParser.nextText()));
                break;
            case "kastdeltype":
                bundle.putInt("kastdeltype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "filters":
                bundle.putString("filters", xmlParser.nextText());
                break;
            case "filterid":
                bundle.putLong("filterid", Long.parseLong(xmlParser.nextText()));
                break;
            case "filtername":
                bundle.putString("filtername", xmlParser.nextText());
                break;
            case "selectionstatus":
                bundle.putInt("selectionstatus", Integer.parseInt(xmlParser.nextText()));
                break;
            case "hasgroups":
                bundle.putInt("hasgroups", Integer.parseInt(xmlParser.nextText()));
                break;
            case "groupalias":
                bundle.putString("groupalias", xmlParser.nextText());
                break;
            case "regstatus":
                bundle.putInt("regstatus", Integer.parseInt(xmlParser.nextText()));
                break;
            case "statusmsg":
                bundle.putString("statusmsg", xmlParser.nextText());
                break;
            case "actedby":
                bundle.putString("actedby", xmlParser.nextText());
                break;
            case "parentid":
                bundle.putLong("parentid", Long.parseLong(xmlParser.nextText()));
                break;
            case "foldername":
                bundle.putString("foldername", xmlParser.nextText());
                break;
            case "folders":
                bundle.putString("folders", xmlParser.nextText());
                break;
            case "folderid":
                bundle.putLong("folderid", Long.parseLong(xmlParser.nextText()));
                break;
            case "folderurl":
                bundle.putString("folderurl", xmlParser.nextText());
                break;
            case "kasts":
                bundle.putString("kasts", xmlParser.nextText());
                break;
            case "updatedon":
                bundle.putString("updatedon", xmlParser.nextText());
                break;
            case "subfolders":
                bundle.putString("subfolders", xmlParser.nextText());
                break;
            case "subkasts":
                bundle.putString("subkasts", xmlParser.nextText());
                break;
            case "formid":
                bundle.putLong("formid", Long.parseLong(xmlParser.nextText()));
                break;
            case "totalfolders":
                bundle.putInt("totalfolders", Integer.parseInt(xmlParser.nextText()));
                break;
            case "totalkasts":
                bundle.putInt("totalkasts", Integer.parseInt(xmlParser.nextText()));
                break;
            case "haschild":
                bundle.putInt("haschild", Integer.parseInt(xmlParser.nextText()));
                break;
            case "lastfolderid":
                bundle.putLong("lastfolderid", Long.parseLong(xmlParser.nextText()));
                break;
            case "lastkastid":
                bundle.putLong("lastkastid", Long.parseLong(xmlParser.nextText()));
                break;
            case "pending":
                bundle.putInt("pending", Integer.parseInt(xmlParser.nextText()));
                break;
            case "formname":
                bundle.putString("formname", xmlParser.nextText());
                break;
            case "formhtml":
                bundle.putString("formhtml", xmlParser.nextText());
                break;
            case "viewhtml":
                bundle.putString("viewhtml", xmlParser.nextText());
                break;
            case "formfieldsxml":
                bundle.putString("formfieldsxml", xmlParser.nextText());
                break;
            case "formthumbnail":
                bundle.putString("formthumbnail", xmlParser.nextText());
                break;
            case "editor":
                bundle.putString("editor", xmlParser.nextText());
                break;
            case "editortype":
                bundle.putInt("editortype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "formmode":
                bundle.putInt("formmode", Integer.parseInt(xmlParser.nextText()));
                break;
            case "summaryfields":
                bundle.putString("summaryfields", xmlParser.nextText());
                break;
            case "sortablefields":
                bundle.putString("sortablefields", xmlParser.nextText());
                break;
            case "sortablealias":
                bundle.putString("sortablealias", xmlParser.nextText());
                break;
            case "version":
                bundle.putString("version", xmlParser.nextText());
                break;
            case "chatmobilenumber":
                bundle.putString("chatmobilenumber", xmlParser.nextText());
                break;
            case "formids":
                bundle.putString("formids", xmlParser.nextText());
                break;
            case "isavailable":
                bundle.putInt("isavailable", Integer.parseInt(xmlParser.nextText()));
                break;
            case "dirtype":
                bundle.putInt("dirtype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "statustxt":
                bundle.putString("statustxt", xmlParser.nextText());
                break;
            case "initiatesync":
                bundle.putInt("initiatesync", Integer.parseInt(xmlParser.nextText()));
                break;
            case "zipurl":
                bundle.putString("zipurl", xmlParser.nextText());
                break;
            case "channelids":
                bundle.putString("serverchannelids", xmlParser.nextText());
                break;
            case "channelsortorder":
                bundle.putString("channelsortorder", xmlParser.nextText());
                break;
            case "defaultsortable":
                bundle.putString("defaultsortable", xmlParser.nextText());
                break;
            case "updatetype":
                bundle.putInt("updatetype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "hasexpiry":
                bundle.putInt("hasexpiry", Integer.parseInt(xmlParser.nextText()));
                break;
            case "expirydate":
                bundle.putString("expirydate", xmlParser.nextText());
                break;
            case "surveyid":
                bundle.putLong("surveyid", Long.parseLong(xmlParser.nextText()));
                break;
            case "settings":
                // settings, approle_form_mapping and fields keep raw JSON text, parsed only later
                // in processBundle.
                bundle.putString("settings", xmlParser.nextText());
                break;
            case "approle_form_mapping":
                bundle.putString("approle_form_mapping", xmlParser.nextText());
                break;
            case "xmldata":
                bundle.putString("xmldata", xmlParser.nextText());
                break;
            case "roleid":
                bundle.putLong("roleid", Long.parseLong(xmlParser.nextText()));
                break;
            case "fields":
                bundle.putString("fields", xmlParser.nextText());
                break;
            case "editor_email":
                bundle.putString("editor_email", xmlParser.nextText());
                break;
            case "editor_countrycode":
                bundle.putString("editor_countrycode", xmlParser.nextText());
                break;
            case "editor_mobilenumber":
                bundle.putString("editor_mobilenumber", xmlParser.nextText());
                break;
            case "showsubscriberlisttype":
                bundle.putInt("showsubscriberlisttype", Integer.parseInt(xmlParser.nextText()));
                break;
            case "reqsubscriberlocation":
                bundle.putInt("reqsubscriberlocation", Integer.parseInt(xmlParser.nextText()));
                break;
            case "introformid":
                bundle.putLong("introformid", Long.parseLong(xmlParser.nextText()));
                break;
        }
        return bundle;
    }

    /**
     * Sends all stored messages that still wait for an acknowledgment.
     * Clears the pending acks after processing.
     */
    public void sendPendingAcks() {
        // Resends each stored pending ack through sendAckableMessage; each one that was handed to
        // the connection is marked sent and also passed to prefs.sendAck. clearPendingAcks runs
        // after the loop. Server acknowledgements later reach onAckResult through the forwarding
        // listener.
        try {
            Cursor acks = database.getPendingAcks();
            // The count check guards moveToFirst; the do-while then reads every row until
            // isAfterLast.
            if (acks.getCount() > 0) {
                acks.moveToFirst();
                do {
                    String pjid = acks.getString(acks.getColumnIndex("ToJID"));
                    String msg = acks.getString(acks.getColumnIndex("Content"));
                    final long paid = acks.getLong(acks.getColumnIndex("_id"));
                    final int ackType = acks.getInt(acks.getColumnIndex("AckType"));
                    final String auid = acks.getString(acks.getColumnIndex("UID"));
                    final String aei = acks.getString(acks.getColumnIndex("ExtraInfo"));
                    // The listener forwards to this handler's onAckResult, so types 25 and 26
                    // update their status and broadcast once the server acknowledges.
                    if (sendAckableMessage(pjid, msg, paid, ackType, auid, aei, new AckTracker.AckListener() {
                        @Override
                        public void onAckResult(String msg, int type, String uid, String extraInfo) {
                            KastXmppHandler.this.onAckResult(msg, type, uid, extraInfo);
                        }
                    })) {
                        database.markAckSent(paid);
                        // prefs.sendAck receives the content, type, uid and extra info of each
                        // resent ack right after it is marked sent in the database.
                        prefs.sendAck(msg, ackType, auid, aei);
                    }

                    acks.moveToNext();
                } while (!acks.isAfterLast());
                database.clearPendingAcks();
            }
            acks.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns formatted summary of all unread channels for notification display.
     *
     * @return String summary of unread messages.
     */
    public String getUnreadSummary() {
        // Builds one line per unread channel as the upper-cased ChannelName, then :- and the
        // Title: a channel news with title Hello gives NEWS:- Hello and a newline. No unread
        // channels gives an empty string; an absent column throws from getColumnIndexOrThrow.
        String unread = "";
        Cursor channels = database.getUnreadChannels();
        if (channels.getCount() > 0) {
            channels.moveToFirst();
            do {
                unread +=
                        channels.getString(channels.getColumnIndexOrThrow("ChannelName")).toUpperCase()
                                + ":- "
                                + channels.getString(channels.getColumnIndexOrThrow("Title"))
                                + "\n";
                channels.moveToNext();
            } while (!channels.isAfterLast());
        }
        channels.close();
        return unread;
    }

    void fetchAppRoles() {
        final ArrayList <AppRole> appRoles = database.getAppRoles();
        // Acts only when exactly one role exists, selecting it through a server request; zero or
        // several roles leave the selection unchanged.
        if(appRoles!=null && appRoles.size()==1){
            final long roleId = appRoles.get(0).roleId;
            // The request carries the device id and role id; the access token from settings is
            // passed to RoleRequest separately.
            RequestParams params = new RequestParams();
            params.put("deviceid",LKApp.instance.settings.deviceId);
            params.put("roleid", roleId);

            // The listener changes shared settings on LKApp.instance and writes through its own
            // KastDatabase rather than this handler's.
            RoleRequest roleRequest = new RoleRequest(LKApp.instance,params, LKApp.instance.settings.accessToken, new RoleRequestListener() {
                @Override
                public void onProgress(String requestId, long current, long max) {

                }

                @Override
                public void onResponse(String requestId, JSONObject response, String errorMsg) {
                    // StatusValue 1 is success; an absent field reads as 0 and counts as failure,
                    // which shows StatusText.
                    int status = response.optInt("StatusValue",0);
                    if(status==1){
                        //Success
                        LKApp.instance.settings.appRoleForm.selectedRoleId = roleId;
                        // The matching role supplies formId; hasForm is set true for a non-zero
                        // form and is not set false here, then the form reloads and the choice is
                        // saved to the database.
                        for(AppRole role: appRoles){
                            if(role.roleId==roleId) {
                                LKApp.instance.settings.appRoleForm.formId = role.formId;
                                if(role.formId!=0) {
                                    LKApp.instance.settings.appRoleForm.hasForm = true;
                                }
                                break;
                            }
                        }
                        LKApp.instance.settings.appRoleForm.reload();
                        KastDatabase db = new KastDatabase(LKApp.instance);
                        db.saveSelectedRole(roleId);

                    }else{
                        LKApp.instance.settings.showMessage(response.optString("StatusText"),0);
                    }
                }

                @Override
                public void onError(final String requestId, final int statusCode,final String errorResponse, final String errorMsg) {
                    // Request errors show the raw error response text through
                    // settings.showMessage.
                    LKApp.instance.settings.showMessage(errorResponse,0);
                }
            });
            roleRequest.send();
        }
    }

    /**
     * Non-static inner subclass that only passes the configuration on to XMPPTCPConnection; as an
     * inner class each instance holds a reference to the handler that created it.
     */
    public class XmppConnection extends XMPPTCPConnection {
        public XmppConnection (XMPPTCPConnectionConfiguration connectionConfiguration) {
            super(connectionConfiguration);
        }
    }
}
