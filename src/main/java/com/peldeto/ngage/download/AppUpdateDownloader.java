/*
 * Each instance starts its own background thread that fetches one update file through
 * Download.fetch, then always stores the version and a status in KastDatabase.
 */
package com.peldeto.ngage.download;

import android.content.Context;

import com.peldeto.ngage.core.KastDatabase;

import java.io.File;

/**
 * Downloads an app update (JS_SCRIPT_UPDATE) into the app's files, off the main thread, and
 * records the outcome with its version: 1 downloaded, 2 failed.
 */
public class AppUpdateDownloader {
    public static final int DOWNLOADED = 1;
    public static final int FAILED = 2;

    public AppUpdateDownloader(final Context context, final String url, final String version) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(context.getFilesDir(), "update/" + version + "/" + url.substring(url.lastIndexOf('/') + 1));
                int status = DOWNLOADED;
                try {
                    Download.fetch(url, file, null);
                } catch (Exception e) {
                    // Any exception, not only an I/O one, marks the download failed, and the row
                    // below is still written.
                    status = FAILED;
                }
                new KastDatabase(context).saveAppVersion(url, version, status);
            }
        }).start();
    }
}
