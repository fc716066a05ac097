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

/** The screen starts as launched, LOADs (none saved), EXPANDs its arrays and lists their tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio619198SmokeTest {
    @Test
    public void listsArrayTracksAfterLoadAndExpand() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            Audio619198 activity = Robolectric.buildActivity(Audio619198.class).setup().get();
            // Robolectric records the AudioService and cache binds as starts; they are no start commands
            List<Intent> started = new ArrayList<>();
            for (Intent i; (i = shadowOf(harness.app).getNextStartedService()) != null; ) started.add(i);
            for (Intent i : started) {
                String name = i.getComponent().getClassName();
                if (!name.endsWith(".AudioService") && !name.endsWith(".AudioCacheService")) harness.app.startService(i);
            }
            RecyclerView list = activity.findViewById(R.id.recycler);
            // the adapter comes with the EXPANDED playlist; the feed's tracks follow the three plain ones
            assertTrue(harness.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3, 20000));
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            String[] titles = activity.getResources().getStringArray(R.array.Audio619198_track_titles);
            for (int i = 0; i < 3; i++) {
                TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
                assertEquals(titles[i], row.getText().toString());
            }
        } finally {
            harness.destroy();
        }
    }
}
