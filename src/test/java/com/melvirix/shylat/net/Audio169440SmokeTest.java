package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screen starts as launched and lists its array tracks at once (no feed entry, no manager round). */
@RunWith(RobolectricTestRunner.class)
public class Audio169440SmokeTest {
    @Test
    public void listsArrayTracksAtOnce() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            Audio169440 activity = harness.launch(Audio169440.class);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(R.id.recycler);
            String[] titles = activity.getResources().getStringArray(R.array.Audio169440_track_titles);
            assertEquals(titles.length, list.getAdapter().getItemCount());
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < titles.length; i++) {
                TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
                assertEquals(titles[i], row.getText().toString());
            }
        } finally {
            harness.destroy();
        }
    }
}
