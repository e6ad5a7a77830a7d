/*
 * Exercises the app's XMPP messaging end to end against a server on localhost: logging in with
 * stream management, a refused login, replacing a connection, messages in both directions, the
 * pending-ack table, ping and version replies, poll results read from a pub-sub node, and
 * reconnecting after the server drops the stream. Each test logs the device in and then plays the
 * server's part through backend(), whose send, publish and await calls act on the other end of the
 * stream. Results are checked through the static KastXmppHandler.connection, the settings'
 * connected flag, SQL counts over the app database and the broadcasts Robolectric records.
 */
package com.peldeto.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.peldeto.ngage.core.KastContributionService;
import com.peldeto.ngage.core.LKApp;
import com.peldeto.ngage.core.messaging.KastXmppHandler;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;

import java.util.List;

public class XmppTest extends AppTestBase {

    @Test
    public void connectsAndLogsInWithStreamManagement() throws Exception {
        login();
        assertTrue(app().settings.isConnected());
        // Available means the server offered stream management; enabled means it was also
        // negotiated on this stream.
        assertTrue(KastXmppHandler.connection.isSmAvailable());
        assertTrue(KastXmppHandler.connection.isSmEnabled());
    }

    @Test
    public void aRefusedLoginIsNoConnection() throws Exception {
        // commit() writes the wrong password before reloadSettings() reads the preferences back,
        // so connectAndSetup() must report the refusal as false.
        app().settings.prefs().edit().putString("username", "device1").putString("password", "wrong").commit();
        app().settings.reloadSettings();
        assertFalse(app().xmppHandler.connectAndSetup());
    }

    @Test
    public void connectingAgainClosesTheOldConnectionAndKeepsTheNewOne() throws Exception {
        login();
        // The static field is replaced by the second login, so the first connection is kept here
        // for the check below.
        XMPPTCPConnection first = KastXmppHandler.connection;
        login();
        // Allows half a second for the old stream to shut down before it is checked.
        Thread.sleep(500);
        assertFalse(first.isConnected());
        assertTrue(app().settings.isConnected());
    }

    @Test
    public void aMessageFromTheServerReachesTheDatabase() throws Exception {
        login();
        // The &amp; is decoded by the parser, so the stored title holds a plain "Hello & welcome".
        backend().send(DEVICE_JID, "<lkkast><msgtype>KAST</msgtype><channelid>7</channelid><kastid>70</kastid>"
                + "<title>Hello &amp; welcome</title><cnm>News</cnm></lkkast>");
        await(() -> count("SELECT COUNT(*) FROM Kasts WHERE KastServerID = 70 AND Title = 'Hello & welcome'") == 1);
    }

    @Test
    public void aSentMessageReachesTheServerAndItsAckMarksIt() throws Exception {
        login();
        // The server must receive the option, and the ack that comes back must leave exactly one
        // row both sent and acked.
        app().settings.sendMessage("<lkkast><mtype>13</mtype><optionid>5</optionid></lkkast>", 13, "POLL_PARTICIPATE", true, "");
        assertNotNull(backend().await("<optionid>5</optionid>", 10000));
        await(() -> count("SELECT COUNT(*) FROM PendingAcks WHERE Acked = 1 AND Sent = 1") == 1);
    }

    @Test
    public void aMessageSentOfflineGoesOutOnceAtTheNextConnect() throws Exception {
        backend();
        app().settings.sendMessage("<lkkast><mtype>13</mtype><optionid>offline</optionid></lkkast>", 13, "POLL_PARTICIPATE", true, "");
        // With no connection yet, the message is only queued as one unsent PendingAcks row.
        assertEquals(1, count("SELECT COUNT(*) FROM PendingAcks WHERE Sent = 0"));
        login();
        assertNotNull(backend.await("offline", 10000));
        // acked, and cleared when the ack came before the connect's clean-up
        await(() -> count("SELECT COUNT(*) FROM PendingAcks WHERE Acked = 0") == 0);
        // After a pause, exactly one message received shows the queued one went out once and was
        // not resent when the connection was set up.
        Thread.sleep(500);
        assertEquals(1, backend.received.size());
    }

    @Test
    public void pingAndVersionAreAnswered() throws Exception {
        login();
        backend().send(DEVICE_JID, "<lkkast><msgtype>PING</msgtype><date>2024-05-01 10:00:00</date></lkkast>");
        // The reply to PING has mtype 7 and echoes the ping date in <dater>, along with the device
        // id.
        String pong = backend.await("<mtype>7</mtype>", 10000);
        assertTrue(pong, pong.contains("<dater>2024-05-01 10:00:00</dater>") && pong.contains("<deviceid>dev-1</deviceid>"));
        backend.send(DEVICE_JID, "<lkkast><msgtype>VERSION</msgtype><date>2024-05-01 10:00:00</date></lkkast>");
        // The number is the date sent above as milliseconds since the epoch, taken as UTC.
        assertNotNull(backend.await("1714557600000", 10000));
    }

    @Test
    public void pollResultsAreLoadedFromTheirPubSubNode() throws Exception {
        login();
        feed("<lkkast><msgtype>POLL_NEW</msgtype><channelid>3</channelid><kastid>31</kastid><question>Tea?</question>"
                + "<option1>Yes</option1><option2>No</option2><pollnode>poll31</pollnode></lkkast>");
        // Option counts 3 and 1 are published to the node the poll named, so they can only reach
        // the app by fetching that node.
        backend().publish("poll31", "<lkkast><msgtype>POLL_RESULT</msgtype><channelid>3</channelid><kastid>31</kastid>"
                + "<optioncount1>3</optioncount1><optioncount2>1</optioncount2></lkkast>");
        // The field is static, so it is reset to 0 straight after the request to keep it from
        // reaching other tests.
        LKApp.activeKastServerId = 31;
        KastContributionService.getInstance(app()).requestPollResults("poll31", "poll31", 0);
        LKApp.activeKastServerId = 0;
        idle();
        // TotalCount 4 is the sum of the two option counts, 3 + 1.
        assertEquals(4, count("SELECT TotalCount FROM Kasts WHERE KastServerID = 31"));
        assertEquals(3, count("SELECT Count FROM PollOptions WHERE OptionNo = 1"));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The app must also broadcast LKPOLLRESULT carrying the poll's server id 31.
        assertTrue(sent.stream().anyMatch(i -> i.getAction().equals("LKPOLLRESULT") && i.getLongExtra("serverKastID", 0) == 31));
    }

    @Test
    public void aDroppedConnectionIsMadeAgain() throws Exception {
        login();
        XMPPTCPConnection first = KastXmppHandler.connection;
        // the same account and resource logging in elsewhere makes the server close this stream
        XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("localhost").setHost("localhost").setPort(5222).setResource("LimeKast")
                .setUsernameAndPassword("device1", "device1pass")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        other.connect();
        other.login();
        // First the app must notice the drop through LKLostInternet, then build a new connection
        // object that logs in.
        await(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("LKLostInternet")));
        await(() -> KastXmppHandler.connection != first && app().settings.isConnected());
        assertNotSame(first, KastXmppHandler.connection);
        // Logging the second stream out frees the device's resource on the server for later tests.
        other.disconnect();
    }
}
