/*
 * Calls SetRingtoneService's onHandleIntent directly on the test thread with an item and a
 * RingtoneManager type, and collects the local broadcasts it answers with. An asset must be copied
 * into the media store and become the default for its type. A live stream must be refused with an
 * error broadcast and leave the default unset.
 */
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
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's action and extra names.
     */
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
        // LocalBroadcastManager delivers through the main looper, so the replies arrive only when
        // it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesAnAssetAndMakesItTheDefaultRingtone() throws Exception {
        set(new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        // The error message serves as the assertion message, so an unexpected reply shows its
        // reason; the type extra 1 is TYPE_RINGTONE echoed back.
        assertEquals(replies.get(0).getStringExtra(P + "ERROR_MESSAGE"), P + "RINGTONE_SET", replies.get(0).getAction());
        assertEquals(1, replies.get(0).getIntExtra(P + "RINGTONE_TYPE", 0));
        Context context = RuntimeEnvironment.getApplication();
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertTrue(set.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        // Both streams are counted byte by byte, so the media store copy must have exactly the
        // asset's length.
        assertEquals(size(context.getAssets().open("chime.wav")), size(context.getContentResolver().openInputStream(set)));
    }

    /**
     * Counts with single-byte reads and closes the stream even when a read fails.
     */
    private static long size(InputStream in) throws Exception {
        long size = 0;
        try (InputStream input = in) {
            while (input.read() != -1) {
                size++;
            }
        }
        return size;
    }

    @Test
    public void refusesALiveStream() {
        set(new AudioItem("http://127.0.0.1:8765/live", "Live", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_ALARM);

        assertEquals(P + "ERROR", replies.get(0).getAction());
        assertTrue(replies.get(0).getStringExtra(P + "ERROR_MESSAGE").contains("alarm sound"));
        // Nothing set an alarm default before, so null shows the refused item was never written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
                RingtoneManager.TYPE_ALARM));
    }
}
