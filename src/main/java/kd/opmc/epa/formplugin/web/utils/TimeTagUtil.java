/*
 * Time tags (hbss_timestamp: Y, H1, H2, Q1...Q4, M1...M12) of the periods an assessment scheme
 * runs in: its period configuration rows (periodconfentity.pcycletype), or its cycle type when it
 * has none. A cycle type is known by its number (1010_S year, 1020_S half year, 1030_S quarter,
 * 1040_S month) or, without one, by its id as ActivityTimeStampEnums lists them.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.timetag.enums.ActivityTimeStampEnums;

/**
 * Each method is static, and the class holds no state beyond the two constant tables.
 */
public class TimeTagUtil {

    /** 时间标识的先后顺序，位置即排序号 */
    public static final List<String> TIME_TAG_ALL = Arrays.asList("M1", "M2", "M3", "Q1", "M4", "M5", "M6", "Q2",
            "H1", "M7", "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2", "Y");

    /**
     * Maps a cycle type number to the first letter of its tags; getTimeTags keeps a tag when that
     * letter is in its set.
     */
    private static final Map<String, String> NUMBER_FAMILY = new HashMap<>(8);

    static {
        NUMBER_FAMILY.put("1010_S", "Y");
        NUMBER_FAMILY.put("1020_S", "H");
        NUMBER_FAMILY.put("1030_S", "Q");
        NUMBER_FAMILY.put("1040_S", "M");
    }

    /**
     * 方案周期内的预置时间标识，按先后排序
     */
    public static List<DynamicObject> getTimeTagRange(Long schemeId, Long cycleType) {
        DynamicObject scheme = new AssessSchemeApplicationService().queryOne(
                "cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype", schemeId);
        // The scheme's cycle type number is tried first, and the cycleType argument is used only
        // as the id when that number is unknown and no row yields a family.
        List<String> tags = getTimeTags(scheme.getDynamicObjectCollection("periodconfentity"),
                scheme.getString("cycletype.number"), cycleType);
        // Only system-preset time stamps are read; their names are matched against the tag
        // letters.
        DynamicObject[] stamps = new HRBaseServiceHelper("hbss_timestamp")
                .query(new QFilter[]{new QFilter("issyspreset", "=", '1')});
        // Sorting by position in TIME_TAG_ALL puts a quarter scheme in the order Q1 (3), Q2 (7),
        // Q3 (12), Q4 (16).
        return Arrays.stream(stamps).filter(stamp -> tags.contains(stamp.getString("name")))
                .sorted(Comparator.comparingInt(stamp -> TIME_TAG_ALL.indexOf(stamp.getString("name"))))
                .collect(Collectors.toList());
    }

    /**
     * 周期配置行包含的时间标识（无配置行时取默认周期类型），如季度为Q1~Q4
     */
    public static List<String> getTimeTags(DynamicObjectCollection periodConfs, String defaultNumber, Long defaultId) {
        // Being a set, several rows of one cycle type add its letter only once.
        Set<String> families = new HashSet<>(4);
        for (DynamicObject periodConf : periodConfs) {
            addFamily(families, periodConf.getString("pcycletype.number"), periodConf.getLong("pcycletype.id"));
        }
        // The default is used only when no row gives a family, including when there are no rows at
        // all.
        if (families.isEmpty()) {
            addFamily(families, defaultNumber, defaultId);
        }
        // For example, families {Q, H} give Q1, Q2, H1, Q3, Q4, H2.
        return TIME_TAG_ALL.stream().filter(tag -> families.contains(tag.substring(0, 1))).collect(Collectors.toList());
    }

    private static void addFamily(Set<String> families, String number, Long id) {
        String family = getFamily(number, id);
        // A cycle type that is not recognised adds nothing.
        if (family != null) {
            families.add(family);
        }
    }

    /**
     * 周期类型的时间标识前缀：Y、H、Q、M，未知周期类型为null
     */
    public static String getFamily(String number, Long id) {
        // The number decides first; only when it is null or not one of the four keys does the
        // first letter of the id's end tag decide (e.g. "Q4" gives "Q").
        String family = number == null ? null : NUMBER_FAMILY.get(number);
        ActivityTimeStampEnums endTag = ActivityTimeStampEnums.getEndTimeStampByType(id);
        if (family == null && endTag != null) {
            family = endTag.getTag().substring(0, 1);
        }
        // The result is null when neither the number nor the id resolves.
        return family;
    }
}
