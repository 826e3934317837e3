/*
 * Checks getDateDifference against times before now. Values under an hour are shown in minutes, an
 * hour and over in hours, whole days up to 29, and from 30 days on a fixed text.
 */
package net.welnetix.core.v2.util;

import static org.junit.Assert.assertEquals;

import net.welnetix.core.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The relative dates of the RSS list (the hours and days are seen in RSSActivityTest). */
@RunWith(AppTestRunner.class)
public class TransformDateTest {

    @Test
    public void minutesUnderAnHourAndTextPastAMonth() {
        long now = System.currentTimeMillis(), minute = 60000L;
        // 59 minutes and 30 seconds still reads "59 m": the extra half minute does not round up to
        // an hour.
        assertEquals("59 m", TransformDate.getDateDifference(now - 59 * minute - 30000));
        assertEquals("1 h", TransformDate.getDateDifference(now - 60 * minute));
        // With 1440 minutes per day, 29 days and one minute is still "29 d", while exactly 30 days
        // gives the fixed text.
        assertEquals("29 d", TransformDate.getDateDifference(now - 29 * 1440 * minute - minute));
        assertEquals("hace más de un mes..", TransformDate.getDateDifference(now - 30 * 1440 * minute));
    }
}
