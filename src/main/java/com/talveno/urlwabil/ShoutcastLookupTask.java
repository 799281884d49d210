/*
 * Fetches the plain-text status page at the root of a stream's server and turns it into a
 * ShoutcastInfo. doInBackground chains fetch and parse. It returns the parsed info, or a String:
 * the page text when parsing fails, or the exception message when fetching fails. onPostExecute
 * checks the result's type and calls one of the receiver's two callbacks.
 */
package com.talveno.urlwabil;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the 7.html status page of the SHOUTcast server of the stream uri it is executed with:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class ShoutcastLookupTask extends MetadataTask<String> {

    interface LookupCallback {
        void onTrackInfo(ShoutcastInfo info);

        void onFailure(String message, int code);
    }

    private final ShoutcastLookupReceiver receiver;

    public ShoutcastLookupTask(ShoutcastLookupReceiver receiver) {
        this.receiver = receiver;
    }

    /** Returns the ShoutcastInfo, or the html (or error message) when it cannot be had. */
    @Override
    protected Object doInBackground(String... uris) {
        String html;
        try {
            // Any exception from fetch ends here, including a malformed uri and an HTTP error. A
            // null message becomes "" so that onPostExecute can still cast the result to String.
            html = fetch(uris[0]);
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : "";
        }
        ShoutcastInfo info = parse(html);
        return info != null ? info : html;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Every result that is not a ShoutcastInfo is a String, so the cast below cannot fail.
        if (result instanceof ShoutcastInfo) {
            receiver.onMetadataChanged((ShoutcastInfo) result);
        } else {
            receiver.onBadMetadata((String) result);
        }
    }

    private static String fetch(String streamUri) throws Exception {
        Uri uri = Uri.parse(streamUri);
        String page = uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "/7.html";
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // HttpURLConnection throws from getInputStream on an error status, and that exception
        // reaches the catch in doInBackground.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded only after the whole body is buffered, so a multi-byte
            // character split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Returns null when the page does not hold the seven comma-separated values. */
    private static ShoutcastInfo parse(String html) {
        // The song title is everything after the sixth comma, commas included.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Tags are stripped and the text trimmed before splitting. With limit 7 there are at most
        // seven parts, so "3,1,10,100,5,128,A, B" gives the title "A, B". Six or fewer values
        // return null.
        if (values.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            // Each numeric field is trimmed before parsing, but the title is kept as it stands, so
            // a space after the sixth comma stays in it.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6];
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
