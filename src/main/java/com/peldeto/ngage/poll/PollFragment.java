/*
 * Shows one poll from the local database and lets the user vote on it or see its results. loadPoll
 * reads the poll's rows, one per option, into the shared cursor field. From whether the poll is
 * closed, whether the user has voted and its result type, it then shows either radio options
 * (addOptions) or percentage bars (showResults). A vote is sent as an XML message and the poll is
 * redrawn. A broadcast receiver redraws the bars when new results arrive for this poll, and four
 * local download receivers, registered only between onResume and onPause, keep the media preview's
 * download state current. onCreate must run before onCreateView, because loadPoll needs dbHelper
 * and kastHelper and showResults needs the optionViews slots filled in onCreateView.
 */
package com.peldeto.ngage.poll;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldeto.ngage.R;
import com.peldeto.ngage.activities.ChannelViewActivity;
import com.peldeto.ngage.activities.KastActivity;
import com.peldeto.ngage.activities.MapActivity;
import com.peldeto.ngage.classification.ClassificationService;
import com.peldeto.ngage.core.AppSettings;
import com.peldeto.ngage.core.KastContributionService;
import com.peldeto.ngage.core.KastDatabase;
import com.peldeto.ngage.core.LKApp;
import com.peldeto.ngage.core.SettingsSync;
import com.peldeto.ngage.listeners.ActionListener;
import com.peldeto.ngage.models.DownloadItem;
import com.peldeto.ngage.models.MediaItem;
import com.peldeto.ngage.tracking.UserTracker;
import com.peldeto.ngage.tracking.UserTrackingItem;
import com.peldeto.ngage.views.ActionPanel;
import com.peldeto.ngage.views.ApprovalStatusBanner;
import com.peldeto.ngage.views.AudioPlayer;
import com.peldeto.ngage.views.InlinePlayer;
import com.peldeto.ngage.views.LKTextProgressBar;
import com.peldeto.ngage.views.ThumbMediaPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * The fragment is also the media listener for its ThumbMediaPlayer: bindPreview and the download
 * success receiver pass it to setItems, so onMediaAction is called back for media events.
 */
public class PollFragment extends Fragment implements ThumbMediaPlayer.MediaActionListener {
    public Typeface         iconFont;
    /**
     * Opened in onCreate. It supplies the poll cursor and takes the closePoll and
     * setPollParticipated writes.
     */
    public KastDatabase     dbHelper;
    public String           originChannel    = "";
    public ActionListener   hostListener;
    public AppSettings      kastHelper;
    /**
     * The poll's server-side id, read from the cursor. PollResultReceiver compares incoming
     * broadcasts against it, while the download receivers compare against the local kastId.
     */
    public long             kastServerId;
    public long             userId;
    public boolean          resultPending    = false;
    /**
     * Five slots, one per possible result bar, filled in order in onCreateView. Slot n holds the
     * bar, percentage text and divider line for the nth cursor row.
     */
    public ArrayList<OptionViews> optionViews = new ArrayList<OptionViews>(5);
    /**
     * Owned by this fragment. It is closed before each requery in loadPoll and PollResultReceiver,
     * and again in onDestroy.
     */
    public Cursor           cursor;
    public boolean          pollFlag         = false;
    /**
     * Static, so it is shared by every PollFragment instance. It is true only while showResults is
     * running, and PollResultReceiver waits on it before it swaps the cursor.
     */
    public static boolean   updatingResults  = false;
    /**
     * Set in onCreateView before loadPoll runs. bindPreview, SubmitClickListener and the receivers
     * read this field rather than a parameter.
     */
    public View             rootView;

    protected boolean       pollInitialized  = false;
    protected Handler       handler          = new Handler();

    ThumbMediaPlayer        thumbPlayer;
    protected long          channelId;
    /**
     * Local row id of the poll, taken from the "kastID" argument. It keys getPollCursor, the
     * download broadcasts and the media player state.
     */
    protected long          kastId;
    protected long          channelServerId;
    protected String        url;
    /**
     * Passed to requestPollResults together with pollNodeIdAlt; both are filled from the
     * "PollNode" column.
     */
    protected String        pollNodeId;
    protected String        pollNodeIdAlt;
    protected int           urlPath;
    protected int           urlType;
    protected String        mediaPath;
    protected int           isPreviewMedia;
    protected int           mediaSize;
    protected long          mediaDuration;
    protected int           approvalStatus;
    protected ActionPanel   actionPanel;
    protected String        kastedBy         = "";
    protected int           authorType       = 0;
    protected int           isShareable      = 0;
    protected Bundle        savedState;
    protected long          classificationId;
    protected long          classificationStatusId;
    boolean canDelete = false;
    protected int           mediaDownloadState;
    protected String        channelName;

    /**
     * Resource ids of one result slot: the progress bar, its percentage label and the divider line
     * beneath it.
     */
    protected class OptionViews {
        public int barId;
        public int textId;
        public int lineId;

        public OptionViews(int barId, int textId, int lineId) {
            this.barId = barId;
            this.textId = textId;
            this.lineId = lineId;
        }
    }

