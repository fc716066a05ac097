/*
 * Writes the map that AudioCacheService has registered under the FILENAME extra to the file of
 * that name in the app's files directory, then reports SAVED or ERROR by local broadcast. The
 * service goes foreground with a quiet download-icon notification that AudioCacheUpdater reuses.
 * save is static, so the updater writes indexes the same way.
 */
package com.melvirix.shylat.net;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Writes the map registered under FILENAME to that file in the files directory
public class AudioCacheSaver extends IntentService {
    private static final String X = "com.melvirix.shylat.net.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started by startForegroundService, so it goes foreground at once
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(2, notification(this));
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra(X + "FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // Starts as ERROR and turns SAVED only after save returns, so a missing map and a failed
        // write both report ERROR.
        String result = "ERROR";
        try {
            if (map != null) {
                save(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            // Reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.melvirix.shylat.net.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(X + "FILENAME", fileName));
    }

    // Channel "audio_cache" is made by AudioCacheService, which starts the saver and the updater
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    // A snapshot goes to a temporary file, which then replaces the index file
    static void save(final Context context, final String fileName, final AudioCacheMap map)
            throws IOException {
        // createTempFile adds a unique part to the name, so two saves of one index never share a
        // temp file; a file name shorter than three characters makes it throw
        // IllegalArgumentException.
        File temp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.writeTo(out);
        }
        // The index is replaced only by this rename, so a failed write leaves the old file as it
        // was; a failed rename removes the temp file and raises IOException.
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            temp.delete();
            throw new IOException("Unable to save " + fileName);
        }
    }
}
