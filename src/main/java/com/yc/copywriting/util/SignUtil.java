/*
 * Calendar helpers for a month grid in which Sunday is column 0. getTodayPostion adds today's day
 * of the month to the weekday offset of the 1st. That offset comes from formatting the date with
 * pattern "E" and matching the Chinese short weekday name to a number from 0 to 6. The match works
 * only when the default locale produces those names.
 */
package com.yc.copywriting.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignUtil {

    public static int getTodayPostion() {
        // If the 1st is a Wednesday (offset 3) and today is the 10th, the zero-based index is 10 +
        // 3 - 1 = 12.
        return getToday() + getUpShowDay(getWeek(1)) - 1;
    }

    public static int getDay(int year, int month) {
        Calendar ca = Calendar.getInstance();
        // clear() drops the current time fields, so only the year, month and day set below decide
        // the result. MONTH is zero-based, hence month - 1; month 2 gives 28 or 29 depending on
        // the leap year.
        ca.clear();
        ca.set(Calendar.DAY_OF_MONTH, 1);
        ca.set(Calendar.YEAR, year);
        ca.set(Calendar.MONTH, month - 1);
        return ca.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String getWeek(int day) {
        // Month and day are not zero-padded, but parsing yyyy-MM-dd still accepts fields with
        // fewer digits.
        String dateString = getYear() + "-" + getMonth() + "-" + day;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dayOfWeek = "";
        try {
            Date date = format.parse(dateString);
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("E");
            dayOfWeek = simpleDateformat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dayOfWeek;
    }

    public static String getWeek(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dayOfWeek = "";
        try {
            Date parsed = format.parse(date);
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("E");
            dayOfWeek = simpleDateformat.format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dayOfWeek;
    }

    /**
     * Any other string falls through to 0, the same as Sunday, and that includes the empty string
     * getWeek returns when parsing fails.
     */
    public static int getUpShowDay(String week) {
        int upday = 0;
        if (week.equals("周一")) {
            upday = 1;
        } else if (week.equals("周二")) {
            upday = 2;
        } else if (week.equals("周三")) {
            upday = 3;
        } else if (week.equals("周四")) {
            upday = 4;
        } else if (week.equals("周五")) {
            upday = 5;
        } else if (week.equals("周六")) {
            upday = 6;
        } else if (week.equals("周日")) {
            upday = 0;
        }
        return upday;
    }

    public static int getUpDay() {
        Calendar a = Calendar.getInstance();
        // Only the month is changed; the year and the other fields keep their current values, and
        // unlike getDay nothing is cleared first.
        a.set(Calendar.MONTH, getMonth() - 1);
        int maxDate = a.getActualMaximum(Calendar.DAY_OF_MONTH);
        return maxDate;
    }

    public static int getMonth() {
        Calendar instance = Calendar.getInstance();
        return instance.get(Calendar.MONTH) + 1;
    }

    public static int getYear() {
        Calendar instance = Calendar.getInstance();
        return instance.get(Calendar.YEAR);
    }

    public static int getToday() {
        Calendar instance = Calendar.getInstance();
        return instance.get(Calendar.DATE);
    }
}
