// Stand-in for PersianDate (com.github.samanzamani:PersianDate): Jalali date via Android's ICU Persian calendar.
package saman.zamani.persiandate;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.util.Date;

/**
 * Reads Android's ICU Persian calendar (API 24+), whereas the library converts Jalali dates
 * itself.
 */
public class PersianDate {

    private final int shYear;
    private final int shMonth;
    private final int shDay;

    public PersianDate(Date date) {
        Calendar calendar = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        calendar.setTime(date);
        shYear = calendar.get(Calendar.YEAR);
        shMonth = calendar.get(Calendar.MONTH) + 1;
        shDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getShYear() {
        return shYear;
    }

    public int getShMonth() {
        return shMonth;
    }

    public int getShDay() {
        return shDay;
    }
}
