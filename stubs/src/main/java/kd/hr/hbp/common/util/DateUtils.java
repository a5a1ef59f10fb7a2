/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /** Whole days between the two dates, whichever comes first; 0 when one is missing. */
    public static int getIntervalDays(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return 0;
        }
        return (int) TimeUnit.MILLISECONDS.toDays(Math.abs(date2.getTime() - date1.getTime()));
    }
}
