/*
 * Checks what the app stores, broadcasts and notifies when chat, private-chat and kast messages
 * arrive while UnreadActivity is the open start screen. Each test starts with channel 5 (Sports)
 * subscribed and kast 51 stored, both sent with notify 0, after lastNotifyTime is set to 0.
 * Notifications are read through Robolectric's shadow NotificationManager: chat ones use id 2 and
 * kast ones id 1, and the Intent saved in each PendingIntent shows which screen a tap opens and
 * with which extras.
 */
package com.peldeto.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peldeto.ngage.activities.KastActivity;
import com.peldeto.ngage.activities.KastChatActivity;
import com.peldeto.ngage.activities.UnreadActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class ChatNotificationTest extends AppTestBase {
    /**
     * Kept so a test can pause and stop the start screen and so send the app to the background.
     */
    ActivityController<UnreadActivity> controller;
    UnreadActivity screen;

    @Before
    public void openTheApp() {
        controller = Robolectric.buildActivity(UnreadActivity.class).setup();
        screen = controller.get();
        // Set to 0 before any message arrives; the muted-channel test sets it to 0 again before
        // its second kast.
        app().xmppHandler.lastNotifyTime = 0;
        // notify 0 on both setup messages raises no kast notification, which is why id 1 is empty
        // when a test starts.
        feed("<lkkast><msgtype>CHANNEL_SUBAPPROVAL</msgtype><channelid>5</channelid><cnm>Sports</cnm><ch>sports</ch>"
                + "<notify>0</notify></lkkast>");
        feed("<lkkast><msgtype>KAST</msgtype><channelid>5</channelid><kastid>51</kastid><title>Match today</title>"
                + "<notify>0</notify></lkkast>");
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    Intent opens(Notification notification) {
        // contentIntent is a PendingIntent; its shadow keeps the Intent it wraps, which is what a
        // tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aNewChatMessageIsStoredAndNotifiedOnce() {
        // cmc is URL-encoded and stored decoded as Good luck; cmuid m1 identifies the message, so
        // the second feed of the same XML is seen as a repeat.
        String chat = "<lkkast><msgtype>KAST_CHAT</msgtype><channelid>5</channelid><kastid>51</kastid><ctid>t1</ctid><ctt>1</ctt>"
                + "<cmuid>m1</cmuid><cmct>0</cmct><cmc>Good%20luck</cmc><cmfn>Ann</cmfn><cms>1</cms><cmgc>3</cmgc></lkkast>";
        // Fed twice, yet one row with Status 1 and one KAST.CHAT.NEWMSG broadcast result.
        feed(chat);
        feed(chat);
        assertEquals(1, count("SELECT COUNT(*) FROM ChatMessages WHERE ThreadID = 't1' AND Content = 'Good luck' AND Status = 1"));
        assertEquals(1, shadowOf(app()).getBroadcastIntents().stream().filter(i -> i.getAction().equals("KAST.CHAT.NEWMSG")).count());
        Notification notification = notifications().getNotification(2);
        // The ticker is the sender name, a colon, then the decoded content.
        assertEquals("Ann:Good luck", notification.tickerText.toString());
        Intent intent = opens(notification);
        assertEquals(KastChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("threadtype", 0));
        assertEquals("Ann", intent.getStringExtra("title"));
        assertEquals("Match today", intent.getStringExtra("titlesub"));
        // kastid in the tap intent is the local row id of kast 51, not the server id.
        assertEquals(app().xmppHandler.database.getKastRowId(51), intent.getLongExtra("kastid", 0));
    }

    @Test
    public void theReceiptOfOurOwnMessageMarksItDelivered() {
        // A row the device sent itself (IsMine 1, Status 1); when the server echoes the same
        // MessageUID it counts as a receipt.
        app().xmppHandler.database.getWritableDatabase().execSQL(
                "INSERT INTO ChatMessages (ThreadID, MessageUID, Content, IsMine, Status) VALUES ('t1', 'mine', 'Hi', 1, 1)");
        feed("<lkkast><msgtype>KAST_CHAT</msgtype><channelid>5</channelid><kastid>51</kastid><ctid>t1</ctid><ctt>1</ctt>"
                + "<cmuid>mine</cmuid><cmct>0</cmct><cmc>Hi</cmc><cmfn>Me</cmfn></lkkast>");
        Intent status = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("KAST.CHAT.MSG_STAT")).findFirst().get();
        // The receipt raises the row's Status from 1 to 2, broadcasts KAST.CHAT.MSG_STAT with that
        // status and the cmuid, and raises no chat notification.
        assertEquals(2, status.getIntExtra("status", 0));
        assertEquals("mine", status.getStringExtra("cmuid"));
        assertEquals(2, count("SELECT Status FROM ChatMessages WHERE MessageUID = 'mine'"));
        assertNull(notifications().getNotification(2));
    }

    @Test
    public void aPrivateChatRequestShowsTheMaskedNumber() {
        // cmrtp 1 is a private-chat request: thread dev-9 is stored with one-to-one status 1, and
        // the notification's tap intent carries the thread's row id as pthreadid.
        feed("<lkkast><msgtype>ONE_TO_ONE_CHAT_REQ_STATUS</msgtype><ctid>dev-9</ctid><cmfn>Bob</cmfn>"
                + "<cmfp>+919876543210</cmfp><cmrtp>1</cmrtp></lkkast>");
        Notification notification = notifications().getNotification(2);
        assertEquals("Bob:Request for private chat", notification.tickerText.toString());
        // The sound is the app's own raw kast_tone resource, given as an android.resource URI.
        assertEquals("android.resource://com.peldeto.ngage/" + R.raw.kast_tone, notification.sound.toString());
        Intent intent = opens(notification);
        // The number is masked: the first four and the last two characters stay and the seven
        // between become X.
        assertEquals("+919XXXXXXX10", intent.getStringExtra("titlesub"));
        assertEquals(1, count("SELECT ChatThreadOneToOneStatus FROM ChatThreads WHERE ThreadID = 'dev-9'"));
        assertEquals(count("SELECT _id FROM ChatThreads WHERE ThreadID = 'dev-9'"), intent.getLongExtra("pthreadid", 0));
    }

    @Test
    public void aKastIsNotifiedUnlessMutedOrSilent() {
        // No kast notification yet, because the setup kast had notify 0.
        assertNull(notifications().getNotification(1));
        feed("<lkkast><msgtype>KAST</msgtype><channelid>5</channelid><kastid>52</kastid><title>Result</title></lkkast>");
        Notification notification = notifications().getNotification(1);
        assertEquals(UnreadActivity.class.getName(), opens(notification).getComponent().getClassName());
        assertNotNull(notification.sound);
        // The summary counts kasts 51 and 52 as 2 unread in 1 channel, so the notify-0 kast still
        // counts as unread.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("2 unread kasts in 1 channels"));

        // With every channel muted, a new kast still updates notification 1 but it has no sound.
        app().xmppHandler.lastNotifyTime = 0;
        app().xmppHandler.database.getWritableDatabase().execSQL("UPDATE Channels SET IsMuted = 1");
        feed("<lkkast><msgtype>KAST</msgtype><channelid>5</channelid><kastid>53</kastid><title>Later</title></lkkast>");
        assertNull(notifications().getNotification(1).sound);
    }

    @Test
    public void inTheBackgroundTheNotificationsOpenTheApp() {
        // Pausing and stopping the start screen sends the app to the background; then both the
        // kast and the chat notification open UnreadActivity rather than the chat screen.
        controller.pause().stop();
        feed("<lkkast><msgtype>KAST</msgtype><channelid>5</channelid><kastid>52</kastid><title>Result</title></lkkast>");
        feed("<lkkast><msgtype>KAST_CHAT</msgtype><channelid>5</channelid><kastid>51</kastid><ctid>t1</ctid><ctt>1</ctt>"
                + "<cmuid>m2</cmuid><cmct>0</cmct><cmc>Hi</cmc><cmfn>Ann</cmfn></lkkast>");
        assertEquals(UnreadActivity.class.getName(), opens(notifications().getNotification(1)).getComponent().getClassName());
        assertEquals(UnreadActivity.class.getName(), opens(notifications().getNotification(2)).getComponent().getClassName());
    }

    @Test
    public void theStartScreenListsWhatArrivedAndOpensIt() {
        // notify 0 keeps this poll from notifying; it is stored and listed all the same.
        feed("<lkkast><msgtype>POLL_NEW</msgtype><channelid>5</channelid><kastid>54</kastid><question>Who wins?</question>"
                + "<option1>Us</option1><notify>0</notify></lkkast>");
        // The list is the second child of the first view under the content frame, so this lookup
        // follows that layout's order.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Each item is the channel name in upper case, a colon, then the title or question; poll
        // 54, fed last, is listed above kast 51.
        assertEquals("SPORTS: Who wins?", list.getAdapter().getItem(0));
        assertEquals("SPORTS: Match today", list.getAdapter().getItem(1));
        // Tapping the first item starts KastActivity with the poll's local row id as kastID.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(KastActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(app().xmppHandler.database.getKastRowId(54), open.getLongExtra("kastID", 0));
    }
}
