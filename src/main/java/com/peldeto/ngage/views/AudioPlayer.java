/*
 * Static slots for the one audio player shared across the app; ThumbMediaPlayer stops both this
 * and InlinePlayer before starting new playback.
 */
package com.peldeto.ngage.views;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.peldeto.ngage.models.DownloadItem;

/**
 * The audio playing, if any.
 */
public class AudioPlayer {
    public static MediaPlayer mediaPlayer;
    public static AudioPlayer current;

    public DownloadItem item;
    public SeekBar seekBar;

    public AudioPlayer(DownloadItem item, SeekBar seekBar) {
        this.item = item;
        this.seekBar = seekBar;
    }

    public static void stop() {
        // With no player, nothing changes, current included; otherwise both slots are cleared
        // after the release.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            current = null;
        }
    }
}
