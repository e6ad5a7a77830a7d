/*
 * Plain mutable record; ThumbMediaPlayer reads url, filePath and previewPath from it and rewrites
 * downloadState as a download moves between states.
 */
package com.peldeto.ngage.models;

/**
 * A media file to download and show: where it comes from, where it goes, and its state
 * (1 downloading, 2 downloaded, 3 failed).
 */
public class DownloadItem {
    public enum Type {
        KAST_MEDIA
    }

    public int id;
    public int urlType;
    public String url;
    public int urlPath;
    /**
     * Sent as the itemSize extra on every download broadcast.
     */
    public int size;
    public int downloadState;
    public String filePath;
    public String previewPath;
    public long duration;
    public String title;
    public String channelName;
    public long userId;
    public long serverId;
    public Type type;
    public boolean shareable;
}
