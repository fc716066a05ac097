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
public class Audio170415SmokeTest {
    @Test
    public void listsArrayTracksAfterLoadAndExpand() throws Exception {
        AppHarness harness = new AppHarness();
        try {
            Audio170415 activity = harness.launch(Audio170415.class);
            RecyclerView list = activity.findViewById(R.id.recycler);
            // none saved: rows appear only once EXPAND has run (the feed's tracks, if reachable, come after)
            assertTrue(harness.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3, 10000));
            list.measure(0, 0);
            list.layout(0, 0, 480, 1600);
            String[] titles = activity.getResources().getStringArray(R.array.Audio170415_track_titles);
            for (int i = 0; i < 3; i++) {
                TextView row = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
                assertEquals(titles[i], row.getText().toString());
            }
        } finally {
            harness.destroy();
        }
    }
}
