/*
 * Rules of the performance calibration node of an assessment activity: adding performance files
 * as evaluation objects (at calibration or at performance summary), confirming and resetting the
 * calibration of objects, the calibration activities and groups they take part in, and level names.
 */
package kd.opmc.epa.business.domain.perfcalibration.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessTaskEnum;

public class PerfCalibrationDomainService {

    /**
     * Resource app name passed to every ResManager.loadKDString call in this class, so each
     * message is looked up in that app's resources.
     */
    private static final String APP = "opmc-epa-business";

    /**
     * Entity of the assessment activity's evaluation objects; it is loaded, filtered and created
     * by several methods below.
     */
    private static final String EVAL_OBJ = "epa_actevalobj";

    /** Whether none of the objects is in a calibration group that is calibrating or completed. */
    public boolean isCanInputCalibcationResult(List<Long> evalObjIds) {
        // The members of all objects are merged into one stream. An empty id list, or objects in
        // no group, give true, because noneMatch on an empty stream is true. A single member whose
        // group is calibrating or completed makes the answer false.
        return queryTakePartInPerfCaliData(evalObjIds).values().stream().flatMap(List::stream)
            .map(member -> member.getString("calibgroup.datastatus")).noneMatch(status ->
                CalibGroupDataStatusEnum.CALIBING.getValue().equals(status) || CalibGroupDataStatusEnum.COMPLETED.getValue().equals(status));
    }

    /** The calibration group members of each object (returned objects left out). */
    public Map<Long, List<DynamicObject>> queryTakePartInPerfCaliData(List<Long> evalObjIds) {
        // Members are grouped by the evaluation object id read through their reference. An object
        // with no members gets no key, so callers must allow for a missing entry
        // (calibrationConfirmed uses getOrDefault).
        return Arrays.stream(new CalibGroupObjEntityService().loadDynamicObjectArray(new QFilter[]{
            new QFilter("actevalobj", "in", evalObjIds), CalibGroupObjDomainService.notReturned()}))
            .collect(Collectors.groupingBy(member -> member.getLong("actevalobj.id")));
    }

    /** The calibration objects of each evaluation object (returned ones left out), with their activity. */
    public Map<Long, List<DynamicObject>> queryCalibActivityObj(List<Long> evalObjIds) {
        // This is the same grouping as for calibration groups, but over calibration activity
        // objects, and it shares the not-returned condition of calibActObjs.
        return Arrays.stream(calibActObjs(new QFilter("actevalobj", "in", evalObjIds)))
            .collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.id")));
    }

    /** One calibration object per calibration activity the assessment activity's objects take part in. */
    public DynamicObject[] queryCalibActivityObjByActId(Long activityId) {
        // Objects are keyed by calibration activity id, and putIfAbsent keeps the first one loaded
        // for each. For example, five objects spread over two calibration activities give two
        // entries.
        Map<Long, DynamicObject> byCalibActivity = new HashMap<>(16);
        for (DynamicObject obj : calibActObjs(new QFilter("actevalobj.activity", "=", activityId))) {
            byCalibActivity.putIfAbsent(obj.getLong("calibactivity.id"), obj);
        }
        // The order of the array follows HashMap iteration, not load order.
        return byCalibActivity.values().toArray(new DynamicObject[0]);
    }

