/*
 * Streams an HTTP response body into a sibling file with a ".part" suffix and renames it onto the
 * target only after the whole body has arrived. Before reading, it rejects any status outside 2xx
 * and any listed base MIME type, then passes the Content-Length to the listener. During the copy
 * it reports roughly every getProgressInterval() bytes, and the listener can abandon the transfer
 * by returning true.
 */
package com.talveno.urlwabil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url into a file through a ".part" file, reporting progress to a listener that can
 * stop it.
 */
public class UrlDownloader {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long fetchedBytes);
    }

    /**
     * Returns without creating the file when the listener stops the download; the part file is
     * deleted then and on any failure.
     */
    public static void download(String fromUri, File to, String accept,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            // A 3xx status fails here as well. The message carries the numeric code.
            int code = connection.getResponseCode();
            if(code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if(contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the first semicolon are dropped and the rest is lowercased, so
                // "Text/HTML; charset=utf-8" is checked as "text/html". The collection must
                // therefore hold lowercase base types.
                String baseType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if(unacceptableMimeTypes.contains(baseType))
                    throw new IOException("Unacceptable content type: " + baseType);
            }
            // getContentLength() is -1 when the length is unknown or does not fit an int, and that
            // -1 is passed on unchanged.
            listener.setTotalBytes(connection.getContentLength());

            File part = new File(to.getPath() + ".part");
            boolean done = false;
            try {
                try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long fetched = 0;
                    // The first report is due at one interval, and each later one at one interval
                    // past the count at the previous report. With an interval of 20000 and full
                    // 8192-byte reads, reports come at 24576 and then at 49152.
                    long nextReport = listener.getProgressInterval();
                    int count;
                    while((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        fetched += count;
                        if(fetched >= nextReport) {
                            if(listener.onProgress(fetched))
                                return;
                            nextReport = fetched + listener.getProgressInterval();
                        }
                    }
                }
                // renameTo signals failure by returning false rather than throwing, so the failure
                // is turned into an IOException here.
                if(!part.renameTo(to))
                    throw new IOException("Unable to rename " + part + " to " + to);
                done = true;
            } finally {
                // Catches every early exit: a failed read or write, a stopped transfer and a
                // failed rename.
                if(!done)
                    part.delete();
            }
        } finally {
            // Runs even when the status or type check throws before any part file exists.
            connection.disconnect();
        }
    }
}
