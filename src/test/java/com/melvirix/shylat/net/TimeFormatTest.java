/*
 * Checks TimeFormat.format on millisecond counts: negatives show as 0:00, seconds are truncated
 * (59999 gives 0:59), and hours appear only from 3600000 up (3665000 gives 1:01:05).
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {

    @Test
    public void formatsMinutesHoursAndNegatives() {
        assertEquals("0:00", TimeFormat.format(-1500));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01:05", TimeFormat.format(3665000));
        assertEquals("59:59", TimeFormat.format(3599000));
    }
}
