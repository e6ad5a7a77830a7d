/*
 * On its own thread it looks up the channel's local row id, fetches the zip into the cache and
 * extracts every entry under files/LK/<row id>. It then deletes the zip and records UNPACKED or
 * FAILED against the channel and request ids. The status is written whether or not anything was
 * extracted.
 */
package com.peldeto.ngage.download;

import android.content.Context;

import com.peldeto.ngage.core.KastDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a channel's zip (BULK_CABINET_DIR_SYNC) off the main thread and unpacks it into the
 * channel's folder, recording the request's outcome: 3 unpacked, 4 failed.
 */
public class ZipDownloader {
    public static final int UNPACKED = 3;
    public static final int FAILED = 4;

    public ZipDownloader(final Context context, final long serverChannelId, final long requestId, final String zipUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                KastDatabase database = new KastDatabase(context);
                File folder = new File(context.getFilesDir(), "LK/" + database.getChannelRowId(serverChannelId));
                // Named by request id, so two requests in flight use different cache files.
                File zip = new File(context.getCacheDir(), "zip" + requestId + ".zip");
                int status = UNPACKED;
                try {
                    Download.fetch(zipUrl, zip, null);
                    ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
                    try {
                        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                            // Entry names are resolved against the channel folder, so nested paths
                            // recreate their subfolders, and existing files are overwritten.
                            File file = new File(folder, entry.getName());
                            if (entry.isDirectory()) {
                                file.mkdirs();
                                continue;
                            }
                            file.getParentFile().mkdirs();
                            OutputStream out = new FileOutputStream(file);
                            // Reads only to the end of the current entry, after which getNextEntry
                            // moves on; the size is 0 because no progress is reported.
                            Download.copy(in, out, null, 0);
                            out.close();
                        }
                    } finally {
                        in.close();
                        // The zip is deleted after unpacking whether or not unpacking succeeded;
                        // if the fetch itself fails, this block is never reached.
                        zip.delete();
                    }
                } catch (Exception e) {
                    status = FAILED;
                }
                database.setZipDownloadStatus(serverChannelId, requestId, status);
            }
        }).start();
    }
}