    /**
     * Each scroll dismisses the action panel's popup if it is showing. The listener reads the
     * actionPanel field at scroll time, so it follows whichever panel the latest loadPoll created.
     */
    public void attachScrollListener() {

        ((ScrollView) rootView.findViewById(R.id.scrollView)).getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (actionPanel != null) {
                            // The dismissal is posted to run after the current scroll callback
                            // returns, not inside it.
                            new Handler().post(new Runnable() {
                                public void run() {
                                    if (actionPanel.popup != null) {
                                        if (actionPanel.popup.showing) {
                                            actionPanel.popup.dismiss();
                                        }
                                    }
                                }
                            });
                        }
                    }

                });
    }

    /**
     * Called on first display and again after each vote. It reloads the poll's rows and rebuilds
     * the view from scratch. The fields it sets here (channelId, mediaPath, urlType and the
     * others) are the ones bindPreview and the download receivers use, so those must only run
     * after at least one loadPoll.
     */
    public void loadPoll(long kastID, final View rootView, boolean animateBars) {
        // Closes the previous cursor before replacing it, so repeated reloads do not leave cursors
        // open.
        if (cursor != null) cursor.close();
        cursor = dbHelper.getPollCursor(kastID);
        // Columns are read at the cursor's current position without moving it, so every per-poll
        // value comes from the row getPollCursor is positioned on.
        kastServerId = cursor.getLong(cursor.getColumnIndexOrThrow("KastServerID"));
        channelServerId = cursor.getLong(cursor.getColumnIndexOrThrow("KastsChannelServerID"));
        originChannel = cursor.getString(cursor.getColumnIndexOrThrow("OrginKastChannel"));
        int isPollClosed = cursor.getInt(cursor.getColumnIndexOrThrow("IsPollClosed"));
        int isParticipated = cursor.getInt(cursor.getColumnIndexOrThrow("IsParticipated"));

        // Only a poll that is still marked open and not yet voted on is checked against its end
        // time. A closed or voted poll keeps its stored state.
        if (isPollClosed == 0 && isParticipated == 0) {
            try {
                String pollEnd = cursor.getString(cursor.getColumnIndexOrThrow("PollEndDateTime"));
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date pollEndDate = new Date();
                Date currentDate = new Date();
                // PollEndDateTime is stored as "yyyy-MM-dd HH:mm:ss" text in UTC, so the parser is
                // set to UTC before it is compared with the current instant.
                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                pollEndDate = inputFormat.parse(pollEnd);
                // An end time already in the past closes the poll in the database. The cursor is
                // then requeried so the columns read below come from the updated row, and the
                // local flag is set so the closed branches are taken. If the text cannot be
                // parsed, the exception is swallowed and the poll stays open as stored.
                if (pollEndDate.getTime() < currentDate.getTime()) {
                    dbHelper.closePoll(kastServerId);
                    cursor.close();
                    cursor = dbHelper.getPollCursor(kastID);
                    isPollClosed = 1;
                }
            } catch (ParseException pex) {
            }
        }

        // Looked up from the view passed in, not from the rootView field; onCreateView passes the
        // same view for both.
        TextView question = (TextView) rootView.findViewById(R.id.f_poll_Question);
        TextView createdon = (TextView) rootView.findViewById(R.id.f_poll_CreatedOn);
        TextView closedon = (TextView) rootView.findViewById(R.id.f_poll_ClosedOn);

        TextView msg = (TextView) rootView.findViewById(R.id.f_poll_msg);
        TextView popupmsg = (TextView) rootView.findViewById(R.id.f_poll_popupmsg);
        // The popup message starts hidden on every load. Only the branches below for unavailable
        // or pending results show it again.
        popupmsg.setVisibility(View.GONE);
        TextView callNow = (TextView) rootView.findViewById(R.id.f_mk_callnow);
        TextView megNow = (TextView) rootView.findViewById(R.id.f_mk_megnow);
        TextView viewLocation = (TextView) rootView.findViewById(R.id.f_mk_viewlocation);

        channelId = cursor.getLong(cursor.getColumnIndexOrThrow("ChannelID"));
        isPreviewMedia = cursor.getInt(cursor.getColumnIndexOrThrow("IsPreviewMedia"));
        mediaSize = cursor.getInt(cursor.getColumnIndexOrThrow("MediaSize"));
        mediaDuration = cursor.getLong(cursor.getColumnIndexOrThrow("MediaDuration"));
        approvalStatus = cursor.getInt(cursor.getColumnIndexOrThrow("ApprovalStatus"));
        kastedBy = cursor.getString(cursor.getColumnIndexOrThrow("KastedBy"));
        authorType = cursor.getInt(cursor.getColumnIndexOrThrow("AuthorType"));

        // Any non-zero approval status shows a status banner and hides the submit button, whatever
        // the poll's state.
        if(approvalStatus != 0)
        {
            new ApprovalStatusBanner(getActivity(),rootView,kastId);
            rootView.findViewById(R.id.f_poll_submit).setVisibility(View.GONE);
        }

        // The question must be set before bindPreview, which copies this TextView's text into the
        // preview item's title.
        question.setText(cursor.getString(cursor.getColumnIndexOrThrow("Question")));
        channelServerId = cursor.getLong(cursor.getColumnIndexOrThrow("KastsChannelServerID"));

        urlPath = cursor.getInt(cursor.getColumnIndexOrThrow("URLPath"));
        urlType = cursor.getInt(cursor.getColumnIndexOrThrow("URLType"));
        mediaPath = cursor.getString(cursor.getColumnIndexOrThrow("MediaPath"));

        url = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
        pollNodeId = cursor.getString(cursor.getColumnIndexOrThrow("PollNode"));
        pollNodeIdAlt = cursor.getString(cursor.getColumnIndexOrThrow("PollNode"));

        // These two columns use getColumnIndex rather than getColumnIndexOrThrow, so a missing
        // column does not throw at the lookup itself.
        classificationId = cursor.getLong(cursor.getColumnIndex("KastClassificationID"));
        classificationStatusId = cursor.getLong(cursor.getColumnIndex("KastClassificationStatusID"));
        isShareable = cursor.getInt(cursor.getColumnIndexOrThrow("IsKastShareable"));
        canDelete= cursor.getInt(cursor.getColumnIndexOrThrow("CanDelete")) == 1;
        /* "IsMediaDownloading" holds the local media download state:
                1 while downloading, 2 when downloaded, 3 when the download failed.
            */
        mediaDownloadState = cursor.getInt(cursor.getColumnIndexOrThrow("IsMediaDownloading"));
        // Runs after the media fields above are read, because it builds its download item from
        // them.
        bindPreview();
            setupActionButtons(rootView, cursor);

            createdon.setText(getString(R.string.poll_createdon) + "- "
                    + kastHelper.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("CreatedOn"))));
            // ResultType picks one of four visibility rules in the switches below; a value outside
            // 1 to 4 matches no case and leaves the results area as it is.
            final int resultType = cursor.getInt(cursor.getColumnIndexOrThrow("ResultType"));

            // Closed polls show the end time in red with the "closed on" label. Open ones show the
            // same column in black as the closing time.
            if (isPollClosed == 1) {
                closedon.setText(getString(R.string.poll_closedon) + "- "
                        + kastHelper.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("PollEndDateTime"))));
                closedon.setTextColor(Color.RED);

            } else {
                closedon.setText(getString(R.string.poll_closeon) + "- "
                        + kastHelper.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("PollEndDateTime"))));
                closedon.setTextColor(Color.BLACK);
            }
            msg.setVisibility(View.INVISIBLE);

            // Open and not voted: show the radio options plus a notice chosen by IsAnonymous, red
            // when the vote is not anonymous and blue when it is.
            if (isParticipated == 0 && isPollClosed == 0) {
                final int isAnonymous = cursor.getInt(cursor.getColumnIndexOrThrow("IsAnonymous"));
                msg.setVisibility(View.VISIBLE);
                if (isAnonymous == 0) {
                    msg.setText(getString(R.string.poll_traceback));
                    msg.setTextColor(Color.RED);
                } else {
                    msg.setText(getString(R.string.poll_anonymity));
                    msg.setTextColor(Color.BLUE);
                }
                addOptions(cursor, rootView);
            } else if (isParticipated == 0 && isPollClosed == 1) {
                // Closed and never voted: the options are hidden. Types 1 and 2 show results, type
                // 3 shows them only if someone voted, and type 4 shows only a message.
                rootView.findViewById(R.id.f_poll_optionGroup).setVisibility(View.GONE);
                msg.setTextColor(Color.BLACK);
                switch (resultType) {
                    case 1:
                        showResults(cursor, rootView, true, animateBars);
                        break;

                    case 2:
                        showResults(cursor, rootView, true, animateBars);
                        break;

                    // With type 3 and TotalCount 0, the bars are skipped entirely and the popup
                    // message takes the place of the notice line.
                    case 3:
                        long totalcount = cursor.getLong(cursor.getColumnIndexOrThrow("TotalCount"));
                        if (totalcount > 0)
                            showResults(cursor, rootView, true, animateBars);
                        else {
                            msg.setVisibility(View.GONE);
                            popupmsg.setVisibility(View.VISIBLE);
                            popupmsg.setText(getString(R.string.poll_resultonadmin));
                        }
                        break;
                    case 4:

                        msg.setVisibility(View.GONE);
                        popupmsg.setVisibility(View.VISIBLE);
                        popupmsg.setText(getString(R.string.poll_noresult));
                        break;
                }
            } else {
                // already participated
                rootView.findViewById(R.id.f_poll_optionGroup).setVisibility(View.GONE);
                msg.setTextColor(Color.BLACK);
                // Reached for any row with IsParticipated not 0, whether the poll is open or
                // closed.
                switch (resultType) {
                    case 1:
                        showResults(cursor, rootView, true, animateBars);
                        // Type 1 shows the stored results at once. While the poll is still open it
                        // also asks the server for fresh counts on a background thread, and the
                        // reply is expected to come back through PollResultReceiver.
                        if (isPollClosed == 0) {
                            resultPending = true;
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // getActivity() is called on the worker thread. If the
                                    // fragment has already been detached by then, it returns null.
                                    KastContributionService kastContributionService = KastContributionService.getInstance(getActivity());
                                    kastContributionService.requestPollResults(pollNodeId, pollNodeIdAlt, 0);

                                }
                            })).start();
                        }
                        break;

                    // Types 2 and 3 keep results hidden while the poll is open and show a
                    // thank-you text instead. Once the poll is closed they draw the bars like type
                    // 1.
                    case 2:
                        if (isPollClosed == 0) {
                            msg.setVisibility(View.GONE);
                            popupmsg.setVisibility(View.VISIBLE);
                            popupmsg.setText(getString(R.string.poll_thankyou) + ".\n\n"
                                    + getString(R.string.poll_resultonclose));

                            resultPending = true;
                        } else {
                            popupmsg.setVisibility(View.GONE);
                            showResults(cursor, rootView, true, animateBars);
                            resultPending = true;
                        }
                        break;

                    case 3:
                        if (isPollClosed == 0) {
                            msg.setVisibility(View.GONE);
                            popupmsg.setVisibility(View.VISIBLE);
                            popupmsg.setText(getString(R.string.poll_thankyou) + ".\n\n"
                                    + getString(R.string.poll_resultdecideadmin));

                            resultPending = true;
                        } else {
                            popupmsg.setVisibility(View.GONE);
                            showResults(cursor, rootView, true, animateBars);
                            resultPending = true;
                        }
                        break;
                    // Type 4 never shows results to a voter, open or closed; only the thank-you
                    // text appears.
                    case 4:
                        msg.setVisibility(View.GONE);
                        popupmsg.setVisibility(View.VISIBLE);
                        popupmsg.setText(getString(R.string.poll_thankyou) + ". \n\n"
                                + getString(R.string.poll_resultconfid));
                        break;
                }
            }

            // Voting is offered only while the poll is open and the user has not voted.
            if (isPollClosed == 1 || isParticipated == 1) {
                rootView.findViewById(R.id.f_poll_submit).setVisibility(View.GONE);
            }
            // A closed poll the user never voted on gets a visible watermark on top of its results
            // or message.
            if (isPollClosed == 1 && isParticipated == 0) {
                TextView watermark = (TextView) rootView.findViewById(R.id.watermark);
                watermark.setVisibility(View.VISIBLE);
                watermark.setText(getString(R.string.poll_notparticpated));
            }

            // An action panel is built only when the poll has an author type or a non-empty
            // KastedBy value. Each reload replaces the previous panel object.
            if (authorType != 0 || kastedBy.isEmpty() == false) {
                actionPanel = new ActionPanel(getActivity(), rootView, kastId,
                        authorType, kastedBy, "", kastServerId, userId, originChannel);
                if(actionPanel.hasActions())
                {
                    TextView bottom = (TextView) rootView.findViewById(R.id.f_pollbottomspace);
                    bottom.setVisibility(View.VISIBLE);
                    // When the panel has actions, five blank lines are added to the bottom spacer
                    // view to give the scroll content extra height at its end.
                    bottom.setText("\n\n\n\n\n");
                }
            }
    }

    /**
     * Builds one radio button and one divider per cursor row. The do-while reads the first row
     * before checking isAfterLast, so it expects at least one row.
     */
    public void addOptions(Cursor cursor, View rootView) {
        cursor.moveToFirst();
        do {
            RadioButton rb1 = new RadioButton(getActivity());
            // The local option id becomes the button's view id; RadioGroup reports the checked
            // button by this id, and submitVote looks the button up by it.
            rb1.setId(cursor.getInt(cursor.getColumnIndexOrThrow("PollOptID")));

            // The tag keeps both ids as "<local>#<server>". For example local id 12 and server id
            // 345 give "12#345", from which submitVote takes "345".
            String str = Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("PollOptID"))) + "#"
                    + Long.toString(cursor.getLong(cursor.getColumnIndexOrThrow("OptionServerID")));
            // API level 12 and below get fixed padding on the button itself. Later versions use
            // compound drawable padding instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                rb1.setPadding(90, 10, 2, 10);
                rb1.setIncludeFontPadding(true);
            } else {
                rb1.setCompoundDrawablePadding(50);
            }
            rb1.setTag(str);
            rb1.setButtonDrawable(R.drawable.radiobutton);
            rb1.setText(cursor.getString(cursor.getColumnIndexOrThrow("Option")));
            ((ViewGroup) rootView.findViewById(R.id.f_poll_optionGroup)).addView(rb1);
            // A one-pixel-high grey view is added to the radio group after each option as a
            // divider line.
            View hr = new View(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            hr.setLayoutParams(lp);
            hr.setBackgroundColor(Color.parseColor("#B3B3B3"));

            ((ViewGroup) rootView.findViewById(R.id.f_poll_optionGroup)).addView(hr);

            // The cursor is left after the last row when the loop ends; showResults and the other
            // readers call moveToFirst themselves.
            cursor.moveToNext();
        } while (!cursor.isAfterLast());
    }

    /**
     * Draws one bar per cursor row into the optionViews slots, in row order. The first row fills
     * slot 0, and so on, so at most five rows have a slot. It is synchronized, and the static
     * updatingResults flag is set for its whole run so PollResultReceiver can wait for it.
     */
    public synchronized void showResults(Cursor cursor, View rootView, boolean showPercent,
                                         boolean animateBars) {
        updatingResults = true;
        cursor.moveToFirst();
        long totalCount = cursor.getLong(cursor.getColumnIndexOrThrow("TotalCount"));
        // ShowCount 1 adds the total participant count to the message line. Other values leave
        // that line as loadPoll set it.
        int showCount = cursor.getInt(cursor.getColumnIndexOrThrow("ShowCount"));
        if (showPercent) {
            if (showCount == 1) {
                TextView tv = (TextView) rootView.findViewById(R.id.f_poll_msg);
                tv.setVisibility(View.VISIBLE);
                tv.setText(getString(R.string.poll_noparticipants) + "-"
                		+ Long.toString(totalCount));
            }

        }
        // When TotalCount is 0 this stays 0 for every row. The bars keep their earlier progress,
        // and each label reads "0%".
        int resultByPct = 0;
        int optionCount = 0;
        // The line above the first bar is shown once; each slot then shows its own line below its
        // bar.
        rootView.findViewById(R.id.optionline0).setVisibility(View.VISIBLE);
        do {
            LKTextProgressBar pb = (LKTextProgressBar) rootView
                    .findViewById(optionViews.get(optionCount).barId);
            TextView percentage = (TextView) rootView
                    .findViewById(optionViews.get(optionCount).textId);
            View line = rootView.findViewById(optionViews.get(optionCount).lineId);

            pb.setVisibility(View.VISIBLE);
            pb.setMax(100);
            line.setVisibility(View.VISIBLE);
            pb.setText(cursor.getString(cursor.getColumnIndexOrThrow("Option")));

            if (showPercent) {
                if (totalCount > 0) {

                    long count = cursor.getLong(cursor.getColumnIndexOrThrow("Count"));
                    // The share is rounded to the nearest whole percent. For example, 2 votes out
                    // of 3 gives 2 * 100 / 3.0 = 66.67, plus 0.5 is 67.17, truncated to 67.
                    resultByPct = (int) (count * 100 / (double) totalCount + 0.5);

                    // With animation on, the timer started by animateProgress steps the bar up
                    // from 1 on later ticks, and the direct setProgress call then sets the final
                    // value.
                    if (animateBars) {
                        animateProgress(pb, resultByPct);
                        pb.setProgress(resultByPct);
                    } else {
                        pb.setProgress(resultByPct);
                    }
                }
                percentage.setText((Integer.toString(resultByPct)) + "%");
                percentage.setVisibility(View.VISIBLE);
            }
            // Moves to the next slot and the next row together; the loop ends after the last row.
            optionCount++;
            cursor.moveToNext();
        } while (!cursor.isAfterLast());
        // Cleared only on normal completion. An exception in the loop would leave the static flag
        // set.
        updatingResults = false;
    }

    /**
     * Inner class, so it reads the fragment's rootView and other fields when it is clicked.
     */
    public class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.f_poll_optionGroup);
            // -1 is RadioGroup's value for "nothing checked". The user gets a long toast, and
            // nothing is sent.
            if (rg.getCheckedRadioButtonId() == -1) {
                kastHelper.showToast(getString(R.string.toast_pollselect), Toast.LENGTH_LONG);
            } else {
                submitVote();
            }
        }

        /**
         * Does nothing at all when kastHelper reports no connection, without any message to the
         * user.
         */
        public void submitVote() {
            if (kastHelper.isConnected())
            {

                int selectedId = -1;
                String tag;
                String optionId;
                RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.f_poll_optionGroup);
                selectedId = rg.getCheckedRadioButtonId();
                // The checked id is a PollOptID set in addOptions, so findViewById returns the
                // radio button that carries the "<local>#<server>" tag.
                tag = rg.findViewById(selectedId).getTag().toString();
                // tag format: "<PollOptID>#<OptionServerID>"
                optionId = tag.split("#")[1];
                // The server option id and the channel's server id are inserted into the message
                // text as they are, and the message is sent with type 13 and the
                // "POLL_PARTICIPATE" label.
                String query = "<lkkast><mtype>13</mtype><deviceid>" + kastHelper.deviceId
                        + "</deviceid><optionid>" + optionId + "</optionid><channelid>"
                        + channelServerId + "</channelid></lkkast>";

                // The local participated flag is written before the message is sent and before the
                // reload, so the loadPoll below sees the poll as voted and takes the participated
                // branch.
                dbHelper.setPollParticipated(kastServerId);
                kastHelper.sendMessage(query, 13, "POLL_PARTICIPATE", true, "");
                // Puts the submit button back in its enabled, rounded style and hides the progress
                // view. loadPoll then hides the button anyway, because the poll is now
                // participated.
                rootView.findViewById(R.id.f_poll_submit).setEnabled(true);
                rootView.findViewById(R.id.f_poll_submit).setBackgroundResource(R.drawable.buttonrounded_cornor);
                rootView.findViewById(R.id.f_poll_progress).setVisibility(View.GONE);
                // Reloads with animateBars true, so any results shown for the new vote are drawn
                // with the animation.
                loadPoll(kastId, rootView, true);
                // Tells the host activity, through its ActionListener, that this poll is now
                // participated.
                hostListener.onAction("POLLFRAGMENT.SET_ISPARTICPATED", null);
            }
        }

    }

    /**
     * Shows each action icon only when its column has data, and shows the shared background
     * whenever at least one icon is shown. LocationLat, CallBackNumber and LinkedChannelId are
     * read as strings and checked with isEmpty, so they are expected to be non-null.
     */
    void setupActionButtons(View rootView, Cursor cursor) {
        TextView actionBackground = (TextView) rootView.findViewById(R.id.f_mk_actionbackground);
        TextView callNow = (TextView) rootView.findViewById(R.id.f_mk_callnow);
        TextView megNow = (TextView) rootView.findViewById(R.id.f_mk_megnow);
        TextView linkedChannelIcon = (TextView) rootView
                .findViewById(R.id.f_mk_linked_channel);
        TextView viewLocation = (TextView) rootView.findViewById(R.id.f_mk_viewlocation);

        final String lat = cursor.getString(cursor.getColumnIndexOrThrow("LocationLat"));
        final String lon = cursor.getString(cursor.getColumnIndexOrThrow("LocationLong"));
        final String callBackNumber = cursor.getString(cursor.getColumnIndexOrThrow("CallBackNumber"));
        final String chatMobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("chatmobilenumber"));
        final String linkedChannelId =
                cursor.getString(cursor.getColumnIndexOrThrow("LinkedChannelId"));
        // Read with getColumnIndex rather than the throwing variant; a value of 0 means no chat
        // button.
        int chatType = cursor.getInt(cursor.getColumnIndex("KastChatType"));
        /***** set linked channel details and click event *******/
        if (!linkedChannelId.isEmpty() && !linkedChannelId.equals("0")) {
            actionBackground.setVisibility(View.VISIBLE);
            linkedChannelIcon.setVisibility(View.VISIBLE);
            linkedChannelIcon.setTypeface(iconFont);
            KastDatabase dbHelper = new KastDatabase(LKApp.instance);
            // The linked channel's local row id is looked up once, here. Its subscription state is
            // checked later, at click time, so it reflects any change made in between.
            final long linkedChannelRowId = dbHelper.getChannelRowId(Long.parseLong(linkedChannelId));
            linkedChannelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((KastActivity) getActivity()).prepareNavigation();
                    Intent openLinkedChannel = new Intent(getContext(), ChannelViewActivity.class);
                    openLinkedChannel.putExtra("channelID", linkedChannelRowId);

                    // The "isSubscribed" extra is added only when the user is not subscribed, so
                    // the opened activity sees it only in that case.
                    boolean isSubscribed = new KastDatabase(getContext()).isChannelSubscribed(Long.parseLong(linkedChannelId)) == 1;
                    if (!isSubscribed) {
                        openLinkedChannel.putExtra("isSubscribed", false);
                    }
                    // The host is cast to KastActivity before navigation; any other host activity
                    // causes a ClassCastException on click.
                    startActivity(openLinkedChannel);

                }
            });

        }

        // The call icon uses ACTION_DIAL, which opens the dialer with the number filled in and
        // lets the user place the call. Each tap is recorded with trackUserAction(3, ...).
        if (callBackNumber.isEmpty() == false) {
            actionBackground.setVisibility(View.VISIBLE);
            callNow.setVisibility(View.VISIBLE);
            callNow.setTypeface(iconFont);
            megNow.setTypeface(iconFont);

            callNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + callBackNumber));
                    startActivity(intent);
                    kastHelper.trackUserAction(3, kastServerId, userId);
                }
            });
        }

        // Any non-zero chat type shows the message icon. A tap opens chat only when the host
        // listener is a KastActivity.
        if (chatType != 0) {
            megNow.setTypeface(iconFont);
            megNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hostListener instanceof KastActivity)
                        ((KastActivity) hostListener).openChat();
                }
            });
            if (chatType == 4 && !chatMobileNumber.isEmpty()
                    && !chatMobileNumber.equals(LKApp.instance.settings.mobileNumber)) {
                actionBackground.setVisibility(View.VISIBLE);
                megNow.setVisibility(View.VISIBLE);
            } else {
                actionBackground.setVisibility(View.VISIBLE);
                megNow.setVisibility(View.VISIBLE);
            }
        }

        // Only the latitude decides whether the map icon is shown. The longitude is passed on
        // unchecked, as a string, next to it.
        if (lat.isEmpty() == false) {
            actionBackground.setVisibility(View.VISIBLE);
            viewLocation.setVisibility(View.VISIBLE);
            viewLocation.setTypeface(iconFont);
            viewLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), MapActivity.class);
                    intent.putExtra("activityFrom", "Message");
                    intent.putExtra("locationLat", lat);
                    intent.putExtra("locationLong", lon);
                    startActivity(intent);
                    kastHelper.trackUserAction(5, kastServerId, userId);
                }
            });
        }
    }

    /**
     * Sends one tracking event per media action, with action type 2, the poll's URL and its
     * channel. Status 1 uses the plain track call; any other status uses trackWithOption with
     * true.
     */
    @Override
    public void onMediaAction(MediaItem mediaItem) {
        UserTrackingItem userTrackerItem = new UserTrackingItem();
        userTrackerItem.kastId = kastId;
        userTrackerItem.actionType = 2;
        userTrackerItem.url = url;
        userTrackerItem.channelKey = String.valueOf(channelId);
        userTrackerItem.contentId = kastId;
        userTrackerItem.channelId = channelId;
        userTrackerItem.prepare();
        if (mediaItem.status == 1) {
            UserTracker.track(userTrackerItem, SettingsSync.trackingConfig);
        } else {
            UserTracker.trackWithOption(userTrackerItem,true, SettingsSync.trackingConfig);
        }
    }

    /**
     * Steps the bar from 1 up to pbmax over pbmax * 50 ms. For example, 40% runs a 2000 ms timer.
     * A value of 0 or below does nothing.
     */
    public void animateProgress(final LKTextProgressBar pb, final int pbmax) {
        if (pbmax > 0) {
            // The tick interval is 1 ms, but ticks are delivered on the main looper, so how many
            // arrive in the window depends on the device.
            new CountDownTimer(pbmax * 50, 1) {
                int i = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    i++;
                    // Each tick posts its update through the fragment's handler. The value is
                    // clamped so the bar never goes past pbmax, however many ticks arrive.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pb.setProgress(i <= pbmax ? i : pbmax);

                        }
                    });
                }

                @Override
                public void onFinish() {

                }
            }.start();

        }
    }

    /**
     * Listens for the global "LKPOLLRESULT" broadcast, which is registered on the activity in
     * onCreate. It redraws the bars when the broadcast names this poll's server id.
     */
    protected class PollResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of 0 applies when the extra is missing, and such a broadcast matches
            // only if this poll's server id is also 0.
            long kastServerId = intent.getLongExtra("serverKastID", 0);
            if (kastServerId == PollFragment.this.kastServerId) {
                // wait until a running result update has finished
                while (updatingResults) {

                }
                // The old cursor is closed before the requery, so showResults reads the newest
                // counts.
                cursor.close();
                cursor = dbHelper.getPollCursor(PollFragment.this.kastId);
                // Redrawn without animation. The popup message is then hidden, because results are
                // now on screen.
                showResults(cursor, rootView, true, false);
                rootView.findViewById(R.id.f_poll_popupmsg).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created with the fragment so the same instance is passed to both registerReceiver in
     * onCreate and unregisterReceiver in onDestroy.
     */
    private PollResultReceiver pollResultReceiver = new PollResultReceiver();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so kastServerId already holds the loaded poll's value.
        // onDestroy resets the app-wide value to 0.
        LKApp.activeKastServerId = kastServerId;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActionListener; any other activity causes a
        // ClassCastException here.
        hostListener = (ActionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconFont = Typeface.createFromAsset(getActivity().getAssets(),
                "fontawesome-webfont.ttf");
        // dbHelper and kastHelper must exist before onCreateView, because loadPoll uses both at
        // once.
        dbHelper = new KastDatabase(getActivity());
        kastHelper = ((LKApp) getActivity().getApplicationContext()).settings;

        IntentFilter pollResultFilter = new IntentFilter(
                "LKPOLLRESULT");
        // Registered on the activity for the whole fragment lifetime, unlike the download
        // receivers. onDestroy removes it, so the two calls must stay paired.
        getActivity().registerReceiver(pollResultReceiver, pollResultFilter);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A non-zero classification id hides the activity's own share and delete buttons and moves
        // the do/undo buttons to the right edge. The fragment menu is inflated in their place,
        // with share and delete disabled according to the loaded flags.
        if (classificationId != 0) {
            /****Hide delete and share buttons *****/
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.GONE);
            getActivity().findViewById(R.id.a_kast_delete_button).setVisibility(View.GONE);
            // One LayoutParams object, taken from the do button, is set on both the do and undo
            // buttons, so both get the same rules.
            RelativeLayout.LayoutParams frmParam = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo).getLayoutParams();
            frmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(frmParam);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(frmParam);
            inflater.inflate(R.menu.kast_fragment_menu, menu);
            if (isShareable == 0) {
                MenuItem menuShare = menu.findItem(R.id.menu_item_share);
                menuShare.setEnabled(false);
            }

            if (canDelete == false) {
                MenuItem menuDelete = menu.findItem(R.id.menu_item_delete);
                menuDelete.setEnabled(false);
            }
        }else
        {
            getActivity().findViewById(R.id.a_kast_share_button).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.a_kast_delete_button).setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams frmParam = (RelativeLayout.LayoutParams) getActivity().findViewById(R.id.a_kast_bm_buttondo).getLayoutParams();
            // A rule value of 0 removes the right-edge alignment that the other branch may have
            // added.
            frmParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            getActivity().findViewById(R.id.a_kast_bm_buttondo).setLayoutParams(frmParam);
            getActivity().findViewById(R.id.a_kast_bm_buttonundo).setLayoutParams(frmParam);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment needs its arguments with "kastID" and "channelName"; without an arguments
        // bundle getArguments() returns null and this line throws.
        kastId = getArguments().getLong("kastID");
        channelName = getArguments().getString("channelName");
        savedState = savedInstanceState;
        View fragmentView = inflater.inflate(R.layout.new_fragment_poll, container, false);
        rootView = fragmentView;

        // The slots must exist before loadPoll, because showResults indexes optionViews by row
        // number.
        optionViews.add(0, new OptionViews(R.id.f_poll_optionbar1, R.id.f_poll_pbper1, R.id.optionline1));
        optionViews.add(1, new OptionViews(R.id.f_poll_optionbar2, R.id.f_poll_pbper2, R.id.optionline2));
        optionViews.add(2, new OptionViews(R.id.f_poll_optionbar3, R.id.f_poll_pbper3, R.id.optionline3));
        optionViews.add(3, new OptionViews(R.id.f_poll_optionbar4, R.id.f_poll_pbper4, R.id.optionline4));
        optionViews.add(4, new OptionViews(R.id.f_poll_optionbar5, R.id.f_poll_pbper5, R.id.optionline5));

        // The first load is drawn without bar animation.
        loadPoll(kastId, fragmentView, false);
        fragmentView.findViewById(R.id.f_poll_submit)
                .setOnClickListener(new SubmitClickListener());

        // Attached after loadPoll, which has already created any action panel for the scroll
        // listener to close.
        attachScrollListener();
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. The cursor is closed here, and the app-wide active
        // id set in onActivityCreated is cleared.
        getActivity().unregisterReceiver(pollResultReceiver);
        if (cursor != null) cursor.close();
        LKApp.activeKastServerId = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.menu_item_share:
                // Share and delete are handled only when the host is a KastActivity; under any
                // other host they do nothing.
                if(getActivity() instanceof KastActivity) {
                    ((KastActivity) getActivity()).shareKast();
                }
                break;
            case R.id.menu_item_delete:
                if(getActivity() instanceof KastActivity) {
                    ((KastActivity) getActivity()).deleteKast();
                }
                break;
            case R.id.menu_item_update_status:
                // The status update runs only when connected, and nothing is shown to the user
                // otherwise.
                if(LKApp.instance.settings.isConnected()) {
                    ClassificationService classificationService = new ClassificationService(getActivity(), classificationId,kastServerId);
                    classificationService.updateStatus(classificationStatusId);
                }

                break;
        }
        // The result of super is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Download events are received only while the fragment is resumed. Events sent while it is
        // paused are not delivered to it.
        registerDownloadReceivers();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterDownloadReceivers();
    }

    /**
     * Saves the shared player's seek position, playing flag and file path, but only when the
     * player currently belongs to this poll.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both player classes keep a static player and current item. Each is checked for null and
        // matched against kastId before anything is saved.
        if (InlinePlayer.mediaPlayer != null) {
            if (kastId == InlinePlayer.current.kastId) {
                Bundle mpSavedInstanceState = new Bundle();
                int seekto = InlinePlayer.current.seekBar.getProgress();
                mpSavedInstanceState.putInt("seekto", seekto);

                if (InlinePlayer.mediaPlayer.isPlaying())
                    mpSavedInstanceState.putInt("isplaying", 1);
                else
                    mpSavedInstanceState.putInt("isplaying", 0);

                mpSavedInstanceState.putString("filepathname", InlinePlayer.current.filePath);
                outState.putBundle("mpBundle", mpSavedInstanceState);
            }
        }
        // If both players match this poll, the audio block runs second and its bundle replaces the
        // inline one under the same "mpBundle" key.
        if (AudioPlayer.mediaPlayer != null) {
            if (kastId == AudioPlayer.current.item.id) {
                Bundle mpSavedInstanceState = new Bundle();
                int seekto = AudioPlayer.current.seekBar.getProgress();
                mpSavedInstanceState.putInt("seekto", seekto);

                if (AudioPlayer.mediaPlayer.isPlaying())
                    mpSavedInstanceState.putInt("isplaying", 1);
                else
                    mpSavedInstanceState.putInt("isplaying", 0);

                mpSavedInstanceState.putString("filepathname", AudioPlayer.current.item.filePath);
                outState.putBundle("mpBundle", mpSavedInstanceState);
            }
        }
        super.onSaveInstanceState(outState);
    }

    //*************************************************/
    //********Media(Image/Video) Preview section*******/
    //*************************************************/
    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        // Matches on the local kastId. It marks the preview as downloading, state 1, and resets
        // its progress to 0.
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadingKastId = intent.getLongExtra("itemId", 0);
            if (downloadingKastId == kastId) {
                mediaDownloadState = 1;
                thumbPlayer.setDownloadState(mediaDownloadState);
                thumbPlayer.setProgressBar(0);
            }
        }
    };

    /**
     * Rebuilds the preview item once the download succeeds, using the file path sent in the
     * broadcast.
     */
    BroadcastReceiver downloadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadingKastId = intent.getLongExtra("itemId", 0);
            if (downloadingKastId == kastId) {
                // State 2 is stored both in the field and in the new item, so a later bindPreview
                // call also sees the finished download.
                mediaDownloadState = 2;
                //Poll Info
                DownloadItem item = new DownloadItem();
                item.id = (int) kastId;
                item.urlType = urlType;
                item.url = url;
                item.urlPath = urlPath;
                item.size = mediaSize;
                item.downloadState = mediaDownloadState;
                // Unlike bindPreview, which builds the path from filesDir and mediaPath, this uses
                // the "itemPath" extra from the download.
                item.filePath = intent.getStringExtra("itemPath");
                item.previewPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png";
                item.duration = mediaDuration;
                item.title = ((TextView) rootView.findViewById(R.id.f_poll_Question)).getText().toString();
                item.channelName = channelName;
                item.userId = userId;
                item.serverId = kastServerId;
                item.type = DownloadItem.Type.KAST_MEDIA;
                item.shareable = (isShareable == 1);

                ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();
                downloadList.add(item);
                thumbPlayer.setItems(downloadList, PollFragment.this, false);

            }
        }
    };

    BroadcastReceiver downloadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadingKastId = intent.getLongExtra("itemId", 0);
            if (downloadingKastId == kastId) {
                // State 3 is passed to the thumb player; the item itself is not rebuilt.
                mediaDownloadState = 3;
                thumbPlayer.setDownloadState(mediaDownloadState);
            }
        }
    };

    BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadingKastId = intent.getLongExtra("itemId", 0);
            if (downloadingKastId == kastId) {
                int downloaded = intent.getIntExtra("itemDownloaded", 0);
                // The size defaults to 1 when the extra is missing, which avoids dividing by zero
                // for that case.
                int fileSize = intent.getIntExtra("itemSize", 1);
                // The multiplication is done in long to avoid int overflow. For example,
                // 30,000,000 bytes * 100 exceeds the int range. With 512 of 2048 bytes downloaded:
                // 51200 / 2048 = 25.
                int progressValue = (int) ((downloaded * 100L) / fileSize);
                thumbPlayer.setProgressBar(progressValue);
            }
        }
    };

    /**
     * Registers the four local download receivers, one per action string;
     * unregisterDownloadReceivers removes the same four.
     */
    void registerDownloadReceivers() {

        LocalBroadcastManager lbMgr = LocalBroadcastManager.getInstance(getContext());

        IntentFilter downloadActionStarted = new IntentFilter("DownloadManager.Action.Started");
        lbMgr.registerReceiver(downloadStartedReceiver, downloadActionStarted);

        IntentFilter downloadActionSuccess = new IntentFilter("DownloadManager.Action.Success");
        lbMgr.registerReceiver(downloadSuccessReceiver, downloadActionSuccess);

        IntentFilter downloadActionFailed = new IntentFilter("DownloadManager.Action.Failed");
        lbMgr.registerReceiver(downloadFailedReceiver, downloadActionFailed);

        IntentFilter downloadActionProgress = new IntentFilter("DownloadManager.Action.Progress");
        lbMgr.registerReceiver(downloadProgressReceiver, downloadActionProgress);

    }

    void unregisterDownloadReceivers() {
        LocalBroadcastManager lbMgr = LocalBroadcastManager.getInstance(getContext());
        lbMgr.unregisterReceiver(downloadStartedReceiver);
        lbMgr.unregisterReceiver(downloadSuccessReceiver);
        lbMgr.unregisterReceiver(downloadFailedReceiver);
        lbMgr.unregisterReceiver(downloadProgressReceiver);
    }

    /**
     * Binds the media preview from the fields loadPoll just read. It runs inside loadPoll after
     * the question text is set, because that text becomes the item's title.
     */
    protected void bindPreview() {

        thumbPlayer = (ThumbMediaPlayer) rootView.findViewById(R.id.ThumbMedia);

        DownloadItem item = new DownloadItem();
        item.id = (int) kastId;
        item.urlType = urlType;
        item.url = url;
        item.urlPath = urlPath;
        item.size = mediaSize;
        item.downloadState = mediaDownloadState;
        // The media file is expected under filesDir/LK/<channelId>/<mediaPath>, and the preview
        // image as <kastId>pv.png in the same folder.
        item.filePath = getContext().getFilesDir() + "/LK/" + channelId + "/" + mediaPath;
        item.previewPath = getContext().getFilesDir() + "/LK/" + channelId + "/" + kastId + "pv.png";
        item.duration = mediaDuration;
        item.title = ((TextView) rootView.findViewById(R.id.f_poll_Question)).getText().toString();
        item.channelName = channelName;
        item.userId = userId;
        item.serverId = kastServerId;
        item.type = DownloadItem.Type.KAST_MEDIA;
        item.shareable = (isShareable == 1);

        ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();
        downloadList.add(item);
        // Passes this fragment as the media listener, so onMediaAction receives the thumb player's
        // media events.
        thumbPlayer.setItems(downloadList, this, false);

    }

}
