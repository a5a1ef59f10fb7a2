/*
 * Rules on the members of calibration groups: which groups an evaluation object is in, member
 * counts per group (all, without returned objects, without quit ones) and the original results
 * copied onto members when they are entered again.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupObjOCResultBo;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public class CalibGroupObjDomainService {

    private final CalibGroupObjEntityService groupObjService = new CalibGroupObjEntityService();

    /** Members whose calibration object is not returned. */
    public static QFilter notReturned() {
        return new QFilter("calibactobj.status", "!=", CalibActObjStatusEnum.RETURNED.getValue());
    }

    /** The group's members, returned objects and objects that quit the assessment left out. */
    public DynamicObject[] queryObjsWithoutQuit(long calibGroupId) {
        return groupObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("calibgroup", "=", calibGroupId), notReturned(),
            new QFilter("actevalobj.assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
    }

    public int getObjCountWithoutQuit(long calibGroupId) {
        return queryObjsWithoutQuit(calibGroupId).length;
    }

    /** All members of the group. */
    public int getObjCountByGroup(Long calibGroupId) {
        return groupObjService.queryOriginalArray("id", new QFilter[]{new QFilter("calibgroup", "=", calibGroupId)}).length;
    }

    /** Members of each group, returned objects left out; every group given has an entry. */
    public Map<Long, List<DynamicObject>> queryPersonCountByGroupid(List<Long> calibGroupIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        calibGroupIds.forEach(id -> result.put(id, new ArrayList<>(10)));
        for (DynamicObject member : groupObjService.queryOriginalArray("id,calibgroup,actevalobj",
                new QFilter[]{new QFilter("calibgroup", "in", calibGroupIds), notReturned()})) {
            result.computeIfAbsent(member.getLong("calibgroup"), k -> new ArrayList<>(10)).add(member);
        }
        return result;
    }

    /** Number of members of each group, returned objects left out. */
    public Map<Long, Integer> countGroupObjExcludeDel(List<Long> calibGroupIds) {
        Map<Long, Integer> result = new HashMap<>(16);
        queryPersonCountByGroupid(calibGroupIds).forEach((id, members) -> result.put(id, members.size()));
        return result;
    }

    /** The groups of the activity (other than the one given, 0 for none) each evaluation object is in. */
    public Map<Long, List<Long>> getCaliObjGroupIds(List<Long> actEvalObjIds, Long calibActId, long exceptGroupId) {
        return groupsOf(member -> member.getLong("calibgroup.id"), actEvalObjIds, calibActId, exceptGroupId);
    }

    /** Names of those groups, joined by commas, per evaluation object. */
    public Map<Long, String> getCaliObjGroupNames(List<Long> actEvalObjIds, Long calibActId, long exceptGroupId) {
        Map<Long, String> result = new HashMap<>(16);
        groupsOf(member -> member.getString("calibgroup.name"), actEvalObjIds, calibActId, exceptGroupId)
            .forEach((id, names) -> result.put(id, String.join(",", names)));
        return result;
    }

    private <T> Map<Long, List<T>> groupsOf(Function<DynamicObject, T> value, List<Long> actEvalObjIds, Long calibActId, long exceptGroupId) {
        DynamicObject[] members = groupObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "in", actEvalObjIds),
            new QFilter("calibactivity", "=", calibActId), new QFilter("calibgroup", "!=", exceptGroupId), notReturned()});
        return Arrays.stream(members).collect(Collectors.groupingBy(member -> member.getLong("actevalobj.id"),
            Collectors.mapping(value, Collectors.toList())));
    }

    /** Copies each object's entered original result onto its members in groups not yet completed. */
    public void updateCalibOCResult(List<CalibGroupObjOCResultBo> results) {
        Map<Long, CalibGroupObjOCResultBo> byObj = results.stream()
            .collect(Collectors.toMap(CalibGroupObjOCResultBo::getEvaObjId, Function.identity(), (a, b) -> b));
        DynamicObject[] members = groupObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("actevalobj", "in",
            new ArrayList<>(byObj.keySet())), new QFilter("calibgroup.datastatus", "!=", CalibGroupDataStatusEnum.COMPLETED.getValue())});
        for (DynamicObject member : members) {
            CalibGroupObjOCResultBo result = byObj.get(member.getLong("actevalobj.id"));
            member.set("ocsop", result.getOcsop());
            member.set("oclop", result.getOclop());
            member.set("ocsopisnull", result.isOcsopIsNull());
            member.set("ocsopscoresystem", load(result.getOcsopScoreSystemId(), "hbss_scoresystem"));
            member.set("ocsoplevel", load(result.getOcsopLevelId(), "hbss_perflevel"));
        }
        groupObjService.save(members);
    }

    static DynamicObject load(long id, String entity) {
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
