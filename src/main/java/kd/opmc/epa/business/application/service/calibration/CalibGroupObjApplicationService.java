/*
 * Application service of calibration group members: the group and its sibling groups, its
 * members and their notes, the nodes of its running flow, level options, and the latest
 * calibrated result of evaluation objects.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;

public class CalibGroupObjApplicationService {

    private final CalibGroupApplicationService groupService = new CalibGroupApplicationService();

    private final CalibGroupObjEntityService groupObjService = new CalibGroupObjEntityService();

    public DynamicObject loadCalibGroup(Long calibGroupId) {
        return calibGroupId == null ? null : groupService.loadCalibGroup(calibGroupId);
    }

    public DynamicObject[] queryGroupByCalibActivityId(Long calibActivityId) {
        return groupService.queryGroupByCalibActivityId(calibActivityId);
    }

    /** Members of the group, returned objects left out. */
    public DynamicObject[] queryCalibGroupObjById(Long calibGroupId) {
        return groupObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("calibgroup", "=", calibGroupId),
            CalibGroupObjDomainService.notReturned()});
    }

    /** Saves the note ("description") of the member a grid row shows ("calibgroupobj"). */
    public void saveCalibGroupObj(DynamicObject row) {
        DynamicObject member = groupObjService.queryOne(row.getLong("calibgroupobj"));
        if (member != null) {
            member.set("description", row.getString("description"));
            groupObjService.updateOne(member);
        }
    }

    /** Nodes of the run processes, by index. */
    public DynamicObject[] queryAllNodeByProcIds(Long[] procIds) {
        return BusinessDataServiceHelper.load("pbs_flowrunode", "id,index,nodestatus", new QFilter[]{new QFilter("flowruproc", "in", Arrays.asList(procIds))}, "index");
    }

    /** The levels of the level system as options: level seq as id and value, level name as caption. */
    public List<ComboItem> queryPerfLevelItem(Long perfLevelId) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject perfLevel = perfLevelId == null ? null : BusinessDataServiceHelper.loadSingle(perfLevelId, "hbss_perflevel");
        if (perfLevel != null) {
            for (DynamicObject level : perfLevel.getDynamicObjectCollection("entryentity")) {
                ComboItem item = new ComboItem(new LocaleString(level.getString("levelname")), level.getString("seq"));
                item.setId(level.getString("seq"));
                items.add(item);
            }
        }
        return items;
    }

    /** The result of each object's latest calibration record of a processed task. */
    public Map<Long, EvalObjCalibrateDataBO> getEvalObjCalibRecordData(List<Long> evalObjIds) {
        Map<Long, EvalObjCalibrateDataBO> result = new HashMap<>(16);
        groupService.queryLastTaskProcessedCalibRecord(evalObjIds, "actevalobj.id", "actevalobj.id").forEach((id, record) -> {
            EvalObjCalibrateDataBO bo = new EvalObjCalibrateDataBO();
            bo.setCsop(record.getBigDecimal("csop"));
            bo.setCsopisnull(record.getBoolean("csopisnull"));
            bo.setClop(record.getString("clop"));
            bo.setCsopLevel(record.getLong("csoplevel.id"));
            bo.setCalibactivityDy(record.getDynamicObject("calibactivity"));
            bo.setCalibGroupDy(record.getDynamicObject("calibgroup"));
            result.put(id, bo);
        });
        return result;
    }
}
