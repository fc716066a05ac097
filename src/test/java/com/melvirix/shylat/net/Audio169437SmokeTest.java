package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio169437SmokeTest {
    @Test
    public void startsAndListsItsArrayTracks() throws Exception {
        AppHarness harness = new AppHarness();
        ActivityController<Audio169437> controller = Robolectric.buildActivity(Audio169437.class).setup();
        // Robolectric also queues bind intents as starts; the cache bind carries no action, so drop it.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(harness.app).getNextStartedService()) != null; ) started.add(i);
        for (Intent i : started) {
            if (!i.filterEquals(new Intent(harness.app, AudioCacheService.class))) harness.app.startService(i);
        }
        Audio169437 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // LOAD finds no file, so the screen asks for EXPAND, which builds the list from the arrays.
        assertTrue(harness.settle(() -> list.getChildCount() >= 3, 5000));
        String[] titles = activity.getResources().getStringArray(R.array.Audio169437_track_titles);
        for (int i = 0; i < 3; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        // onStop unregisters the screen's receivers from the process-wide LocalBroadcastManager.
        controller.pause().stop().destroy();
        harness.destroy();
    }
}
