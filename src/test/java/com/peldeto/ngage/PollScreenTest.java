/*
 * Drives KastActivity as it shows a poll. open stores a poll for channel 3 with options North and
 * South, then starts the activity with the kast's local row id as kastID. Tests read the screen by
 * resource id through view and text, and check voting, results by result type, redrawing on new
 * results, closing on expiry, the action buttons, the classified-kast menu and media download.
 * Tests whose actions go to the server call login first and check what arrives through
 * backend().await.
 */
package com.peldeto.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldeto.ngage.activities.ChannelViewActivity;
import com.peldeto.ngage.activities.KastActivity;
import com.peldeto.ngage.activities.MapActivity;
import com.peldeto.ngage.views.LKTextProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PollScreenTest extends AppTestBase {
    /**
     * Set by open or by a test that starts the activity itself; view and text read from it, so one
     * of these must run first.
     */
    KastActivity screen;

    /** Stores a poll as the server sends it, with the extra elements given, and opens it as the app does. */
    KastActivity open(long kastId, String extra) {
        // Option ids are the kast id followed by the option number, so South of kast 32 is 322.
        feed("<lkkast><msgtype>POLL_NEW</msgtype><channelid>3</channelid><cnm>Town</cnm><kastid>" + kastId
                + "</kastid><question>Which park?</question><option1>North</option1><optionid1>" + kastId + "1</optionid1>"
                + "<option2>South</option2><optionid2>" + kastId + "2</optionid2><endson>2099-01-01 10:00:00</endson>"
                + extra + "</lkkast>");
        Intent intent = new Intent(app(), KastActivity.class).putExtra("kastID", app().xmppHandler.database.getKastRowId(kastId));
        screen = Robolectric.buildActivity(KastActivity.class, intent).setup().get();
        return screen;
    }

    <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void anOpenPollListsItsOptionsAndAsksForAChoice() {
        open(31, "<resulttype>1</resulttype>");
        // The second option sits at child index 2, not 1.
        RadioGroup options = view(R.id.f_poll_optionGroup);
        assertEquals("North", ((RadioButton) options.getChildAt(0)).getText());
        assertEquals("South", ((RadioButton) options.getChildAt(2)).getText());
        assertEquals("Which park?", text(R.id.f_poll_Question));
        // Submitting with nothing checked only shows a toast.
        view(R.id.f_poll_submit).performClick();
        assertEquals("Please select an option", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVoteIsStoredSentAndShowsTheResults() throws Exception {
        login();
        open(32, "<resulttype>1</resulttype>");
        RadioGroup options = view(R.id.f_poll_optionGroup);
        // Checking South and submitting sends a vote with optionid 322, mtype 13, the device id
        // and channel 3; await blocks until the Backend has received it.
        options.check(options.getChildAt(2).getId());
        view(R.id.f_poll_submit).performClick();
        String vote = backend().await("<optionid>322</optionid>", 10000);
        assertTrue(vote, vote.contains("<mtype>13</mtype><deviceid>dev-1</deviceid>") && vote.contains("<channelid>3</channelid>"));
        // After voting the kast is marked as taken part in, the radio group and submit button are
        // hidden, and the result bars show with the option text.
        assertEquals(1, count("SELECT IsParticipated FROM Kasts WHERE KastServerID = 32"));
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.f_poll_optionbar2).getVisibility());
        assertEquals("South", ((LKTextProgressBar) view(R.id.f_poll_optionbar2)).getText());
        assertEquals(View.GONE, view(R.id.f_poll_submit).getVisibility());
    }

    @Test
    public void aClosedPollShowsWhatItsResultTypeAllows() {
        // Counts 3 and 1 give 3 / (3 + 1) = 75% for option 1 where results are shown (types 1 and
        // 2); types 3 and 4 show a message instead and leave the bar at 0.
        String[] expected = {"75%", "75%", "Results are shared at the admin's choice", "Results of this poll are not shared"};
        for (int type = 1; type <= 4; type++) {
            // Each round uses its own kast, 41 to 44: the poll is opened, closed, then opened
            // again so the closed state is drawn from stored data.
            open(40 + type, "<resulttype>" + type + "</resulttype>");
            feed("<lkkast><msgtype>POLL_CLOSE</msgtype><channelid>3</channelid><kastid>" + (40 + type) + "</kastid>"
                    + (type < 3 ? "<optioncount1>3</optioncount1><optioncount2>1</optioncount2>" : "") + "</lkkast>");
            open(40 + type, "");
            assertEquals(expected[type - 1], type < 3 ? text(R.id.f_poll_pbper1) : text(R.id.f_poll_popupmsg));
            // Shown because these polls were never voted on.
            assertEquals("You did not take part in this poll", text(R.id.watermark));
            assertEquals(type < 3 ? 75 : 0, ((ProgressBar) view(R.id.f_poll_optionbar1)).getProgress());
        }
    }

    @Test
    public void newResultsRedrawTheOpenPoll() {
        // isparticipated 1 shows results at once; with no counts option 1 reads 0%, then counts 1
        // and 2 out of 3 round to 33% and 67% while the screen stays open.
        open(33, "<resulttype>1</resulttype><isparticipated>1</isparticipated>");
        assertEquals("0%", text(R.id.f_poll_pbper1));
        feed("<lkkast><msgtype>POLL_RESULT</msgtype><channelid>3</channelid><kastid>33</kastid>"
                + "<optioncount1>1</optioncount1><optioncount2>2</optioncount2></lkkast>");
        assertEquals("33%", text(R.id.f_poll_pbper1));
        assertEquals("67%", text(R.id.f_poll_pbper2));
    }

    @Test
    public void aPollPastItsEndIsClosedOnOpening() {
        // endson lies in the past, so opening the poll marks it closed in Kasts, shows the end
        // date and hides submit.
        feed("<lkkast><msgtype>POLL_NEW</msgtype><channelid>3</channelid><kastid>34</kastid><question>Late?</question>"
                + "<option1>Yes</option1><endson>2020-01-01 10:00:00</endson><resulttype>4</resulttype></lkkast>");
        screen = Robolectric.buildActivity(KastActivity.class, new Intent().putExtra("kastID",
                app().xmppHandler.database.getKastRowId(34))).setup().get();
        assertEquals(1, count("SELECT IsPollClosed FROM Kasts WHERE KastServerID = 34"));
        assertTrue(text(R.id.f_poll_ClosedOn).startsWith("Closed on- 01 Jan 2020"));
        assertEquals(View.GONE, view(R.id.f_poll_submit).getVisibility());
    }

    @Test
    public void callLocationAndLinkedChannelStartTheirScreens() {
        // Channel 8 is stored but not subscribed, so the linked-channel intent carries
        // isSubscribed false.
        feed("<lkkast><msgtype>CHANNEL_PROPERTYUPDATE</msgtype><channelid>8</channelid><cnm>Parks</cnm></lkkast>");
        open(35, "<callbacknumber>5550100</callbacknumber><lat>12.9</lat><long>77.6</long><link_channel>8</link_channel>");
        // The call button opens a dial intent with a tel: URI; the location button opens
        // MapActivity with long given as the string locationLong.
        view(R.id.f_mk_callnow).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
        view(R.id.f_mk_viewlocation).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("77.6", map.getStringExtra("locationLong"));
        view(R.id.f_mk_linked_channel).performClick();
        Intent channel = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelViewActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(app().xmppHandler.database.getChannelRowId(8), channel.getLongExtra("channelID", 0));
        assertEquals(false, channel.getBooleanExtra("isSubscribed", true));
    }

    @Test
    public void theMenuOfAClassifiedKastSharesUpdatesAndDeletes() throws Exception {
        login();
        feed("<lkkast><msgtype>KAST_CLS_MASTER</msgtype><clsid>2</clsid><classification>Issue</classification><stateid>1</stateid><statename>Open</statename></lkkast>");
        feed("<lkkast><msgtype>KAST_CLS_MASTER</msgtype><clsid>2</clsid><classification>Issue</classification><stateid>2</stateid><statename>Done</statename></lkkast>");
        // With a classification, share moves from the button into the options menu; the chooser
        // wraps the send intent in EXTRA_INTENT, whose text is the question.
        open(36, "<clsid>2</clsid><clsstate>1</clsstate><isshareable>1</isshareable>");
        assertEquals(View.GONE, view(R.id.a_kast_share_button).getVisibility());
        shadowOf(screen).clickMenuItem(R.id.menu_item_share);
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Which park?", share.getStringExtra(Intent.EXTRA_TEXT));

        // The status dialog lists the classification's states; item 1 is Done (state 2), which is
        // sent to the server and stored on the kast.
        shadowOf(screen).clickMenuItem(R.id.menu_item_update_status);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertNotNull(backend().await("<stateid>2</stateid>", 10000));
        assertEquals(2, count("SELECT KastClassificationStatusID FROM Kasts WHERE KastServerID = 36"));

        // Delete removes the kast row and finishes the screen.
        shadowOf(screen).clickMenuItem(R.id.menu_item_delete);
        assertEquals(0, count("SELECT COUNT(*) FROM Kasts WHERE KastServerID = 36"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMediaDownloadReachesThePreview() throws Exception {
        // park.png is not served yet, so the first download fails, IsMediaDownloading becomes 3
        // and the preview asks to try again; idle lets the UI show that.
        String url = backend().startHttp() + "files/park.png";
        open(37, "<url>" + url + "</url><urlcontent>1</urlcontent><mediasize>20000</mediasize>");
        ViewGroup preview = view(R.id.ThumbMedia);
        assertEquals("Tap to download", ((TextView) preview.getChildAt(1)).getText());
        preview.performClick();
        await(() -> count("SELECT IsMediaDownloading FROM Kasts WHERE KastServerID = 37") == 3);
        idle();
        assertEquals("Download failed: tap to try again", ((TextView) preview.getChildAt(1)).getText());

        // Once 20000 bytes are served, a second tap downloads them: the status becomes 2, the
        // preview reads Tap to open at 100, and the file is saved under LK/<channel row id>/ with
        // its name from the URL.
        backend.files.put("park.png", new byte[20000]);
        preview.performClick();
        await(() -> count("SELECT IsMediaDownloading FROM Kasts WHERE KastServerID = 37") == 2);
        idle();
        assertEquals("Tap to open", ((TextView) preview.getChildAt(1)).getText());
        assertEquals(100, ((ProgressBar) preview.getChildAt(2)).getProgress());
        assertEquals(20000, new java.io.File(screen.getFilesDir(), "LK/" + app().xmppHandler.database.getChannelRowId(3)
                + "/park.png").length());
    }
}
