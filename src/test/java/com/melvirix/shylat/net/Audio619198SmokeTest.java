package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen starts as launched, LOADs (none saved), EXPANDs its arrays and lists their tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio619198SmokeTest {
    @Test
    public void listsArrayTracksAfterLoadAndExpand() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            Audio619198 activity = harness.launch(Audio619198.class);
            RecyclerView list = activity.findViewById(R.id.recycler);
            // the adapter comes with the EXPANDED playlist; the feed's tracks follow the three plain ones
            assertTrue(harness.settle(() -> list.getChildCount() >= 3, 20000));
            String[] titles = activity.getResources().getStringArray(R.array.Audio619198_track_titles);
            for (int i = 0; i < 3; i++) {
                TextView row = list.getChildAt(i).findViewById(R.id.row_title);
                assertEquals(titles[i], row.getText().toString());
            }
        } finally {
            harness.destroy();
        }
    }
}
