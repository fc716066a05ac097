/*
 * Records one finished download in a cache index. It uses the map AudioCacheService has registered
 * under AUDIO_CACHE_FILENAME, or else the file's contents, or else an empty map of default size.
 * It then sets the KEY entry's path, pins it, marks it DOWNLOADED and saves the whole map through
 * AudioCacheSaver.save. A local broadcast ending in SAVED or ERROR returns all of the request's
 * extras.
 */
package com.melvirix.shylat.net;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

// Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME
public class AudioCacheUpdater extends IntentService {
    private static final String X = "com.melvirix.shylat.net.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started by startForegroundService, so it goes foreground at once
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(3, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra(X + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(X + "KEY");
        String result = "SAVED";
        try {
            // The registered map if any, else the file's contents
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            // A map read here is not registered, so the update reaches only the file; a registered
            // map is changed in place, and its other users see the change.
            if (map == null) {
                File file = getFileStreamPath(fileName);
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists())
                    try (DataInputStream in = new DataInputStream(
                            new BufferedInputStream(new FileInputStream(file)))) {
                        // A file that fails to parse makes the whole update report ERROR, and
                        // nothing is saved.
                        map = AudioCacheMap.readFrom(in);
                    }
            }
            map.setPath(key, intent.getStringExtra(X + "PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        } catch (Exception e) {
            result = "ERROR";
        }
        // Echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.melvirix.shylat.net.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