    /**
     * Every lookup of calibration activity objects adds the not-returned status condition to the
     * caller's filter.
     */
    private static DynamicObject[] calibActObjs(QFilter filter) {
        return new CalibActObjEntityService().loadDynamicObjectArray(new QFilter[]{filter,
            new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())});
    }

    /** The modal list of the object's calibration records of processed tasks, newest first. */
    public ListShowParameter requireCaliRecordParameter(Long evalObjId) {
        // Single-select lookup of calibration records, opened modally by listParameter.
        ListShowParameter parameter = listParameter("epa_calibrecordlist", false);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("actevalobj", "=", evalObjId));
        // Only records whose flow task is processed are listed.
        filters.add(new QFilter("flowrutask.taskstatus", "=", EvaluatingProcessTaskEnum.PROCESSED.getCode()));
        // The order string sorts the list by modifytime, newest first.
        parameter.setListFilterParameter(new ListFilterParameter(filters, "modifytime desc"));
        // The object is loaded only for the person name in the caption. When it no longer exists,
        // the caption gets an empty name instead of failing.
        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(evalObjId, EVAL_OBJ);
        parameter.setCaption(ResManager.loadKDString("{0}的校准记录", "PerfCalibrationDomainService_0", APP,
            evalObj == null ? "" : evalObj.getString("person.name")));
        return parameter;
    }

    /**
     * The picker of performance files that are not yet objects of the activity; "1" picks files to
     * add at calibration, any other type files to add at performance summary.
     */
    public ListShowParameter requireFileParameter(Long activityId, String type) {
        ListShowParameter parameter = listParameter("pmd_perffile", true);
        // Collects the files already used by objects of the activity that have not exited, so the
        // file of an exited object can be picked again.
        List<Long> taken = Arrays.stream(BusinessDataServiceHelper.load(EVAL_OBJ, "perffile", new QFilter[]{
            new QFilter("activity", "=", activityId), new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())}))
            .map(obj -> obj.getLong("perffile.id")).collect(Collectors.toList());
        // The condition is added to the filter list already held by the parameter's list filter
        // parameter, next to any filters it carries.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", taken));
        // Only the caption depends on type; the filter is the same for both kinds of picker.
        parameter.setCaption("1".equals(type) ? ResManager.loadKDString("添加校准对象", "PerfCalibrationDomainService_1", APP)
            : ResManager.loadKDString("添加汇总对象", "PerfCalibrationDomainService_2", APP));
        return parameter;
    }

    /**
     * Settings shared by both lookups: the bos_listf7 list form showing the given bill form,
     * opened as a modal, with setHasRight on and single or multiple selection as asked.
     */
    private static ListShowParameter listParameter(String billFormId, boolean multi) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multi);
        parameter.setHasRight(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** Adds the files as objects of the activity at calibration, marked as added there; returns the failures. */
    public int checkEvalObjectAndSave(List<Long> perfFileIds, Long activityId, StringBuilder message, int nodeIndex) {
        // Differs from the summary variant only in the node: CALIBRATING, which also sets
        // iscalibadd to true on each new object.
        return addEvalObjects(perfFileIds, activityId, message, nodeIndex, AssessNodeStatusEnum.CALIBRATING);
    }

    /** Adds the files as objects of the activity at performance summary; returns the failures. */
    public int checkEvalObjectAndSaveByPerfSum(List<Long> perfFileIds, Long activityId, StringBuilder message, int nodeIndex) {
        // Same as checkEvalObjectAndSave but at the MPING node, so iscalibadd is false on the new
        // objects.
        return addEvalObjects(perfFileIds, activityId, message, nodeIndex, AssessNodeStatusEnum.MPING);
    }

    private int addEvalObjects(List<Long> perfFileIds, Long activityId, StringBuilder message, int nodeIndex, AssessNodeStatusEnum node) {
        // Holds the requested files that already back a not-exited object of this activity. Each
        // file added in the loop joins this set, so a file met a second time is refused like an
        // existing one.
        Set<Long> taken = Arrays.stream(BusinessDataServiceHelper.load(EVAL_OBJ, "perffile", new QFilter[]{
            new QFilter("activity", "=", activityId), new QFilter("perffile", "in", perfFileIds),
            new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())}))
            .map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
        // The activity and the current user are read once and shared by every new object.
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(activityId, "epa_activity");
        Object user = RequestContext.get().getCurrUserId();
        List<DynamicObject> added = new ArrayList<>(perfFileIds.size());
        // Files that no longer exist are not loaded, so they are neither added nor reported, but
        // they still count in the returned failures.
        for (DynamicObject file : BusinessDataServiceHelper.load(perfFileIds.toArray(), EntityMetadataCache.getDataEntityType("pmd_perffile"))) {
            // Set.add returns false when the id is already present. For example, with files A and
            // B where A already backs an object, A gets a message line and B is added.
            if (!taken.add(file.getLong("id"))) {
                message.append(ResManager.loadKDString("{0}（{1}）：已是本考核活动的评估对象。", "PerfCalibrationDomainService_3", APP,
                    file.getString("name"), file.getString("billno"))).append("\r\n");
                continue;
            }
            DynamicObject evalObj = BusinessDataServiceHelper.newDynamicObject(EVAL_OBJ);
            // Copies the file's person, organisation, position and employee references onto the
            // object unchanged.
            for (String field : Arrays.asList("person", "affiliateadminorg", "empposrel", "employee")) {
                evalObj.set(field, file.get(field));
            }
            evalObj.set("perffile", file);
            evalObj.set("perforg", file.get("pmdorg"));
            evalObj.set("activity", activity);
            // A new object starts in progress at the given node and that node's status.
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode", node.getNodeId());
            evalObj.set("nodestatus", node.getStatus());
            evalObj.set("nodeindex", nodeIndex);
            // Only objects added at calibration are flagged, which tells them apart from those
            // added at summary.
            evalObj.set("iscalibadd", node == AssessNodeStatusEnum.CALIBRATING);
            evalObj.set("ressyncstatus", "10");
            evalObj.set("creator", user);
            evalObj.set("modifier", user);
            evalObj.set("createtime", new Date());
            evalObj.set("modifytime", new Date());
            added.add(evalObj);
        }
        // All new objects are saved in one call after the loop. Save is called even when nothing
        // was added.
        SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        // Failures are counted as requested minus added. For example, 5 files with 2 already
        // objects give 3 added and a return of 2, with 2 message lines.
        return perfFileIds.size() - added.size();
    }

    /**
     * Completes calibration of the objects: each calibrating object takes its latest calibrated
     * result as its final result and is calibrated, with an activity record. Objects not
     * calibrating, or in a group still calibrating, fail.
     */
    public int calibrationConfirmed(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        // The ids are used for the bulk lookups below; changeNode reloads the objects by these
        // ids, so the caller's copies are not what is saved.
        List<Long> ids = Arrays.stream(evalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Latest calibration results of all objects are fetched in one call before the loop, keyed
        // by object id.
        Map<Long, EvalObjCalibrateDataBO> results = new CalibGroupObjApplicationService().getEvalObjCalibRecordData(ids);
        // Group memberships are loaded once here and looked up per object inside the check.
        Map<Long, List<DynamicObject>> groups = queryTakePartInPerfCaliData(ids);
        // Records are filled inside the check, so only objects that pass get one. They are saved
        // after changeNode has saved the objects.
        List<DynamicObject> records = new ArrayList<>(ids.size());
        int failures = changeNode(message, ids, activityId, AssessNodeStatusEnum.CALIBRATING, AssessNodeStatusEnum.CALIBRATED, evalObj -> {
            // getOrDefault covers objects in no calibration group; such an object is never held
            // back by this check.
            boolean calibrating = groups.getOrDefault(evalObj.getLong("id"), new ArrayList<>(0)).stream()
                .anyMatch(member -> CalibGroupDataStatusEnum.CALIBING.getValue().equals(member.getString("calibgroup.datastatus")));
            if (calibrating) {
                return ResManager.loadKDString("所在校准组正在校准中。", "PerfCalibrationDomainService_4", APP);
            }
            EvalObjCalibrateDataBO result = results.get(evalObj.getLong("id"));
            // Without a calibration result the final result fields are left as they were, but the
            // object is still confirmed and recorded.
            if (result != null) {
                result.putCalibResultOn(evalObj);
                evalObj.set("fsop", result.getCsop());
                evalObj.set("fsopisnull", result.isCsopisnull());
                evalObj.set("flop", result.getClop());
                evalObj.set("floplevel", result.getCsopLevel());
                // Marks the calibrated score as the source of the final score.
                evalObj.set("fsopsource", "csop");
            }
            evalObj.set("nodeindex", nodeIndex);
            // changeNode sets the same status again after the check; this earlier set lets the
            // record built on the next line see the calibrated state.
            evalObj.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
            records.add(EvalObjUtils.addActivityRecord(nodeIndex, evalObj, new Date(), RequestContext.get().getCurrUserId()));
            // Null tells changeNode there is no reason against the move.
            return null;
        });
        // One save for all records, after every object has been processed.
        new ActivityObjRecordEntityService().save(records.toArray(new DynamicObject[0]));
        return failures;
    }

    /** Calibrated objects of the activity go back to calibrating (their record dropped); others fail. */
    public int calibrationReset(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        List<Long> ids = Arrays.stream(evalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        return changeNode(message, ids, activityId, AssessNodeStatusEnum.CALIBRATED, AssessNodeStatusEnum.CALIBRATING, evalObj -> {
            // Only the node index is reset here; the final result written at confirmation is not
            // cleared.
            evalObj.set("nodeindex", nodeIndex);
            // The object's calibrated records are deleted inside the check, one delete per object,
            // before changeNode saves the object.
            DeleteServiceHelper.delete(ActivityObjRecordEntityService.ENTITY, new QFilter[]{new QFilter("actevalobj", "=", evalObj.getLong("id")),
                new QFilter("assessnode", "=", AssessNodeStatusEnum.CALIBRATED.getNodeId()),
                new QFilter("nodestatus", "=", AssessNodeStatusEnum.CALIBRATED.getStatus())});
            return null;
        });
    }

    /**
     * Moves the in-progress objects of the activity that stand at "from" to "to", when the check
     * (which may change the object) gives no reason against it; the others fail with a line in
     * message. Returns the failures.
     */
    private int changeNode(StringBuilder message, List<Long> ids, Long activityId, AssessNodeStatusEnum from,
            AssessNodeStatusEnum to, java.util.function.Function<DynamicObject, String> check) {
        // Objects are reloaded by id. Ids with no object are not in the array, so they count as
        // failures without a message line.
        DynamicObject[] evalObjs = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(EVAL_OBJ));
        List<DynamicObject> changed = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            // The left operand is a primitive long, so activityId is unboxed, and a null
            // activityId throws NullPointerException. Because the conditional short-circuits,
            // check runs only for objects of this activity that are in progress at the from node
            // and status. Its side effects (records, deletes) happen only for those.
            String reason = evalObj.getLong("activity.id") != activityId
                || !AssessStausEnum.HAVE_IN_HAND.getStatus().equals(evalObj.getString("assessstaus"))
                || evalObj.getLong("assessnode.id") != from.getNodeId() || !from.getStatus().equals(evalObj.getString("nodestatus"))
                ? ResManager.loadKDString("评估对象已不在“{0}”列表。", "PerfCalibrationDomainService_5", APP, from.getText())
                : check.apply(evalObj);
            if (reason != null) {
                // Each failure adds one line, such as "name（number）：reason", ended by CRLF.
                message.append(evalObj.getString("person.name")).append("（").append(evalObj.getString("person.number"))
                    .append("）：").append(reason).append("\r\n");
                continue;
            }
            // Only the node status moves; assessnode stays as it was.
            evalObj.set("nodestatus", to.getStatus());
            evalObj.set("modifytime", new Date());
            changed.add(evalObj);
        }
        // Only objects that passed are saved, in one call.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        // For example, 4 ids with one at another node and one in a calibrating group give 2
        // changed and a return of 2.
        return ids.size() - changed.size();
    }

    /** Summary level system ("sumPerfLevel") and score system ("scoreSystem") of the activity. */
    public Map<String, Long> reqPerfSumScoreAndLevel(DynamicObject activity) {
        // Both ids come from the summary result settings of the activity, found by its id.
        PerfSumResultSetBo setBo = new PerfSumResultDomainService().getPerfSumDataDealSetByActivityId(activity.getLong("id"), false);
        Map<String, Long> result = new HashMap<>(4);
        result.put("sumPerfLevel", setBo.getPerfLevelId());
        result.put("scoreSystem", setBo.getScoreSystemId());
        return result;
    }

    /** All level systems by id. */
    public Map<Long, DynamicObject> requirePerfLevel() {
        // Loads every level system with only its id and level entries; if an id came twice, the
        // merge keeps the first.
        return Arrays.stream(BusinessDataServiceHelper.load("hbss_perflevel", "id,entryentity.seq,entryentity.levelname", new QFilter[0]))
            .collect(Collectors.toMap(level -> level.getLong("id"), level -> level, (a, b) -> a));
    }

    /** The name of the level of that seq in the level system; the seq itself when there is none. */
    public String requireLevelNameBySeq(DynamicObject perfLevel, String seq) {
        // A null level system or seq returns seq unchanged, which is null when seq is null.
        if (perfLevel == null || seq == null) {
            return seq;
        }
        // The entry seq is read as a string and compared with the given seq, and the first match
        // wins. When nothing matches, the seq text itself is shown.
        return perfLevel.getDynamicObjectCollection("entryentity").stream().filter(level -> seq.equals(level.getString("seq")))
            .map(level -> level.getString("levelname")).findFirst().orElse(seq);
    }
}
