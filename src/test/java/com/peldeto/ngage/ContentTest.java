/*
 * Feeds many types of server message through the handler and checks what lands in KastDatabase
 * tables and which broadcasts go out. It covers channel subscription, kasts, polls, channel and
 * white-label updates, statistics, filters, classifications, folders, forms and parser edge cases.
 * No connection or Backend is used; feed handles each message synchronously and drains the looper,
 * so assertions follow directly. The broadcasts helper counts every intent sent so far in the test
 * with a given action.
 */
package com.peldeto.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;

import com.peldeto.ngage.core.KastDatabase;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class ContentTest extends AppTestBase {

    long broadcasts(String action) {
        // Counts across the whole test, so a step is checked by comparing counts taken before and
        // after it.
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void aSubscribedChannelReceivesItsKastsOnce() {
        // CHANNEL_SUBAPPROVAL creates channel 5 and marks it subscribed, which isChannelSubscribed
        // reports as 1.
        feed("<lkkast><msgtype>CHANNEL_SUBAPPROVAL</msgtype><channelid>5</channelid><cnm>Sports</cnm><ch>sports</ch></lkkast>");
        KastDatabase db = app().xmppHandler.database;
        assertEquals(1, db.isChannelSubscribed(5));
        String kast = "<lkkast><msgtype>KAST</msgtype><channelid>5</channelid><kastid>51</kastid><title>Match today</title></lkkast>";
        feed(kast);
        feed("<lkkast><msgtype>KAST</msgtype><channelid>5</channelid><kastid>52</kastid><title>Result</title></lkkast>");
        // Three NewMsg broadcasts so far, from the first three messages; feeding kast 51 again
        // adds none and stores no second row.
        long before = broadcasts("NewMsg");
        feed(kast);
        assertEquals(before, broadcasts("NewMsg"));
        assertEquals(3, before);
        // Kasts point at the channel by its local row id, not by server id 5.
        assertEquals(2, count("SELECT COUNT(*) FROM Kasts WHERE ChannelID = ?", String.valueOf(db.getChannelRowId(5))));
        assertEquals(1, app().newContentFlag);

        // Unsubscribing clears the flag but keeps the channel row and its name.
        feed("<lkkast><msgtype>USER_UNSUBSCRIBE</msgtype><channelid>5</channelid></lkkast>");
        assertEquals(0, db.isChannelSubscribed(5));
        assertEquals("Sports", text("SELECT ChannelName FROM Channels WHERE ServerChannelID = 5"));
    }

    @Test
    public void aPollIsStoredCountedAndClosed() {
        // Options are numbered: optionN and optionidN pair each text with its server id. endson
        // lies far ahead, so the poll stays open.
        feed("<lkkast><msgtype>POLL_NEW</msgtype><channelid>3</channelid><kastid>31</kastid><question>Tea?</question>"
                + "<option1>Yes</option1><optionid1>311</optionid1><option2>No</option2><optionid2>312</optionid2>"
                + "<endson>2099-01-01 10:00:00</endson><resulttype>1</resulttype></lkkast>");
        KastDatabase db = app().xmppHandler.database;
        long kastId = db.getKastRowId(31);
        // One row per option, each also carrying the question, and the cursor is already on the
        // first option (Yes, 311).
        Cursor poll = db.getPollCursor(kastId);
        assertEquals(2, poll.getCount());
        assertEquals("Yes", poll.getString(poll.getColumnIndexOrThrow("Option")));
        assertEquals(311, poll.getLong(poll.getColumnIndexOrThrow("OptionServerID")));
        assertEquals("Tea?", poll.getString(poll.getColumnIndexOrThrow("Question")));
        poll.close();

        // Counts 2 and 6 are stored per option in order; TotalCount is their sum, 8, and
        // POLL_CLOSE sets IsPollClosed to 1.
        feed("<lkkast><msgtype>POLL_RESULT</msgtype><channelid>3</channelid><kastid>31</kastid>"
                + "<optioncount1>2</optioncount1><optioncount2>6</optioncount2></lkkast>");
        feed("<lkkast><msgtype>POLL_CLOSE</msgtype><channelid>3</channelid><kastid>31</kastid></lkkast>");
        poll = db.getPollCursor(kastId);
        assertEquals(8, poll.getLong(poll.getColumnIndexOrThrow("TotalCount")));
        assertEquals(1, poll.getInt(poll.getColumnIndexOrThrow("IsPollClosed")));
        // The last row is option 2, with its count of 6.
        poll.moveToLast();
        assertEquals(6, poll.getLong(poll.getColumnIndexOrThrow("Count")));
        poll.close();

        // A result for server kast 99, which was never stored, makes storePollResult return false.
        Bundle unknown = new Bundle();
        unknown.putString("msgtype", "POLL_RESULT");
        unknown.putLong("serverkastid", 99);
        assertFalse(db.storePollResult(unknown));
    }

    @Test
    public void channelUpdatesReplaceWhatWasStored() {
        // Each message changes only the fields it carries: the second property update renames the
        // channel but keeps the icon from the first, and an empty cat_sortorder is stored as
        // CategoryWeight 0, so the row reads New|i.png|42|2|Music|0|1|3.
        feed("<lkkast><msgtype>CHANNEL_PROPERTYUPDATE</msgtype><channelid>8</channelid><cnm>Old</cnm><iconurl>i.png</iconurl></lkkast>");
        feed("<lkkast><msgtype>CHANNEL_PROPERTYUPDATE</msgtype><channelid>8</channelid><cnm>New</cnm></lkkast>");
        feed("<lkkast><msgtype>CHANNEL_SUBCOUNTCHANGE</msgtype><channelid>8</channelid><subcount>42</subcount></lkkast>");
        feed("<lkkast><msgtype>CHANNEL_AUTHORUPDATE</msgtype><channelid>8</channelid><authtyp>2</authtyp></lkkast>");
        feed("<lkkast><msgtype>CHANNEL_CATEGORY_UPDATE</msgtype><channelid>8</channelid><category>Music</category><cat_sortorder></cat_sortorder></lkkast>");
        feed("<lkkast><msgtype>PREV_KAST_STATUS</msgtype><channelid>8</channelid><haskast>1</haskast></lkkast>");
        feed("<lkkast><msgtype>CHANNEL_SUB_REQUEST_ACK</msgtype><channelid>8</channelid><status>3</status></lkkast>");
        assertEquals("New|i.png|42|2|Music|0|1|3", text("SELECT ChannelName || '|' || IconURL || '|' || SubCount || '|' || AuthorType"
                + " || '|' || Category || '|' || CategoryWeight || '|' || HasPrevKast || '|' || SubRequestStatus FROM Channels WHERE ServerChannelID = 8"));

        // Sort order pairs channelids and channelsortorder by position, so 10 gets 1 and 9 gets 2.
        feed("<lkkast><msgtype>WHITELABEL_CHANNEL</msgtype><channelid>9</channelid><cnm>Brand</cnm></lkkast>");
        feed("<lkkast><msgtype>WHITELABEL_CHANNEL</msgtype><channelid>10</channelid><cnm>Other</cnm></lkkast>");
        feed("<lkkast><msgtype>WHITELABEL_CHANNEL_SORT_ORDER</msgtype><channelids>10,9</channelids><channelsortorder>1,2</channelsortorder></lkkast>");
        assertEquals(2, count("SELECT SortOrder FROM Channels WHERE ServerChannelID = 9"));
        // The white-label delete removes channel 9 but leaves channel 8, which came from ordinary
        // channel messages, so 8 and 10 remain.
        feed("<lkkast><msgtype>WHITELABEL_CHANNEL_DELETE</msgtype><channelid>9</channelid></lkkast>");
        feed("<lkkast><msgtype>WHITELABEL_CHANNEL_DELETE</msgtype><channelid>8</channelid></lkkast>");
        assertEquals("8,10", text("SELECT group_concat(ServerChannelID) FROM (SELECT ServerChannelID FROM Channels ORDER BY 1)"));
        // PREV_KAST_STATUS and CHANNEL_CATEGORY_UPDATE were each sent once, so each broadcast
        // once.
        assertEquals(1, broadcasts("PreviousKastStatus"));
        assertEquals(1, broadcasts("CHANNEL_CATEGORY_UPDATE"));
    }

    @Test
    public void kastUpdatesStatisticsApprovalsAndDeletes() {
        feed("<lkkast><msgtype>KAST</msgtype><channelid>4</channelid><kastid>41</kastid><title>First</title></lkkast>");
        feed("<lkkast><msgtype>KAST</msgtype><channelid>4</channelid><kastid>42</kastid><title>Second</title></lkkast>");
        // The update replaces the title of kast 41; FORM_KAST_UPDATE likewise replaces the
        // description of kast 42.
        feed("<lkkast><msgtype>KAST_MESSAGE_UPDATE</msgtype><channelid>4</channelid><kastid>41</kastid><title>Changed</title></lkkast>");
        feed("<lkkast><msgtype>FORM_KAST_UPDATE</msgtype><channelid>4</channelid><kastid>42</kastid><description>Form</description></lkkast>");
        feed("<lkkast><msgtype>APPROVAL_ACK</msgtype><kastid>42</kastid><status>2</status></lkkast>");
        // Statistics are merged per kast: the second message carries only read, so sent stays 10
        // and read becomes 7.
        feed("<lkkast><msgtype>KAST_STATISTICS</msgtype><kastid>41</kastid><sent>10</sent><read>4</read></lkkast>");
        feed("<lkkast><msgtype>KAST_STATISTICS</msgtype><kastid>41</kastid><read>7</read></lkkast>");
        feed("<lkkast><msgtype>CHANNEL_STATISTICS</msgtype><channelid>4</channelid><subcount>12</subcount></lkkast>");
        // Device approval is stored by id, the registration status message in its own table, and
        // minversion goes to settings.minVersion.
        feed("<lkkast><msgtype>DEVICE_REG_APPROVAL_ACK</msgtype><id>6</id><status>1</status></lkkast>");
        feed("<lkkast><msgtype>DEVICE_REG_STATUS</msgtype><regstatus>2</regstatus><statusmsg>Approved</statusmsg></lkkast>");
        feed("<lkkast><msgtype>MIN_VERSION_SUPPORTED</msgtype><minversion>12</minversion></lkkast>");
        assertEquals("Changed", text("SELECT Title FROM Kasts WHERE KastServerID = 41"));
        assertEquals("Form|2", text("SELECT Description || '|' || ApprovalStatus FROM Kasts WHERE KastServerID = 42"));
        assertEquals("10|7", text("SELECT sent || '|' || read FROM KastStatistics WHERE serverkastid = '41'"));
        assertEquals(12, count("SELECT subcount FROM ChannelStatistics"));
        assertEquals(1, count("SELECT status FROM DeviceRegApprovals WHERE id = '6'"));
        assertEquals("Approved", text("SELECT statusmsg FROM DeviceRegStatus"));
        assertEquals(12, app().settings.minVersion);

        // With a kastid the delete removes that kast; without one it removes every kast of channel
        // 4. Each delete broadcasts once.
        feed("<lkkast><msgtype>DELETE_REQUEST</msgtype><channelid>4</channelid><kastid>41</kastid></lkkast>");
        assertEquals(1, count("SELECT COUNT(*) FROM Kasts"));
        feed("<lkkast><msgtype>DELETE_REQUEST</msgtype><channelid>4</channelid></lkkast>");
        assertEquals(0, count("SELECT COUNT(*) FROM Kasts"));
        assertEquals(2, broadcasts("DELETE_REQUEST"));
    }

    @Test
    public void filtersClassificationsAndKastStates() {
        // Kast 41 refers to classification 2 before any classification master has arrived.
        feed("<lkkast><msgtype>KAST</msgtype><channelid>4</channelid><kastid>41</kastid><clsid>2</clsid></lkkast>");
        // The filter master keeps the raw comma list; the filter update broadcasts
        // LK.SUB.FILTER.UPDATE with server channel id 4, and selection status 1 is stored on
        // filter item 3.
        feed("<lkkast><msgtype>SUB_FILTER_MASTER</msgtype><channelid>4</channelid><filters>a,b</filters></lkkast>");
        feed("<lkkast><msgtype>SUB_FILTER_UPDATE</msgtype><channelid>4</channelid><filterid>3</filterid><filtername>North</filtername></lkkast>");
        feed("<lkkast><msgtype>SUB_FILTER_SELECTION_STATUS</msgtype><filterid>3</filterid><selectionstatus>1</selectionstatus></lkkast>");
        assertEquals("a,b", text("SELECT filters FROM SubFilters"));
        assertEquals(4, shadowOf(app()).getBroadcastIntents().stream().filter(i -> i.getAction().equals("LK.SUB.FILTER.UPDATE"))
                .findFirst().get().getLongExtra("serverchannelid", 0));
        assertEquals("North|1", text("SELECT filtername || '|' || selectionstatus FROM SubFilterItems"));

        // Two master messages for clsid 2 store one classification with two states; the state
        // update renames state 2 and the master update renames the classification, leaving Ticket
        // with Open,Closed.
        feed("<lkkast><msgtype>KAST_CLS_MASTER</msgtype><clsid>2</clsid><classification>Issue</classification><stateid>1</stateid><statename>Open</statename></lkkast>");
        feed("<lkkast><msgtype>KAST_CLS_MASTER</msgtype><clsid>2</clsid><classification>Issue</classification><stateid>2</stateid><statename>Done</statename></lkkast>");
        feed("<lkkast><msgtype>KAST_CLS_STATE_UPDATE</msgtype><clsid>2</clsid><stateid>2</stateid><statename>Closed</statename></lkkast>");
        feed("<lkkast><msgtype>KAST_CLS_MASTER_UPDATE</msgtype><clsid>2</clsid><classification>Ticket</classification></lkkast>");
        assertEquals("Ticket", text("SELECT classification FROM KastClassifications"));
        assertEquals("Open,Closed", text("SELECT group_concat(statename) FROM KastClsStates"));

        // An update for unknown kast 77 changes nothing and sends no broadcast, so only one
        // LK.KAST.CLASSIFICATION.UPDATE is counted.
        feed("<lkkast><msgtype>KAST_STATE_UPDATE</msgtype><kastid>41</kastid><clsstate>2</clsstate></lkkast>");
        feed("<lkkast><msgtype>KAST_STATE_UPDATE</msgtype><kastid>77</kastid><clsstate>2</clsstate></lkkast>");
        assertEquals(2, count("SELECT KastClassificationStatusID FROM Kasts WHERE KastServerID = 41"));
        assertEquals(1, broadcasts("LK.KAST.CLASSIFICATION.UPDATE"));
    }

    @Test
    public void foldersSyncFormsAndZipRequests() {
        // Folder 2 is a child of folder 1; deleting it leaves only Docs.
        feed("<lkkast><msgtype>FOLDER_SYNC</msgtype><channelid>6</channelid><folderid>1</folderid><parentid>0</parentid>"
                + "<foldername>Docs</foldername><updatedon>2024-01-01</updatedon><haschild>1</haschild></lkkast>");
        feed("<lkkast><msgtype>FOLDER_SYNC</msgtype><channelid>6</channelid><folderid>2</folderid><parentid>1</parentid>"
                + "<foldername>Old</foldername><updatedon>2024-01-01</updatedon><haschild>0</haschild></lkkast>");
        feed("<lkkast><msgtype>FOLDER_DELETE</msgtype><channelid>6</channelid><folderid>2</folderid></lkkast>");
        assertEquals("Docs", text("SELECT group_concat(foldername) FROM Folders"));
        // Stores the pending count and sets zip status 2 for request 9; request 10 was never sent
        // and reads as 0.
        feed("<lkkast><msgtype>SYNC_AVAILABLE</msgtype><channelid>6</channelid><pending>3</pending><requestid>9</requestid><status>2</status></lkkast>");
        assertEquals(3, count("SELECT pending FROM SyncAvailable"));
        assertEquals(2, app().xmppHandler.database.getZipDownloadStatus(6, 9));
        assertEquals(0, app().xmppHandler.database.getZipDownloadStatus(6, 10));
        // formhtml arrives entity-escaped and is stored unescaped; intro_details below arrives
        // URL-encoded and is stored decoded.
        feed("<lkkast><msgtype>FORM_MASTER</msgtype><formid>4</formid><formname>Visit</formname><formhtml>&lt;form/&gt;</formhtml></lkkast>");
        feed("<lkkast><msgtype>DIR_ADV_PROPERTIES</msgtype><channelid>6</channelid><dirtype>2</dirtype>"
                + "<intro_details>Hello%20there</intro_details></lkkast>");
        assertEquals("Visit|<form/>", text("SELECT formname || '|' || formhtml FROM Forms"));
        assertEquals("2|Hello there", text("SELECT dirtype || '|' || intro_details FROM DirAdvProperties"));
        assertEquals(1, broadcasts("LKAPP.PROFILE.FORM.CHANGE"));
        assertEquals(1, broadcasts("CHANNEL.DATA.CABINET.SYNC"));
    }

    @Test
    public void parseRules() {
        // Empty and self-closed elements are still added to the bundle, auto_link under the key
        // autolink, and their int values sum to 0. cmc is URL-decoded, so %26 becomes & and + a
        // space.
        Bundle bundle = app().xmppHandler.parseXmlToBundle("<lkkast><msgtype>KAST</msgtype><auto_link></auto_link>"
                + "<urlcontent/><cmc>a%26b+c</cmc></lkkast>");
        assertFalse(bundle.getBoolean("isError"));
        assertTrue(bundle.containsKey("autolink") && bundle.containsKey("urlcontent"));
        assertEquals(0, bundle.getInt("autolink", -1) + bundle.getInt("urlcontent", -1));
        assertEquals("a&b c", bundle.getString("cmc"));
        // A kastid that is not a number marks the bundle with isError.
        assertTrue(app().xmppHandler.parseXmlToBundle("<lkkast><msgtype>KAST</msgtype><kastid>x</kastid></lkkast>").getBoolean("isError"));

        // Builds a stanza carrying the urn:xmpp:lkkast extension and passes it through
        // handleStanza, the path a received stanza takes.
        Message search = new Message();
        DefaultExtensionElement element = new DefaultExtensionElement("lkkast", "urn:xmpp:lkkast");
        element.setValue("msgtype", "CHANNEL_SEARCH_RESULT");
        element.setValue("type", "8");
        search.addExtension(element);
        app().xmppHandler.handleStanza(search);
        idle();
        // A channel search result is only broadcast as lk.textsearchresult; no channel is stored.
        assertEquals(1, broadcasts("lk.textsearchresult"));
        assertEquals(0, count("SELECT COUNT(*) FROM Channels"));
    }
}
