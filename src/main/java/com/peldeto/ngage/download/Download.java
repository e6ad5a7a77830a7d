/*
 * Streams an HTTP response body to disk in 8 KB blocks and reports the running byte count to an
 * optional callback; copy is also reused to unpack zip entries.
 */
package com.peldeto.ngage.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL into a file.
 */
public class Download {

    public interface Progress {
        void onProgress(int done, int size);
    }

    /** Fetches url into file, telling progress (when not null) of each block. */
    public static void fetch(String url, File file, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, such as 204 or 404, throws before the file is created or
            // touched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as the
            // progress size.
            int size = connection.getContentLength();
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            // Truncates any existing file at this path.
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out, progress, size);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // Runs even when the status check throws.
            connection.disconnect();
        }
    }

    /** Copies in to out, telling progress (when not null) of each block. */
    static void copy(InputStream in, OutputStream out, Progress progress, int size) throws IOException {
        // Closes neither stream, because callers own them; ZipDownloader relies on this to keep
        // reading later entries from the same zip stream.
        byte[] buffer = new byte[8192];
        int done = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            done += n;
            if (progress != null) {
                // done is cumulative: a 20000-byte body read in full 8192-byte blocks reports
                // 8192, then 16384, then 20000.
                progress.onProgress(done, size);
            }
        }
    }
}
