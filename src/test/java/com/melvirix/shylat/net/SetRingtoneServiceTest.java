package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.melvirix.shylat.net.SetRingtoneService.";

    private final List<Intent> replies = new ArrayList<>();

    private void set(AudioItem item, int type) {
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        service.onHandleIntent(new Intent(service, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesAnAssetAndMakesItTheDefaultRingtone() throws Exception {
        set(new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "RINGTONE_SET", replies.get(0).getAction());
        assertEquals(1, replies.get(0).getIntExtra(P + "RINGTONE_TYPE", 0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav");
        Context context = Robolectric.setupService(SetRingtoneService.class);
        long size = 0;
        try (InputStream in = context.getAssets().open("chime.wav")) {
            while (in.read() != -1) {
                size++;
            }
        }
        assertEquals(size, copy.length());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertTrue(set.toString().startsWith("content://media/"));
    }

    @Test
    public void refusesALiveStream() {
        set(new AudioItem("http://127.0.0.1:8765/live", "Live", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_ALARM);

        assertEquals(P + "ERROR", replies.get(0).getAction());
        assertTrue(replies.get(0).getStringExtra(P + "ERROR_MESSAGE").contains("alarm sound"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Robolectric.setupService(SetRingtoneService.class),
                RingtoneManager.TYPE_ALARM));
    }
}
