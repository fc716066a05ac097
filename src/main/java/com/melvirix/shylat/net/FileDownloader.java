/*
 * Runs each started download intent as one job on a single worker thread, in start order. A job
 * streams the body into TO_PATH.part and reports DOWNLOADING, PROGRESS and then DOWNLOADED,
 * CANCELLED or ERROR through local broadcasts. CANCEL intents only record a cancel time per uri,
 * and jobs check it before connecting and after each read. The main thread counts pending jobs and
 * stops the service when the last one finishes.
 */
package com.melvirix.shylat.net;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads one URL per start intent, in order, on its own worker thread
public class FileDownloader extends Service {
    private static final String X = "com.melvirix.shylat.net.extra.";

    /**
     * One thread, so downloads never overlap and run in the order they were started.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Cancel time per URI: requests for it made at or before that time are cancelled
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    // Main thread only
    private int pending;
    /**
     * stopSelf with this id does nothing if a newer start has arrived, so a request queued
     * meanwhile keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        lastStartId = startId;
        // Example: a CANCEL with TIMESTAMP 200 cancels requests stamped 150 or 200, but not a
        // later one stamped 250.
        if ("com.melvirix.shylat.net.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(X + "FROM_URI"), intent.getLongExtra(X + "TIMESTAMP", 0));
            // With no pending job, nothing else will stop the service, so it stops here.
            if (pending == 0)
                stopSelf(startId);
        } else {
            // Counted on the main thread before queuing and decremented through the handler
            // afterwards, so pending never changes off the main thread.
            pending++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--pending == 0)
                                stopSelf(lastStartId);
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown takes no new jobs but does not interrupt the running one, and jobs already
        // queued still run.
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(final String uri, final long timestamp) {
        Long time = cancels.get(uri);
        // A missing entry means the uri was never cancelled.
        return time != null && time >= timestamp;
    }

    /**
     * Every reply echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so receivers can match it to
     * its request.
     */
    private Intent reply(final Intent request, final String what) {
        return new Intent("com.melvirix.shylat.net.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "FROM_URI", request.getStringExtra(X + "FROM_URI"))
                .putExtra(X + "TO_PATH", request.getStringExtra(X + "TO_PATH"))
                .putExtra(X + "AUDIO_CACHE_FILENAME", request.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
    }

    private void send(final Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // Writes TO_PATH.part, then renames it to TO_PATH
    private void download(final Intent request) {
        final String from = request.getStringExtra(X + "FROM_URI");
        final String to = request.getStringExtra(X + "TO_PATH");
        final long timestamp = request.getLongExtra(X + "TIMESTAMP", 0);
        // Checked before connecting, so a request cancelled while queued reports CANCELLED without
        // any network use.
        if (isCancelled(from, timestamp)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));
        // Writing to a .part file means TO_PATH appears only when the download is complete.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(X + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException and is reported as ERROR.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + from);
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES");
            // Matched by prefix, e.g. a refused "text/" rejects "text/html; charset=utf-8".
            if (type != null && refused != null)
                for (String t : refused)
                    if (type.startsWith(t))
                        throw new IOException("Unacceptable content type " + type + ": " + from);
            // total is -1 when the server sends no length; shown starts at 0, so the first chunk
            // is normally reported at once.
            long total = connection.getContentLengthLong(), done = 0, shown = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Cancellation is checked once per chunk, so it takes effect within one
                    // 8192-byte read.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second
                    long now = SystemClock.elapsedRealtime();
                    if (now - shown >= 500) {
                        shown = now;
                        send(reply(request, "PROGRESS").putExtra(X + "PROGRESS_BYTES", done)
                                .putExtra(X + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed, so a cancelled download leaves nothing behind.
                part.delete();
                send(reply(request, "CANCELLED"));
            } else if (part.renameTo(new File(to))) {
                send(reply(request, "DOWNLOADED")
                        .putExtra(X + "AUTOPLAY", request.getBooleanExtra(X + "AUTOPLAY", false))
                        .putExtra(X + "AUTOPLAY_INTENT",
                                (Parcelable) request.getParcelableExtra(X + "AUTOPLAY_INTENT")));
            } else
                throw new IOException("Unable to write " + to);
        } catch (Exception e) {
            // Any failure also removes the partial file; ERROR_MESSAGE is the exception message,
            // which can be null.
            part.delete();
            send(reply(request, "ERROR").putExtra(X + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs on every path, including cancel and error.
            if (connection != null)
                connection.disconnect();
        }
    }
}
