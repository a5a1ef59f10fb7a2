/*
 * Picks, among the versions of a performance file keyed by their start date, the one in force at
 * the end of an assessment period (year and period Y, H1, H2, Q1...Q4, M1...M12): the latest
 * start on or before that day, else the earliest start after it.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HisPerResultUtils {

    public static Date getClosestDateFromMap(int year, String period, Map<Date, DynamicObject> map) {
        Date periodEnd = getPeriodEnd(year, period);
        Date before = null;
        Date after = null;
        for (Date date : map.keySet()) {
            if (date == null) {
                continue;
            }
            if (!date.after(periodEnd)) {
                before = before == null || date.after(before) ? date : before;
            } else {
                after = after == null || date.before(after) ? date : after;
            }
        }
        return before != null ? before : after;
    }

    private static Date getPeriodEnd(int year, String period) {
        int endMonth = 12;
        if (period != null && period.length() > 1 && period.substring(1).matches("\\d+")) {
            int seq = Integer.parseInt(period.substring(1));
            switch (period.charAt(0)) {
                case 'H':
                    endMonth = seq * 6;
                    break;
                case 'Q':
                    endMonth = seq * 3;
                    break;
                case 'M':
                    endMonth = seq;
                    break;
                default:
                    break;
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Math.min(Math.max(endMonth, 1), 12), 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }
}
