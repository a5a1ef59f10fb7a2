/*
 * A period of an assessment year (time tag Y, H1, Q3, M7...) with its date range, as the cycle
 * scheme of an assessment scheme sets it (entry rows periodflag, periodstart and periodend as
 * MM-dd), and the periods of the next finer cycle type that fall within it.
 */
package kd.opmc.epa.formplugin.web.activity.bo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.epa.formplugin.web.utils.TimeTagUtil;

/**
 * Builds the periods of one year from cycle-scheme entry rows and links them into a tree. Each
 * period holds its time flag, a display label and a date-range text. genAllCyclePeriodDateRange
 * builds one family of periods per config row, then attaches each period to the first period of
 * its parent family whose month span contains it, and returns only the top-level periods.
 * genCyclePeriodDateRange returns a flat, sorted list for one family.
 */
public class CyclePeriodDateRange {

    /**
     * A parent value equal to TOP marks a family whose periods are returned directly instead of
     * being attached as children.
     */
    private static final String TOP = "P0";

    private final String periodFlag;

    private final String formatPeriod;

    private final String dateRange;

    /**
     * Child periods are filled only by genAllCyclePeriodDateRange; in the flat list from
     * genCyclePeriodDateRange this list stays empty.
     */
    private final List<CyclePeriodDateRange> childCyclePeriodDateRange = new ArrayList<>(12);

    private CyclePeriodDateRange(String periodFlag, int year, DynamicObject periodConf) {
        this.periodFlag = periodFlag;
        this.formatPeriod = year + periodFlag;
        // Both ends of the range use the same year, and periodstart and periodend are inserted as
        // read, with no date validation.
        this.dateRange = year + "-" + periodConf.getString("periodstart") + "~" + year + "-" + periodConf.getString("periodend");
    }

    /**
     * 分期考核：按分期配置生成各级周期，parentMap为周期前缀到上级前缀（顶级为P0），与分期配置行一一对应
     */
    public static List<CyclePeriodDateRange> genAllCyclePeriodDateRange(Map<String, String> parentMap,
            DynamicObjectCollection periodConfColl, Date dateTime) {
        // A single year taken from dateTime is used for every period built below.
        int year = HRDateTimeUtils.getYear(dateTime);
        Map<String, List<CyclePeriodDateRange>> familyRanges = new HashMap<>(8);
        // row pairs each parentMap key, in the map's iteration order, with the config row at the
        // same index. The map must therefore iterate in the collection's order, and the collection
        // needs at least as many rows as the map has keys, or get throws.
        int row = 0;
        for (String family : parentMap.keySet()) {
            DynamicObject periodConf = periodConfColl.get(row++);
            familyRanges.put(family, genRanges(periodConf.getDynamicObjectCollection("pcyclescheme.entryentity"), family, year));
        }
        List<CyclePeriodDateRange> tops = new ArrayList<>(12);
        // Linking runs as a second pass so that every family already exists, even when a child
        // family is iterated before its parent.
        for (Map.Entry<String, String> familyParent : parentMap.entrySet()) {
            List<CyclePeriodDateRange> ranges = familyRanges.get(familyParent.getKey());
            if (TOP.equals(familyParent.getValue())) {
                tops.addAll(ranges);
                continue;
            }
            // If the parent family is missing, parents is empty, so this family's periods are
            // attached nowhere and are also not returned.
            List<CyclePeriodDateRange> parents = familyRanges.getOrDefault(familyParent.getValue(), new ArrayList<>(0));
            for (CyclePeriodDateRange range : ranges) {
                // Only the first containing parent is taken, in sorted order; for example Q2
                // (months 4-6) goes under H1 (1-6), not H2 (7-12). A period that no parent
                // contains is dropped.
                parents.stream().filter(parent -> parent.contains(range)).findFirst()
                        .ifPresent(parent -> parent.childCyclePeriodDateRange.add(range));
            }
        }
        return tops;
    }

    /**
     * 非分期考核：周期设置中属于该周期类型的各周期
     */
    public static List<CyclePeriodDateRange> genCyclePeriodDateRange(DynamicObject cycleScheme, DynamicObject cycleType, int year) {
        if (cycleScheme == null || cycleType == null) {
            return new ArrayList<>(0);
        }
        // The family prefix comes from the cycle type's number and id; a null family makes
        // genRanges return an empty list.
        String family = TimeTagUtil.getFamily(cycleType.getString("number"), cycleType.getLong("id"));
        return genRanges(cycleScheme.getDynamicObjectCollection("entryentity"), family, year);
    }

    private static List<CyclePeriodDateRange> genRanges(DynamicObjectCollection periodConfs, String family, int year) {
        List<CyclePeriodDateRange> ranges = new ArrayList<>(12);
        if (periodConfs == null || family == null) {
            return ranges;
        }
        for (DynamicObject periodConf : periodConfs) {
            String flag = periodConf.getString("periodflag");
            // A row is kept only if its flag starts with the family prefix and also appears in
            // TIME_TAG_ALL.
            if (flag != null && flag.startsWith(family) && TimeTagUtil.TIME_TAG_ALL.contains(flag)) {
                ranges.add(new CyclePeriodDateRange(flag, year, periodConf));
            }
        }
        // Periods are ordered by their position in TIME_TAG_ALL, not by the order of the config
        // rows.
        ranges.sort(Comparator.comparingInt(range -> TimeTagUtil.TIME_TAG_ALL.indexOf(range.periodFlag)));
        return ranges;
    }

    private boolean contains(CyclePeriodDateRange other) {
        int[] span = monthSpan(periodFlag);
        int[] otherSpan = monthSpan(other.periodFlag);
        // Containment is inclusive and compares months only; the configured start and end dates
        // are not consulted.
        return span[0] <= otherSpan[0] && otherSpan[1] <= span[1];
    }

    /** 时间标识覆盖的月份，如Q2为4~6月 */
    private static int[] monthSpan(String flag) {
        if ("Y".equals(flag)) {
            return new int[]{1, 12};
        }
        // Any flag other than Y must have a number after its first letter, or parseInt throws. Q3
        // gives months 3, so span 7-9; H2 gives 7-12; M7 gives 7-7. A letter other than H or Q
        // counts as one month.
        int seq = Integer.parseInt(flag.substring(1));
        int months = flag.charAt(0) == 'H' ? 6 : flag.charAt(0) == 'Q' ? 3 : 1;
        return new int[]{(seq - 1) * months + 1, seq * months};
    }

    public String getFormatPeriod() {
        return formatPeriod;
    }

    public String getDateRange() {
        return dateRange;
    }

    public List<CyclePeriodDateRange> getChildCyclePeriodDateRange() {
        return childCyclePeriodDateRange;
    }
}
