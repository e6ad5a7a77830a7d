/*
 * Event record passed to a MediaActionListener, pairing one of the two status constants with the
 * item acted on.
 */
package com.peldeto.ngage.models;

/**
 * What was done with a downloaded media file: status 1 played in the app, 2 opened in another app.
 */
public class MediaItem {
    public static final int PLAYED = 1;
    public static final int OPENED = 2;

    public int status;
    public DownloadItem item;

    public MediaItem(int status, DownloadItem item) {
        this.status = status;
        this.item = item;
    }
}
