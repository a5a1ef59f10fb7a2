/*
 * Works out the normal distribution rule of a calibration group: the ratio rows of a rule, one
 * rule row per level set with its bounds and planned head counts, the real head count per level,
 * and the level a score maps to through a level system's score mapping.
 */
package kd.opmc.epa.business.domain.calibration.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.enums.ExpTypeEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;

public class CalibGroupNordisRuleHelper {

    private CalibGroupNordisRuleHelper() {
    }

    /** The level (its seq) the score maps to through the rule's level system and score system. */
    public static String calculateLevelSeqByScore(BigDecimal score, long norDisRuleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(norDisRuleId, "pbs_nordisrule");
        if (rule == null) {
            return null;
        }
        DynamicObject level = levelEntryByScore(rule.getLong("indperflevel.id"), rule.getLong("scoresystem.id"), score);
        return level == null ? null : level.getString("seq");
    }

    /**
     * The level row of the level system that the score falls in, by the system's score mapping for
     * that score system; null when it maps no score. "10" is a strict bound, "20" an inclusive one,
     * an empty or zero bound does not limit.
     */
    public static DynamicObject levelEntryByScore(long perfLevelId, long scoreSystemId, BigDecimal score) {
        DynamicObject perfLevel = perfLevelId == 0L ? null : BusinessDataServiceHelper.loadSingle(perfLevelId, "hbss_perflevel");
        if (perfLevel == null || score == null) {
            return null;
        }
        DynamicObject scoreMap = perfLevel.getDynamicObjectCollection("scoremapentryentity").stream()
                .filter(map -> map.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        if (scoreMap == null || "20".equals(scoreMap.getString("levelscoremap"))) {
            return null;
        }
        for (DynamicObject range : scoreMap.getDynamicObjectCollection("scoresubentryentity")) {
            if (inBound(range.getBigDecimal("maxscore"), range.getString("scoremaxoperation"), score, true)
                    && inBound(range.getBigDecimal("minscore"), range.getString("scoreminoperation"), score, false)) {
                int index = range.getInt("seq") - 1;
                List<DynamicObject> levels = perfLevel.getDynamicObjectCollection("entryentity");
                return index >= 0 && index < levels.size() ? levels.get(index) : null;
            }
        }
        return null;
    }

    private static boolean inBound(BigDecimal bound, String operation, BigDecimal score, boolean upper) {
        if (bound == null || bound.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        int compare = upper ? bound.compareTo(score) : score.compareTo(bound);
        if ("10".equals(operation)) {
            return compare > 0;
        }
        return !"20".equals(operation) || compare >= 0;
    }

    /** The ratio rows of all the rule's organisation entries, by row id, in rule order. */
    public static Map<Long, DynamicObject> getRatioRuleEntryIdObjMapByNordisrule(DynamicObject norDisRule) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        DynamicObject rule = norDisRule == null ? null : BusinessDataServiceHelper.loadSingle(norDisRule.getPkValue(), "pbs_nordisrule");
        if (rule != null) {
            for (DynamicObject orgPerf : rule.getDynamicObjectCollection("orgperfentry")) {
                orgPerf.getDynamicObjectCollection("ratioruleentry").forEach(row -> result.put(row.getLong("id"), row));
            }
        }
        return result;
    }

    /**
     * Real head count per level seq of the group's members (returned and quit ones left out): the
     * level of the task's calibration record when a task is given and has one, else the member's
     * calibrated level, else its original level. Every level of the map starts at 0.
     */
    public static Map<String, Long> getLevelSeqCountMapByPerfLevel(Map<String, String> levelNameSeqMap, long calibGroupId, Long taskId) {
        Map<String, Long> result = new LinkedHashMap<>(16);
        levelNameSeqMap.values().forEach(seq -> result.put(seq, 0L));
        Map<Long, String> recordLevels = new HashMap<>(16);
        if (taskId != null) {
            for (DynamicObject record : HRBaseServiceHelper.create("epa_calibrecord").queryOriginalArray("actevalobj,clop",
                    new QFilter[]{new QFilter("flowrutask", "=", taskId)})) {
                recordLevels.put(record.getLong("actevalobj"), record.getString("clop"));
            }
        }
        for (DynamicObject member : new CalibGroupObjDomainService().queryObjsWithoutQuit(calibGroupId)) {
            String level = recordLevels.get(member.getLong("actevalobj.id"));
            if (level == null || level.isEmpty()) {
                level = member.getString("clop");
            }
            if (level == null || level.isEmpty()) {
                level = member.getString("oclop");
            }
            if (level != null && result.containsKey(level)) {
                result.put(level, result.get(level) + 1);
            }
        }
        return result;
    }

    /**
     * One rule row per ratio row of the rule, bounds and head counts as the group sets them (its
     * "nordisruleentry" rows, by ratio row id) or else as the rule sets them; levels no ratio row
     * covers get a row without limit. The real count of a row is the sum over its levels.
     */
    public static List<CalibNorDisRuleBO> generateCalibNorDisRuleBosByNorDisRuleObj(DynamicObject calibGroupObj,
            DynamicObject norDisRuleObj, Map<String, String> levelNameSeqMap, Map<String, Long> levelSeqCountMap) {
        Map<Long, DynamicObject> groupRows = new HashMap<>(16);
        calibGroupObj.getDynamicObjectCollection("nordisruleentry").forEach(row -> groupRows.put(row.getLong("nordisruleentryid"), row));
        List<CalibNorDisRuleBO> result = new ArrayList<>(10);
        Set<String> covered = new java.util.HashSet<>(16);
        for (DynamicObject ratioRow : getRatioRuleEntryIdObjMapByNordisrule(norDisRuleObj).values()) {
            List<String> names = levelNames(ratioRow.getString("scorelevels"));
            covered.addAll(names);
            DynamicObject groupRow = groupRows.get(ratioRow.getLong("id"));
            DynamicObject bounds = groupRow != null ? groupRow : ratioRow;
            CalibNorDisRuleBO bo = newBo(names, levelNameSeqMap, levelSeqCountMap);
            bo.setExpType(ratioRow.getString("exptype"));
            bo.setOpeOne(ratioRow.getString("opeone"));
            bo.setOpeTwo(ratioRow.getString("opetwo"));
            bo.setNumOne(toInt(bounds.get("numone")));
            bo.setNumTwo(toInt(bounds.get("numtwo")));
            if (groupRow != null) {
                bo.setPersonCountOne(toInteger(groupRow.get("personcountone")));
                bo.setPersonCountTwo(toInteger(groupRow.get("personcounttwo")));
            }
            result.add(bo);
        }
        for (String name : levelNameSeqMap.keySet()) {
            if (!covered.contains(name)) {
                CalibNorDisRuleBO bo = newBo(java.util.Collections.singletonList(name), levelNameSeqMap, levelSeqCountMap);
                bo.setExpType(ExpTypeEnum.NO_LIMIT_OPT.getValue());
                result.add(bo);
            }
        }
        return result;
    }

    private static CalibNorDisRuleBO newBo(List<String> names, Map<String, String> levelNameSeqMap, Map<String, Long> levelSeqCountMap) {
        CalibNorDisRuleBO bo = new CalibNorDisRuleBO();
        bo.setScoreLevels(String.join(",", names));
        List<Integer> seqs = names.stream().map(levelNameSeqMap::get).filter(seq -> seq != null && !seq.isEmpty())
                .map(Integer::valueOf).collect(Collectors.toList());
        bo.setPerfLevelSeqList(seqs);
        bo.setRealPersonCount(seqs.stream().mapToInt(seq -> levelSeqCountMap.getOrDefault(String.valueOf(seq), 0L).intValue()).sum());
        return bo;
    }

    /** Level names of a ratio row: a JSON array, or names separated by commas. */
    private static List<String> levelNames(String scoreLevels) {
        if (scoreLevels == null || scoreLevels.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        if (scoreLevels.trim().startsWith("[")) {
            return JSON.parseArray(scoreLevels, String.class);
        }
        List<String> names = new ArrayList<>(4);
        for (String name : scoreLevels.split(",")) {
            names.add(name.trim());
        }
        return names;
    }

    private static Integer toInteger(Object value) {
        return value == null || value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim()).intValue();
    }

    private static int toInt(Object value) {
        Integer result = toInteger(value);
        return result == null ? 0 : result;
    }
}
