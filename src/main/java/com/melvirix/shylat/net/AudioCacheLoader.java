/*
 * Runs on the IntentService worker thread, one request at a time: it opens the named index in the
 * app's files directory, parses it with AudioCacheMap.readFrom and registers the parsed map with
 * AudioCacheService under that name. Each request ends with a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR and which echoes FILENAME and MERGE_AND_DELETE, so the listener
 * learns the outcome without a return value.
 */
package com.melvirix.shylat.net;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

// Reads a cache index from the files directory and registers it with AudioCacheService
public class AudioCacheLoader extends IntentService {
    private static final String X = "com.melvirix.shylat.net.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra(X + "FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists())
            result = "FILE_NOT_FOUND";
        else
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(file)))) {
                // Registration happens only after the whole index has parsed, so a file that fails
                // to parse registers nothing and reports ERROR.
                AudioCacheService.registerMap(fileName, AudioCacheMap.readFrom(in));
            } catch (Exception e) {
                result = "ERROR";
            }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.melvirix.shylat.net.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(X + "FILENAME", fileName)
                        .putExtra(X + "MERGE_AND_DELETE",
                                intent.getBooleanExtra(X + "MERGE_AND_DELETE", false)));
    }
}
