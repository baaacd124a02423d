/*
 * Robolectric tests of TD's static helpers: the per-key store of time-range JSON objects, and the
 * checks and conversions that read date fields whose names start with a prefix letter. "S" reads
 * the SYear to SSec fields that Range builds.
 */
package com.zalnetia.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnetia.iot.SFunc.SMethods;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** TD's time-range rules. */
@RunWith(RobolectricTestRunner.class)
public class TDTest {
    /**
     * One SMethods instance is passed into every TD call.
     */
    private final SMethods SM = new SMethods();

    /**
     * Only "S"-prefixed keys are set, so a lookup with prefix "E" finds no fields.
     */
    private static JSONObject Range(int Year, int Month, int Day, int Hour, int Minute, int Sec) throws Exception {
        return new JSONObject().put("SYear", Year).put("SMonth", Month).put("SDay", Day)
                .put("SHour", Hour).put("SMinute", Minute).put("SSec", Sec);
    }

    @Test
    public void timeRangeIsCopiedOnceAndThenKept() throws Exception {
        JSONObject Init = Range(2026, 3, 1, 8, 30, 0);
        // The first call for a key stores a copy of Init and returns it: the result is a different
        // object, and editing it leaves Init unchanged.
        JSONObject First = TD.GetTimeRangeJOB("TDTest-A", Init);
        assertNotSame(Init, First);
        First.put("SYear", 2020);
        assertEquals(2026, Init.getInt("SYear"));
        // A later call for the same key ignores its new initial value and returns the stored
        // object, edits included.
        assertSame(First, TD.GetTimeRangeJOB("TDTest-A", Range(1999, 1, 1, 0, 0, 0)));
        assertEquals(2020, TD.GetTimeRangeJOB("TDTest-A").getInt("SYear"));
        // A key that was never stored gives an empty object.
        assertEquals(0, TD.GetTimeRangeJOB("TDTest-B").length());
    }

    @Test
    public void dateTimeNeedsEveryFieldUpToTheMinute() throws Exception {
        JSONObject Full = Range(2026, 3, 1, 8, 30, 15);
        assertTrue(TD.DateTimeChecker(SM, Full, "S"));
        assertFalse(TD.DateTimeChecker(SM, Full, "E"));
        // A minute of -1 counts as missing, so the check fails, the millis are 0 and the seconds
        // string is "0".
        JSONObject NoMinute = Range(2026, 3, 1, 8, -1, 15);
        assertFalse(TD.DateTimeChecker(SM, NoMinute, "S"));
        assertEquals(0, TD.GetDateTimeMillis(SM, NoMinute, "S"));
        assertEquals("0", TD.GetDateTimeSecStr(SM, NoMinute, "S"));
        // Seconds are not required.
        assertTrue(TD.DateTimeChecker(SM, Range(2026, 3, 1, 8, 30, 0).put("SSec", -1), "S"));
    }

    @Test
    public void monthIsOneBasedAndSecondsAreWhole() throws Exception {
        // Month 3 must come back as Calendar.MARCH, whose constant is 2, so the month in the JSON
        // is one-based.
        long Millis = TD.GetDateTimeMillis(SM, Range(2026, 3, 1, 8, 30, 15), "S");
        Calendar Cal = Calendar.getInstance();
        Cal.setTimeInMillis(Millis);
        assertEquals(Calendar.MARCH, Cal.get(Calendar.MONTH));
        assertEquals(1, Cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, Cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, Cal.get(Calendar.MINUTE));
        assertEquals(15, Cal.get(Calendar.SECOND));
        // The seconds string must equal millis / 1000 in decimal, with any millisecond remainder
        // dropped by integer division.
        assertEquals(String.valueOf(Millis / 1000), TD.GetDateTimeSecStr(SM, Range(2026, 3, 1, 8, 30, 15), "S"));
    }
}
