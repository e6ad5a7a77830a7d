/*
 * Static slots for the one inline video player shared across the app, mirroring AudioPlayer; stop
 * releases the player and clears both slots.
 */
package com.peldeto.ngage.views;

import android.media.MediaPlayer;
import android.widget.SeekBar;

/**
 * The video playing inline, if any.
 */
public class InlinePlayer {
    public static MediaPlayer mediaPlayer;
    public static InlinePlayer current;

    /**
     * ThumbMediaPlayer fills this with the DownloadItem id.
     */
    public long kastId;
    public SeekBar seekBar;
    public String filePath;

    public InlinePlayer(long kastId, SeekBar seekBar, String filePath) {
        this.kastId = kastId;
        this.seekBar = seekBar;
        this.filePath = filePath;
    }

    public static void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            current = null;
        }
    }
}
