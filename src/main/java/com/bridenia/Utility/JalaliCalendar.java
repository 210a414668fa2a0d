/*
 * Formats dates in the Jalali (Persian solar) calendar as "yyyy/MM/dd", optionally followed by the
 * time as "HH:mm", in the device's time zone. The calendar arithmetic is left to ICU's Persian
 * calendar. A null date gives an empty string.
 */
package com.bridenia.Utility;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.util.Date;
import java.util.Locale;

public class JalaliCalendar {

    public String getJalaliDate(Date date) {
        if (date == null)
            return "";
        Calendar calendar = toPersianCalendar(date);
        return String.format(Locale.US, "%04d/%02d/%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String getShortDateStr(Date date) {
        return new JalaliCalendar().getJalaliDate(date);
    }

    public static String getDateTimeStr(Date date) {
        if (date == null)
            return "";
        Calendar calendar = toPersianCalendar(date);
        return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    private static Calendar toPersianCalendar(Date date) {
        Calendar calendar = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        calendar.setTime(date);
        return calendar;
    }
}
