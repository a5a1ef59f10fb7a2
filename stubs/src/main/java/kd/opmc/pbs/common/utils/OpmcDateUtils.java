/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Date texts as users read them.
 */
package kd.opmc.pbs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OpmcDateUtils {

    /** A time to the minute, "" for none. */
    public static String formatTimeUser(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }
}
