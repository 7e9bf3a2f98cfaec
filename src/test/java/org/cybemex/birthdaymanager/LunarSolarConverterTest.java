package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LunarSolarConverterTest {

    // Korean lunar date -> solar date, as the Korean calendar (KASI) gives them.
    private static final int[][] PAIRS = {
            {1990, 1, 1, 1990, 1, 27},
            {2024, 1, 1, 2024, 2, 10},
            {2025, 1, 1, 2025, 1, 29},
            {2026, 1, 1, 2026, 2, 17},
            {2023, 8, 15, 2023, 9, 29},
            {2024, 8, 15, 2024, 9, 17},
            // after 2025's leap sixth month
            {2025, 8, 15, 2025, 10, 6},
            // 2017's second month starts a day earlier than ICU has it; its first month has 29 days
            {2017, 2, 1, 2017, 2, 26},
            {2017, 2, 30, 2017, 3, 27},
            {2017, 1, 30, 2017, 2, 25},
            // day 30 of a 29-day month (lunar 2024/1) gives day 29
            {2024, 1, 30, 2024, 3, 9},
            {1930, 1, 1, 1930, 1, 30},
            {2050, 11, 18, 2050, 12, 31},
    };

    @Test
    public void lunarDatesGiveTheirSolarDates() {
        for (int[] p : PAIRS) {
            LunarSolarConverter c = new LunarSolarConverter();
            c.countToDateForSolar(c.countLunarDay(p[0], p[1], p[2], c.checkYunYear(p[0])));
            String lunar = p[0] + "-" + p[1] + "-" + p[2];
            assertEquals(lunar, p[3] + "-" + p[4] + "-" + p[5], c.get(0) + "-" + c.get(1) + "-" + c.get(2));
        }
    }
}
