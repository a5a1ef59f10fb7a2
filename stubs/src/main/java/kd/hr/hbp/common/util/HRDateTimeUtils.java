/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class HRDateTimeUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(DATE_PATTERN).parse(text);
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public static Date addYear(Date date, int years) {
        return DateUtils.addYears(date, years);
    }

    /** The date at 00:00:00.000 of its day. */
    public static Date truncateDate(Date date) {
        return DateUtils.truncate(date, Calendar.DATE);
    }
}
