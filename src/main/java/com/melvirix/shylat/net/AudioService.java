package com.melvirix.shylat.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Placeholder until the playback service is written ([service]); only its state enum is used so far.
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
