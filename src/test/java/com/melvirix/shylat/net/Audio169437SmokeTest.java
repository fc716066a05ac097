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
        Audio169437 activity = harness.launch(Audio169437.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // LOAD finds no file, so the screen asks for EXPAND, which builds the list from the arrays.
        assertTrue(harness.settle(() -> list.getChildCount() >= 3, 5000));
        String[] titles = activity.getResources().getStringArray(R.array.Audio169437_track_titles);
        for (int i = 0; i < 3; i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        harness.destroy();
    }
}
