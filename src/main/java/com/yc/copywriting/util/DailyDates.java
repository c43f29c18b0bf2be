/*
 * Reads the current calendar date in the Asia/Shanghai time zone, building a fresh Calendar on
 * each call.
 */
package com.yc.copywriting.util;

import java.util.Calendar;
import java.util.TimeZone;

public final class DailyDates {
    private DailyDates() {
    }

    public static Calendar now() {
        return Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    public static int year() {
        return now().get(Calendar.YEAR);
    }

    public static int month() {
        // Calendar.MONTH counts from 0, so January gives 1.
        return now().get(Calendar.MONTH) + 1;
    }

    public static int day() {
        return now().get(Calendar.DAY_OF_MONTH);
    }
}
