/*
 * Date formatting for list cells: a time as the user reads it, to the minute.
 */
package kd.opmc.epa.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatTimeUser(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
