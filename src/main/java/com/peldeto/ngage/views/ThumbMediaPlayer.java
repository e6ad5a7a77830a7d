/*
 * A vertical layout of preview image, state text, progress bar, video view and seek bar that
 * drives one DownloadItem through download and playback. setItems must run before any tap, because
 * the click handler reads the item it stores. A tap starts a background download that writes each
 * state to KastDatabase and announces it by local broadcast. The view's own labels change only
 * when setDownloadState or setProgressBar is called from outside. Playback goes through the static
 * InlinePlayer and AudioPlayer slots, which are emptied before each start so only one player runs,
 * and the result is reported to the listener.
 */
package com.peldeto.ngage.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.peldeto.ngage.core.KastDatabase;
import com.peldeto.ngage.download.Download;
import com.peldeto.ngage.models.DownloadItem;
import com.peldeto.ngage.models.MediaItem;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * A kast's media: its preview; a tap downloads it, and once downloaded plays a video or audio in
 * place or opens anything else. Downloads are told through local broadcasts
 * "DownloadManager.Action.Started/Progress/Success/Failed" with the item's id.
 */
public class ThumbMediaPlayer extends LinearLayout {

    public interface MediaActionListener {
        void onMediaAction(MediaItem mediaItem);
    }

    private final ImageView preview;
    private final TextView state;
    private final ProgressBar progress;
    private final VideoView video;
    private final SeekBar seekBar;
    private DownloadItem item;
    private MediaActionListener listener;

    public ThumbMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preview = new ImageView(context);
        state = new TextView(context);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        video = new VideoView(context);
        seekBar = new SeekBar(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(state);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The video area has a fixed height of 400 pixels.
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, 400));
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The video and seek bar stay hidden until open shows them.
        video.setVisibility(GONE);
        seekBar.setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A state of 2 is trusted only while the file still exists; otherwise the tap
                // downloads again. A tap during a download (state 1) does nothing.
                if (item.downloadState == 2 && new File(item.filePath).exists()) {
                    open();
                } else if (item.downloadState != 1) {
                    download();
                }
            }
        });
    }

    /** Shows the first item; autoPlay opens it at once when it is downloaded. */
    public void setItems(ArrayList<DownloadItem> items, MediaActionListener listener, boolean autoPlay) {
        // Only the first item is used, and an empty list throws.
        item = items.get(0);
        this.listener = listener;
        // A null or empty URL hides the whole view.
        setVisibility(item.url == null || item.url.isEmpty() ? GONE : VISIBLE);
        // A preview that cannot be decoded gives null, which clears the image.
        preview.setImageBitmap(BitmapFactory.decodeFile(item.previewPath));
        setDownloadState(item.downloadState);
        // Unlike a tap, autoPlay does not check that the file exists.
        if (autoPlay && item.downloadState == 2) {
            open();
        }
    }

    /** 1 downloading, 2 downloaded, 3 failed, else not downloaded. */
    public void setDownloadState(int downloadState) {
        // Writes through to the shared item, so later taps see the new state.
        item.downloadState = downloadState;
        state.setText(downloadState == 1 ? "Downloading" : downloadState == 2 ? "Tap to open"
                : downloadState == 3 ? "Download failed: tap to try again" : "Tap to download");
        // Any other value, such as 0, shows "Tap to download" with no progress bar.
        progress.setVisibility(downloadState == 1 ? VISIBLE : GONE);
    }

    public void setProgressBar(int value) {
        // Shows the bar even when the state is not 1.
        progress.setVisibility(VISIBLE);
        progress.setProgress(value);
    }

    private void download() {
        // Captured so the thread keeps the item it started with, even if setItems later replaces
        // the field.
        final DownloadItem download = item;
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getContext());
        final KastDatabase database = new KastDatabase(getContext());
        // Set at once, so the click handler ignores a second tap made before the thread runs.
        item.downloadState = 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each state goes to the database before its broadcast, so receivers that read the
                // row see it already updated.
                database.setMediaDownloadState(download.id, 1);
                broadcasts.sendBroadcast(event("Started", download));
                try {
                    Download.fetch(download.url, new File(download.filePath), new Download.Progress() {
                        @Override
                        public void onProgress(int done, int size) {
                            // Sent once per block with the cumulative byte count.
                            broadcasts.sendBroadcast(event("Progress", download).putExtra("itemDownloaded", done));
                        }
                    });
                    database.setMediaDownloadState(download.id, 2);
                    broadcasts.sendBroadcast(event("Success", download));
                } catch (IOException e) {
                    // Only IOException is caught, which includes the non-200 status thrown by
                    // fetch.
                    database.setMediaDownloadState(download.id, 3);
                    broadcasts.sendBroadcast(event("Failed", download));
                }
            }
        }).start();
    }

    /**
     * Every event carries the item id as a long, its size and its file path, under action names
     * such as "DownloadManager.Action.Progress".
     */
    private static Intent event(String action, DownloadItem download) {
        Intent intent = new Intent("DownloadManager.Action." + action);
        intent.putExtra("itemId", (long) download.id);
        intent.putExtra("itemSize", download.size);
        intent.putExtra("itemPath", download.filePath);
        return intent;
    }

    /** Plays a video or audio here, opens anything else in another app. */
    private void open() {
        // The MIME type is guessed from the file name's extension alone; it is null when unknown,
        // which sends the file to another app.
        String type = URLConnection.guessContentTypeFromName(item.filePath);
        if (type != null && type.startsWith("video/")) {
            // Stopping both slots ends any other playback, including one started by another
            // ThumbMediaPlayer.
            InlinePlayer.stop();
            AudioPlayer.stop();
            video.setVisibility(VISIBLE);
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // The slots are filled only once the video is prepared; until then follow has
                    // nothing to track.
                    InlinePlayer.mediaPlayer = player;
                    InlinePlayer.current = new InlinePlayer(item.id, seekBar, item.filePath);
                    follow(player);
                }
            });
            video.setVideoPath(item.filePath);
            video.start();
        } else if (type != null && type.startsWith("audio/")) {
            InlinePlayer.stop();
            AudioPlayer.stop();
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(item.filePath);
                // prepare runs synchronously here on the UI thread.
                player.prepare();
            } catch (IOException e) {
                // On failure the player is released and the slots stay empty, so no listener call
                // is made.
                player.release();
                state.setText("Cannot play this file");
                return;
            }
            player.start();
            AudioPlayer.mediaPlayer = player;
            AudioPlayer.current = new AudioPlayer(item, seekBar);
            follow(player);
        } else {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(Uri.fromFile(new File(item.filePath)), type);
            getContext().startActivity(view);
            // Reported as OPENED, then returns early so the PLAYED report below is skipped.
            listener.onMediaAction(new MediaItem(MediaItem.OPENED, item));
            return;
        }
        // Reached for a video before it is prepared, and for audio once it has started.
        listener.onMediaAction(new MediaItem(MediaItem.PLAYED, item));
    }

    /** The seek bar follows the player while it plays. */
    private void follow(final MediaPlayer player) {
        seekBar.setVisibility(VISIBLE);
        // The duration is in milliseconds, matching getCurrentPosition below.
        seekBar.setMax(player.getDuration());
        post(new Runnable() {
            @Override
            public void run() {
                // Polls every 500 ms and stops on its own once the player is in neither slot, for
                // example after stop released it or another item replaced it.
                if (player == InlinePlayer.mediaPlayer || player == AudioPlayer.mediaPlayer) {
                    seekBar.setProgress(player.getCurrentPosition());
                    postDelayed(this, 500);
                }
            }
        });
    }
}
