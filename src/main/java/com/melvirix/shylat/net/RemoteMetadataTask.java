/*
 * Fetches listener statistics and the current title for a stream on a worker thread and reports
 * them on the main thread. doInBackground builds the statistics URL from the stream's host and
 * port, reads the page with a size cap and parses it. Every failure is recorded through fail,
 * which returns empty metadata. onPostExecute then reports any recorded failure before always
 * passing the metadata on.
 */
package com.melvirix.shylat.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page 7.html of the Shoutcast v1 server of a stream URL. Its body is the
 * line current,status,peak,max,unique,bitrate,title.
 */
public class RemoteMetadataTask extends InfoFetchTask<String, ShoutcastMetadata> {

    /** Called on the main thread; not at all when the task was cancelled. */
    public interface DownloadCallback {
        void onMetadataDownloaded(ShoutcastMetadata metadata);

        /**
         * Comes before onMetadataDownloaded(ShoutcastMetadata.empty()). Codes: -1 the page is not
         * the statistics line, -2 I/O error, -3 HTTP error status; text is the page for -1 and -3,
         * else the error message.
         */
        void onDownloadFailed(String text, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    // A server that sends its stream instead of the page is read no further than this.
    private static final int MAX_PAGE_BYTES = 65536;

    private final DownloadCallback callback;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute on the main thread;
     * a code of 0 means no failure occurred.
     */
    private volatile String failureText;
    private volatile int failureCode;

    public RemoteMetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(streamUrls[0]);
            final int port = (stream.getPort() != -1) ? stream.getPort() : stream.getDefaultPort();
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), port, "/7.html")
                .openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the stream instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // getErrorStream may be null, and read turns that into an empty page.
                return fail(read(connection.getErrorStream()), -3);
            }
            final String page = read(connection.getInputStream());
            final ShoutcastMetadata metadata = parse(page);
            return (metadata != null) ? metadata : fail(page, -1);
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException also covers a URL that does not open an HttpURLConnection, because
            // the cast then fails. String.valueOf turns a null message into the text null.
            return fail(String.valueOf(e.getMessage()), -2);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (failureCode != 0) {
            callback.onDownloadFailed(failureText, failureCode);
        }
        callback.onMetadataDownloaded(metadata);
    }

    private ShoutcastMetadata fail(String text, int code) {
        failureText = text;
        failureCode = code;
        return ShoutcastMetadata.empty();
    }

    private static ShoutcastMetadata parse(String page) {
        // Tags are stripped, and the split limit keeps commas in the title:
        // 12,1,40,100,9,128,Song, Part 2 gives the title Song, Part 2.
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not the statistics line, which is reported as
        // code -1.
        if (fields.length != 7) {
            return null;
        }
        final ShoutcastMetadata metadata = new ShoutcastMetadata(fields[6]);
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            // The cap is checked before each read, so the page can exceed MAX_PAGE_BYTES by at
            // most 4095 bytes.
            while ((out.size() < MAX_PAGE_BYTES) && ((n = in.read(buffer)) != -1)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
        finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
