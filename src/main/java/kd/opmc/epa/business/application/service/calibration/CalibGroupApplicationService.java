/*
 * Application service of calibration groups: creating (by organisation or by copying), deleting,
 * their members, their calibration flow (a flow definition numbered like the group), the run state
 * of that flow, calibration records of tasks, and the check of results against the group's normal
 * distribution rule.
 * Members also join from the activity's calibration objects; the flow's tasks are submitted,
 * returned and handed to other handlers, and a group can be ended before its flow is done.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.opmc.epa.business.domain.calibration.entity.AddFromAnotherGroupResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyEntryBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupDeleteResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupNewByAdminOrgBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleColValBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupConformToEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.ExpTypeEnum;
import kd.opmc.epa.business.domain.calibration.enums.OperatorEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.calibration.CalibAdminOrgRadioGroupEnum;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Groups are built from an activity (one per organisation) or from a source group by the private
 * newGroup, which saves the group first so that saveFlow can then store a flow definition and save
 * the group again with it. Members are always made by newMember from calibration objects of the
 * activity, starting with the object's original result and an empty calibrated one. Task records
 * saved through saveCalibRecordByTaskId copy their results onto the members, and the distribution
 * check reads the members' levels through ruleRows and judges each rule row with fits. The entity
 * services held in fields are shared by all methods of an instance.
 */
public class CalibGroupApplicationService {

    /**
     * Resource project passed to every ResManager.loadKDString of this class together with its
     * message key.
     */
    private static final String APP = "opmc-epa-business";

    /**
     * Shared by all instances: loads records of epa_calibrecord by task or by a chosen field, and
     * saves them.
     */
    private static final HRBaseServiceHelper RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");

    /** Settings a new group takes from its activity, or a copied group from its source group. */
    private static final List<String> SETTINGS = Arrays.asList("calibitem", "calibway", "perflevel", "scoresystem",
        "nordisrule", "scaletype", "dividetype", "dealway", "org", "year");

    /**
     * Reads and saves the groups themselves; loadCalibGroup, newGroup, saveFlow and the status
     * changes all go through it.
     */
    private final CalibGroupEntityService groupService = new CalibGroupEntityService();

    /**
     * Member rows of the groups: looked up by group or activity, and saved after joining or after
     * a task's records change them.
     */
    private final CalibGroupObjEntityService groupObjService = new CalibGroupObjEntityService();

    private final CalibActObjEntityService actObjService = new CalibActObjEntityService();

    private final CalibGroupObjDomainService groupObjDomainService = new CalibGroupObjDomainService();

    private final FlowDefProcEntityService flowService = new FlowDefProcEntityService();

    /**
     * Ids with no group simply give no row, so callers such as finishCalibGroup act only on groups
     * that still exist.
     */
    public DynamicObject[] queryGroupById(List<Long> calibGroupIds) {
        return groupService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", calibGroupIds)});
    }

    /**
     * deleteCalibGroup treats a null result as a group that no longer exists; the other callers
     * use the result directly.
     */
    public DynamicObject loadCalibGroup(long calibGroupId) {
        return groupService.queryOne(calibGroupId);
    }

    /** The group with its rule, level system, divide type, rounding and rule rows. */
    public DynamicObject queryRatioConfigInfoByCalibGroupId(Long calibGroupId) {
        // A null id returns null without querying.
        return calibGroupId == null ? null : loadCalibGroup(calibGroupId);
    }

    /** The groups of the activity, by number. */
    public DynamicObject[] queryGroupByCalibActivityId(Long calibActivityId) {
        // Only id and name are loaded; newGroup uses the number of rows to pick the next group
        // number.
        return BusinessDataServiceHelper.load(CalibGroupEntityService.ENTITY, "id,name",
            new QFilter[]{new QFilter("calibactivity", "=", calibActivityId)}, "number");
    }

    /** Calibration objects of the activity, returned ones left out. */
    public int countCalibActivityObj(Long calibActivityId) {
        // Counts distinct ids, because activityObjIds collects into a set.
        return activityObjIds(calibActivityId).size();
    }

    /** Calibration objects of the activity that are in no group. */
    public int countObjNotInGroup(Long calibActivityId) {
        // Starts from the activity's non-returned objects and removes each one that has a member
        // row in any group of the activity; for 10 objects of which 7 are members, 3 are left.
        Set<Long> ids = activityObjIds(calibActivityId);
        for (DynamicObject member : groupObjService.queryOriginalArray("calibactobj",
                new QFilter[]{new QFilter("calibactivity", "=", calibActivityId)})) {
            // A member row whose object is not in the set, such as a returned one, removes
            // nothing.
            ids.remove(member.getLong("calibactobj"));
        }
        return ids.size();
    }

    /**
     * Ids of the activity's calibration objects whose status is not RETURNED.
     */
    private Set<Long> activityObjIds(Long calibActivityId) {
        return Arrays.stream(actObjService.queryOriginalArray("id", new QFilter[]{new QFilter("calibactivity", "=", calibActivityId),
            new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())}))
            .map(row -> row.getLong("id")).collect(Collectors.toSet());
    }

    public Map<Long, Integer> countGroupObjExcludeDel(List<Long> calibGroupIds) {
        return groupObjDomainService.countGroupObjExcludeDel(calibGroupIds);
    }

    /** Score systems the level system maps scores of. */
    public List<Long> getScoreSystemOfLevelMap(long perfLevelId) {
        DynamicObject perfLevel = BusinessDataServiceHelper.loadSingle(perfLevelId, "hbss_perflevel");
        // A missing level system gives an empty list; distinct keeps each score system once, in
        // the order of the first map row naming it.
        return perfLevel == null ? new ArrayList<>(0) : perfLevel.getDynamicObjectCollection("scoremapentryentity").stream()
            .map(map -> map.getLong("scoresystem.id")).distinct().collect(Collectors.toList());
    }

    /** Members of the group, returned and quit ones left out. */
    public DynamicObject[] queryCalibGroupObjsByCalibGroupId(Long calibGroupId) {
        return groupObjDomainService.queryObjsWithoutQuit(calibGroupId);
    }

    /** Calibration records of the task. */
    public DynamicObject[] queryCalibRecordsByTaskId(Long taskId) {
        // Every record of the task, whatever the state of its results.
        return RECORD_SERVICE.loadDynamicObjectArray(new QFilter[]{new QFilter("flowrutask", "=", taskId)});
    }

    /** The latest record of a processed task per value of keyField, for records whose filterField is one of the ids. */
    public Map<Long, DynamicObject> queryLastTaskProcessedCalibRecord(List<Long> ids, String keyField, String filterField) {
        // Keys are values of keyField and filterField is the field matched against ids; both are
        // field names of epa_calibrecord, and only records whose task is processed count.
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Sorting by task id makes later tasks overwrite earlier ones in the map: records of tasks
        // 5 and 9 for the same key leave task 9's.
        for (DynamicObject record : Arrays.stream(RECORD_SERVICE.loadDynamicObjectArray(new QFilter[]{
                new QFilter(filterField, "in", ids), new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode())}))
                .sorted(Comparator.comparingLong(row -> row.getLong("flowrutask.id"))).collect(Collectors.toList())) {
            result.put(record.getLong(keyField), record);
        }
        return result;
    }

    /**
     * Saves the task's records (a record replaces the task's earlier one of the same evaluation
     * object) and copies their results onto the group's members.
     */
    public void saveCalibRecordByTaskId(List<DynamicObject> calibRecords, Long taskId, Long calibGroupId) {
        // The task and group are loaded once and set on every record below.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pbs_flowrutask");
        DynamicObject group = loadCalibGroup(calibGroupId);
        Map<Long, Object> oldIds = new HashMap<>(16);
        // Maps each evaluation object to the key of the task's record already saved for it.
        Arrays.stream(queryCalibRecordsByTaskId(taskId)).forEach(old -> oldIds.put(old.getLong("actevalobj"), old.getPkValue()));
        Map<Long, DynamicObject> members = new HashMap<>(16);
        // All members of the group, keyed by evaluation object, so a record finds its member
        // without another query.
        Arrays.stream(groupObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("calibgroup", "=", calibGroupId)}))
            .forEach(member -> members.put(member.getLong("actevalobj"), member));
        Date now = new Date();
        for (DynamicObject record : calibRecords) {
            long actEvalObjId = record.getLong("actevalobj");
            // Taking over the earlier record's key makes the save replace it instead of adding a
            // second record of the task for the same object.
            if (oldIds.containsKey(actEvalObjId)) {
                record.set("id", oldIds.get(actEvalObjId));
            }
            record.set("flowrutask", task);
            record.set("calibgroup", group);
            record.set("modifytime", now);
            DynamicObject member = members.get(actEvalObjId);
            // A record for an object that is not a member of the group is saved but changes no
            // member.
            if (member != null) {
                // The calibrated score, level text, empty-score flag, score system and level move
                // to the member, so the group always shows the latest task result.
                for (String field : Arrays.asList("csop", "clop", "csopisnull", "csopscoresystem", "csoplevel")) {
                    member.set(field, record.get(field));
                }
            }
        }
        // Records are saved before members; every loaded member is saved, whether a record changed
        // it or not.
        RECORD_SERVICE.save(calibRecords.toArray(new DynamicObject[0]));
        groupObjService.save(members.values().toArray(new DynamicObject[0]));
    }

    /** Members of the given calibration objects leave the group. */
    public void exitGroup(Object[] calibActObjIds, Long calibGroupId, Long calibActId) {
        // Deletes only rows matching group, activity and object at once; ids that are not members
        // of that group delete nothing.
        DeleteServiceHelper.delete(CalibGroupObjEntityService.ENTITY, new QFilter[]{new QFilter("calibgroup", "=", calibGroupId),
            new QFilter("calibactivity", "=", calibActId), new QFilter("calibactobj", "in", Arrays.asList(calibActObjIds))});
    }

    /** The members of the other groups join the group, those already in it excepted. */
    public AddFromAnotherGroupResBO addGroupObjFromAnotherGroup(long calibGroupId, List<Long> fromGroupIds) {
        // The group is loaded once and becomes the group of every new member.
        DynamicObject group = loadCalibGroup(calibGroupId);
        // Evaluation objects already in the target group; the set grows as members join, so an
        // object present in two source groups joins once and the second one is reported as a
        // failure.
        Set<Long> inGroup = Arrays.stream(groupObjService.queryOriginalArray("actevalobj",
            new QFilter[]{new QFilter("calibgroup", "=", calibGroupId)})).map(row -> row.getLong("actevalobj")).collect(Collectors.toSet());
        List<DynamicObject> added = new ArrayList<>(10);
        List<String> failMsg = new ArrayList<>(10);
        // Returned members of the source groups are left out entirely and count neither as joined
        // nor as failed.
        for (DynamicObject member : groupObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("calibgroup", "in", fromGroupIds),
                CalibGroupObjDomainService.notReturned()})) {
            if (inGroup.add(member.getLong("actevalobj.id"))) {
                added.add(newMember(group, member.getDynamicObject("calibactobj")));
            } else {
                failMsg.add(ResManager.loadKDString("{0}（{1}）：已在当前校准组中。", "CalibGroupApplicationService_0", APP,
                    member.getString("person.name"), member.getString("person.number")));
            }
        }
        groupObjService.save(added.toArray(new DynamicObject[0]));
        AddFromAnotherGroupResBO result = new AddFromAnotherGroupResBO();
        // Counts the group ids passed in, not the groups found; for sources holding 3 members of
        // which 1 is already in the target, success is 2 and fail is 1.
        result.setGroupCount(fromGroupIds.size());
        result.setSuccessCount(added.size());
        result.setFailCount(failMsg.size());
        result.setFailMsg(failMsg);
        return result;
    }

    /** A member of the group for the calibration object, with the object's original result. */
    private static DynamicObject newMember(DynamicObject group, DynamicObject calibActObj) {
        // Uses its own entity service because the method is static.
        DynamicObject member = new CalibGroupObjEntityService().generateEmptyDynamicObject();
        DynamicObject actEvalObj = calibActObj.getDynamicObject("actevalobj");
        member.set("calibgroup", group);
        member.set("calibactivity", group.get("calibactivity"));
        member.set("calibactobj", calibActObj);
        member.set("actevalobj", actEvalObj);
        // Person, file and position come from the evaluation object, and its result fields become
        // the member's original result (the o-prefixed fields).
        for (String field : Arrays.asList("person", "perffile", "empposrel", "ocsop", "oclop", "ocsopisnull", "ocsopscoresystem", "ocsoplevel")) {
            member.set(field, actEvalObj.get(field));
        }
        // Marks the calibrated score as not yet set until a task record fills it.
        member.set("csopisnull", Boolean.TRUE);
        return member;
    }

    /**
     * One group per organisation: settings from the activity, a one-node calibration flow handled
     * by the given user, and as members the activity's objects of that organisation (and, when
     * asked, of its sub-organisations).
     */
    public void newGroup(List<CalibGroupNewByAdminOrgBO> groups, CalibAdminOrgRadioGroupEnum radioGroupEnum) {
        // Each entry is handled on its own: its own activity, group, flow and members.
        for (CalibGroupNewByAdminOrgBO bo : groups) {
            DynamicObject activity = BusinessDataServiceHelper.loadSingle(bo.getCalibActivityId(), "epa_calibactivity");
            // The group is already saved here, with its number; saveFlow below saves it again with
            // the organisation and flow set.
            DynamicObject group = newGroup(activity, bo.getGroupName());
            DynamicObject adminOrg = BusinessDataServiceHelper.loadSingle(bo.getAdminOrgId(), "haos_adminorghr");
            group.set("adminorg", adminOrg);
            // A single calibration node with sequence 1, handled only by the entry's deal user.
            CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
            node.setNodeName(ResManager.loadKDString("校准", "CalibGroupApplicationService_1", APP));
            node.setNodeSeq(1);
            node.setNodeTypeId(NodeTypeConstants.CALIBRATION_CALIBRATE);
            node.setUserIdList(Collections.singletonList(bo.getDealUserId()));
            saveFlow(group, Collections.singletonList(node));
            // Without an organisation there is no number to match, so only an exact organisation
            // id match can make a member.
            String orgNumber = adminOrg == null ? null : adminOrg.getString("number");
            List<DynamicObject> members = new ArrayList<>(10);
            // Every non-returned object of the activity is read again for each entry and tested
            // against that entry's organisation.
            for (DynamicObject calibActObj : actObjService.loadDynamicObjectArray(new QFilter[]{
                    new QFilter("calibactivity", "=", bo.getCalibActivityId()),
                    new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())})) {
                DynamicObject org = calibActObj.getDynamicObject("actevalobj.affiliateadminorg");
                // An object is in when its organisation is the chosen one, or, with
                // CONTAIN_SUB_ORG, when the chosen number is one of the "!"-separated parts of its
                // structlongnumber: "A!B!C" with number "B" joins, number "BC" does not.
                boolean inOrg = org != null && (org.getLong("id") == bo.getAdminOrgId()
                    || radioGroupEnum == CalibAdminOrgRadioGroupEnum.CONTAIN_SUB_ORG && orgNumber != null && org.getString("structlongnumber") != null
                    && Arrays.asList(org.getString("structlongnumber").split("!")).contains(orgNumber));
                if (inOrg) {
                    members.add(newMember(group, calibActObj));
                }
            }
            groupObjService.save(members.toArray(new DynamicObject[0]));
        }
    }

    /** A saved group of the activity, waiting for calibration, with the settings of the source (the activity or a group). */
    private DynamicObject newGroup(DynamicObject source, String name) {
        // A group carries its activity in calibactivity; for an activity that field is null and
        // the source is itself the activity.
        DynamicObject activity = source.getDynamicObject("calibactivity") == null ? source : source.getDynamicObject("calibactivity");
        DynamicObject group = groupService.generateEmptyDynamicObject();
        // Copies the ten shared settings and adds a new row for each normal distribution rule row
        // of the source.
        SETTINGS.forEach(field -> group.set(field, source.get(field)));
        for (DynamicObject row : source.getDynamicObjectCollection("nordisruleentry")) {
            HRDynamicObjectUtils.copy(row, group.getDynamicObjectCollection("nordisruleentry").addNew());
        }
        group.set("calibactivity", activity);
        group.set("name", name);
        // A new group starts waiting for calibration, the only state deleteCalibGroup accepts.
        group.set("datastatus", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue());
        // The number is the activity number, "-" and a three-digit counter starting after the
        // count of existing groups: activity "CA01" with 2 groups tries "CA01-003", then
        // "CA01-004" if that is taken, so gaps left by deletions cause no clash.
        int next = queryGroupByCalibActivityId(activity.getLong("id")).length + 1;
        String number;
        do {
            number = activity.getString("number") + "-" + String.format("%03d", next++);
        } while (groupService.isExists(new QFilter[]{new QFilter("number", "=", number)}));
        group.set("number", number);
        group.set("createtime", new Date());
        // Saved before its flow so saveFlow can number the flow after it.
        groupService.saveOne(group);
        return group;
    }

    /** New groups with the source group's settings and flow, each with its own name and handlers. */
    public void copyGroup(CalibGroupCopyBo copyBo) {
        DynamicObject source = loadCalibGroup(copyBo.getSourceGroupId());
        // The source's nodes are read once and shared by all copies.
        List<CalibrationFlowNodeBo> nodes = flowNodes(source);
        for (CalibGroupCopyEntryBO entry : copyBo.getGroupEntrys()) {
            DynamicObject group = newGroup(source, entry.getGroupName());
            List<CalibrationFlowNodeBo> copies = new ArrayList<>(nodes.size());
            for (CalibrationFlowNodeBo node : nodes) {
                // A fresh node without the source node's id, so saveFlow writes new rows.
                CalibrationFlowNodeBo copy = new CalibrationFlowNodeBo();
                copy.setNodeName(node.getNodeName());
                copy.setNodeSeq(node.getNodeSeq());
                copy.setNodeTypeId(node.getNodeTypeId());
                // Handlers are chosen per copy by the source node id; a missing map, a missing
                // entry or 0 keeps the source node's handlers, any other id becomes the only
                // handler.
                Long user = entry.getNodeUserIdMap() == null ? null : entry.getNodeUserIdMap().get(node.getId());
                copy.setUserIdList(user == null || user == 0L ? node.getUserIdList() : Collections.singletonList(user));
                copies.add(copy);
            }
            // Members are not copied; the new groups start with none.
            saveFlow(group, copies);
        }
    }

    /** Deletes the groups waiting for calibration, with their members and flow; others are refused. */
    public List<CalibGroupDeleteResBO> deleteCalibGroup(List<Long> calibGroupIds) {
        List<CalibGroupDeleteResBO> result = new ArrayList<>(calibGroupIds.size());
        for (Long id : calibGroupIds) {
            DynamicObject group = loadCalibGroup(id);
            CalibGroupDeleteResBO res = new CalibGroupDeleteResBO();
            // Only an existing group waiting for calibration is deleted; for ids [1, 2] with group
            // 2 calibrating, 1 is deleted and 2 gets the refusal message.
            res.setDeleteSuccess(group != null && CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(group.getString("datastatus")));
            if (group == null) {
                res.setMessage(ResManager.loadKDString("校准组已不存在，请刷新页面。", "CalibGroupApplicationService_2", APP));
            } else if (!res.getDeleteSuccess()) {
                res.setMessage(ResManager.loadKDString("校准组“{0}”不是“待校准”状态，不支持删除。", "CalibGroupApplicationService_3", APP,
                    group.getString("name")));
            } else {
                // Members, then the flow definition the group points to, then the group itself are
                // deleted.
                DeleteServiceHelper.delete(CalibGroupObjEntityService.ENTITY, new QFilter[]{new QFilter("calibgroup", "=", id)});
                DeleteServiceHelper.delete("pbs_flowdefproc", new QFilter[]{new QFilter("id", "=", group.getLong("workflow"))});
                DeleteServiceHelper.delete(CalibGroupEntityService.ENTITY, new QFilter[]{new QFilter("id", "=", id)});
            }
            result.add(res);
        }
        return result;
    }

    /** The calibration flows of those definitions, by their number (the number of their group). */
    public Map<String, CalibrationFlowBo> getCalibrationFlows(List<Long> flowIds) {
        // Two definitions with the same number leave the later one in the map.
        Map<String, CalibrationFlowBo> result = new HashMap<>(16);
        for (DynamicObject proc : flowService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", flowIds)})) {
            CalibrationFlowBo flow = new CalibrationFlowBo();
            // Only the node list is filled in each flow.
            flow.setNodeList(flowNodes(proc.getDynamicObjectCollection("nodeentry")));
            result.put(proc.getString("number"), flow);
        }
        return result;
    }

    /**
     * A group whose flow definition is missing gives no nodes, so its copies get empty flows.
     */
    private List<CalibrationFlowNodeBo> flowNodes(DynamicObject group) {
        DynamicObject proc = flowService.loadSingle(group.getLong("workflow"));
        return proc == null ? new ArrayList<>(0) : flowNodes(proc.getDynamicObjectCollection("nodeentry"));
    }

    private static List<CalibrationFlowNodeBo> flowNodes(List<DynamicObject> rows) {
        List<CalibrationFlowNodeBo> nodes = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
            // The node id is kept so copyGroup can look up per-node handlers by it.
            node.setId(row.getLong("id"));
            node.setNodeName(row.getString("nodename"));
            node.setNodeSeq(row.getInt("index"));
            node.setNodeTypeId(row.getLong("nodetype"));
            // Handlers are stored as comma-separated user ids: "11,12" gives [11, 12], empty or
            // null gives an empty list, and a non-numeric part makes Long.valueOf throw
            // NumberFormatException.
            String users = row.getString("dealusers");
            node.setUserIdList(users == null || users.isEmpty() ? new ArrayList<>(0)
                : Arrays.stream(users.split(",")).map(Long::valueOf).collect(Collectors.toList()));
            nodes.add(node);
        }
        return nodes;
    }

    /** Replaces the nodes of the group's calibration flow. */
    public void saveCalibGropProc(long calibGroupId, List<CalibrationFlowNodeBo> nodes) {
        saveFlow(loadCalibGroup(calibGroupId), nodes);
    }

    private void saveFlow(DynamicObject group, List<CalibrationFlowNodeBo> nodes) {
        // Reuses the group's flow definition when there is one, so a group keeps a single
        // definition however often its flow is saved.
        DynamicObject proc = flowService.loadSingle(group.getLong("workflow"));
        if (proc == null) {
            proc = flowService.generateEmptyDynamicObject();
        }
        // Number and name follow the group on every save, which is what lets getCalibrationFlows
        // key flows by group number.
        proc.set("number", group.getString("number"));
        proc.set("name", group.getString("name"));
        List<DynamicObject> rows = proc.getDynamicObjectCollection("nodeentry");
        // All existing node rows are dropped and rebuilt from the given list, so nodes left out of
        // it disappear.
        rows.clear();
        for (CalibrationFlowNodeBo node : nodes) {
            DynamicObject row = proc.getDynamicObjectCollection("nodeentry").addNew();
            row.set("nodename", node.getNodeName());
            row.set("index", node.getNodeSeq());
            row.set("nodetype", node.getNodeTypeId());
            // A null handler list is stored as an empty string, which flowNodes reads back as no
            // handlers.
            row.set("dealusers", node.getUserIdList() == null ? "" : node.getUserIdList().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        // The definition is saved before the group so the group's workflow refers to a stored
        // definition.
        flowService.saveOne(proc);
        group.set("workflow", proc);
        groupService.saveOne(group);
    }

    /**
     * The calibration objects join the group as members with their original results; objects
     * already in the group and returned ones are left out. Returns how many joined.
     */
    public int addGroupObjByCalibActObj(long calibGroupId, List<Long> calibActObjIds) {
        DynamicObject group = loadCalibGroup(calibGroupId);
        // Keyed by calibration object id, so objects already in the group and duplicate ids in the
        // argument join once.
        Set<Long> inGroup = Arrays.stream(groupObjService.queryOriginalArray("calibactobj",
            new QFilter[]{new QFilter("calibgroup", "=", calibGroupId)})).map(row -> row.getLong("calibactobj")).collect(Collectors.toSet());
        List<DynamicObject> added = new ArrayList<>(calibActObjIds.size());
        // Ids with no object, and returned objects, are skipped without a message; 5 ids of which
        // 1 is a member and 1 is returned give 3.
        for (DynamicObject calibActObj : actObjService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", calibActObjIds),
                new QFilter("status", "!=", CalibActObjStatusEnum.RETURNED.getValue())})) {
            if (inGroup.add(calibActObj.getLong("id"))) {
                added.add(newMember(group, calibActObj));
            }
        }
        groupObjService.save(added.toArray(new DynamicObject[0]));
        return added.size();
    }

    /**
     * Submits a calibration task of the group: the flow moves on to its next node, and after its
     * last node the group is completed. A task that is not waiting or processing is refused.
     */
    public void submitCalibTask(long calibGroupId, long taskId) {
        FlowRuProcApplicationService procService = new FlowRuProcApplicationService();
        DynamicObject task = procService.getTaskById(taskId);
        // Refuses a task that is missing or that submitTask rejects; the message names the task's
        // status, or stays blank when the task or its status is unknown.
        if (task == null || !procService.submitTask(taskId)) {
            FlowRuTaskStatusEnum status = task == null ? null : FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            throw new KDBizException(ResManager.loadKDString("校准任务状态为“{0}”，不支持提交。", "CalibGroupApplicationService_6", APP,
                status == null ? "" : status.getText()));
        }
        // The run flow is reloaded after submitting to see whether that submit finished it.
        DynamicObject proc = new FlowRuProcEntityService().loadSingle(task.getLong("flowruproc.id"));
        // Only a finished run flow completes the group; otherwise the group is left as it is and
        // the next node takes over.
        if (FlowRuNodeStatusEnum.FINISHED.getCode().equals(proc.getString("procstatus"))) {
            DynamicObject group = loadCalibGroup(calibGroupId);
            group.set("datastatus", CalibGroupDataStatusEnum.COMPLETED.getValue());
            groupService.saveOne(group);
        }
    }

    /** Returns a calibration task of a group to the node before it, with the reason; a task that can't go back is refused. */
    public void rollbackCalibTask(long taskId, String reason) {
        // Sent as a batch of one task with the reason.
        FlowValidateResultBo result = new FlowRuProcApplicationService().batchRollbackTasks(Collections.singletonList(taskId), reason);
        // Any validation message means the return was refused; only the first one is thrown.
        if (!result.getValidateMap().isEmpty()) {
            throw new KDBizException(result.getValidateMap().values().iterator().next());
        }
    }

    /** The tasks (task id to user id) of the groups' calibration flows are handed to other handlers. */
    public void changeCalibTaskHandler(Map<Long, Long> taskHandlers) {
        FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();
        // Only tasks that exist are changed; their ids look up the new handler in the map.
        DynamicObject[] tasks = taskService.queryTaskByPks(new ArrayList<>(taskHandlers.keySet()));
        for (DynamicObject task : tasks) {
            task.set("handler", BusinessDataServiceHelper.loadSingle(taskHandlers.get(task.getLong("id")), "bos_user"));
        }
        taskService.save(tasks);
    }

    /**
     * Ends the calibration of the groups before their flow is done: the open tasks and roles of
     * their run flow expire, its running node and the flow are finished, and the groups are
     * completed with the results their members hold now.
     */
    public void finishCalibGroup(List<Long> calibGroupIds) {
        // Task states that still count as open and are expired below; tasks in other states are
        // left as they are.
        List<String> openTasks = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        List<String> openRoles = Arrays.asList(FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.PENDING.getCode(),
            FlowRuRoleStatusEnum.RUNNING.getCode());
        DynamicObject[] groups = queryGroupById(calibGroupIds);
        for (DynamicObject group : groups) {
            // A group whose flow never started has no run flow and is only marked completed.
            long procId = group.getLong("ruproc.id");
            if (procId != 0L) {
                QFilter byProc = new QFilter("flowruproc", "=", procId);
                FlowRuTaskEntityService taskService = new FlowRuTaskEntityService();
                // All open tasks of the run flow are expired, then its open roles, then its
                // running nodes are finished, then the flow itself.
                DynamicObject[] tasks = taskService.loadDynamicObjectArray(new QFilter[]{byProc, new QFilter("taskstatus", "in", openTasks)});
                Arrays.stream(tasks).forEach(task -> task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode()));
                taskService.save(tasks);
                FlowRuRoleEntityService roleService = new FlowRuRoleEntityService();
                DynamicObject[] roles = roleService.loadDynamicObjectArray(new QFilter[]{new QFilter("flowrunode.flowruproc", "=", procId),
                    new QFilter("rolestatus", "in", openRoles)});
                Arrays.stream(roles).forEach(role -> role.set("rolestatus", FlowRuRoleStatusEnum.EXPIRED.getCode()));
                roleService.save(roles);
                FlowRuNodeEntityService nodeService = new FlowRuNodeEntityService();
                DynamicObject[] nodes = nodeService.loadDynamicObjectArray(new QFilter[]{byProc,
                    new QFilter("nodestatus", "=", FlowRuNodeStatusEnum.RUNNING.getCode())});
                Arrays.stream(nodes).forEach(node -> node.set("nodestatus", FlowRuNodeStatusEnum.FINISHED.getCode()));
                nodeService.save(nodes);
                FlowRuProcEntityService procService = new FlowRuProcEntityService();
                DynamicObject proc = procService.loadSingle(procId);
                if (proc != null) {
                    proc.set("procstatus", FlowRuNodeStatusEnum.FINISHED.getCode());
                    procService.saveOne(proc);
                }
            }
            // Members keep their current results; nothing is recalculated here.
            group.set("datastatus", CalibGroupDataStatusEnum.COMPLETED.getValue());
        }
        // All groups are saved together after their flows have been closed.
        groupService.save(groups);
    }

    /**
     * The run state of each group's calibration flow: current node, its handlers and duration,
     * nodes done of all, process status. Groups whose flow has not started have no entry.
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> calibGroupIds) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject group : queryGroupById(calibGroupIds)) {
            // Groups without a run flow get no entry in the result.
            DynamicObject proc = group.getDynamicObject("ruproc");
            if (proc == null) {
                continue;
            }
            // Nodes are loaded in index order, so the first running node found is the earliest
            // running one.
            List<DynamicObject> nodes = Arrays.asList(BusinessDataServiceHelper.load("pbs_flowrunode", "id,index,name,nodestatus,starttime",
                new QFilter[]{new QFilter("flowruproc", "=", proc.getPkValue())}, "index"));
            DynamicObject current = nodes.stream().filter(node -> FlowRuNodeStatusEnum.RUNNING.getCode()
                .equals(node.getString("nodestatus"))).findFirst().orElse(null);
            // Finished nodes give the progress: 2 finished of 3 nodes gives "2/3".
            long done = nodes.stream().filter(node -> FlowRuNodeStatusEnum.FINISHED.getCode().equals(node.getString("nodestatus"))).count();
            Map<String, String> info = new HashMap<>(8);
            info.put("currentnode", current == null ? "" : current.getString("name"));
            info.put("calibprocess", done + "/" + nodes.size());
            info.put("procstatus", proc.getString("procstatus"));
            // Duration and handlers default to empty strings so every key is present even without
            // a running node.
            info.put("duration", "");
            info.put("currcalibperson", "");
            if (current != null) {
                Date start = current.getDate("starttime");
                if (start != null) {
                    // Whole days since the node started, rounded down: 49 hours gives 2.
                    long days = (System.currentTimeMillis() - start.getTime()) / (24L * 3600 * 1000);
                    info.put("duration", ResManager.loadKDString("{0}天", "CalibGroupApplicationService_4", APP, days));
                }
                // Handler names of the current node's waiting or processing tasks, joined by
                // commas.
                info.put("currcalibperson", Arrays.stream(BusinessDataServiceHelper.load("pbs_flowrutask", "id,handler.name", new QFilter[]{
                    new QFilter("flowrunode", "=", current.getPkValue()), new QFilter("taskstatus", "in",
                    Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode()))}))
                    .map(task -> task.getString("handler.name")).collect(Collectors.joining(",")));
            }
            // Progress and node name joined by a space, as "2/3 " followed by the node name, or
            // "2/3 " alone when no node runs.
            info.put("processinfo", info.get("calibprocess") + " " + info.get("currentnode"));
            result.put(group.getLong("id"), info);
        }
        return result;
    }

    /**
     * The distribution columns of each group: planned and real ratio per rule row, and whether the
     * members' current levels conform (NONE for a group without rule).
     */
    public List<CalibNorDisRuleColValBO> getNorDisColValue(List<Long> calibGroupIds) {
        List<CalibNorDisRuleColValBO> result = new ArrayList<>(calibGroupIds.size());
        for (DynamicObject group : queryGroupById(calibGroupIds)) {
            CalibNorDisRuleColValBO colVal = new CalibNorDisRuleColValBO();
            colVal.setCalibGroupId(group.getLong("id"));
            // Groups without a rule keep NONE and get no percent text.
            colVal.setGroupConformToEnum(CalibGroupConformToEnum.NONE);
            if (group.getDynamicObject("nordisrule") != null) {
                // Members of the group, quit ones left out, are the base of every ratio.
                int total = groupObjDomainService.getObjCountWithoutQuit(group.getLong("id"));
                List<String> plans = new ArrayList<>(8);
                List<String> reals = new ArrayList<>(8);
                boolean conform = true;
                for (CalibNorDisRuleBO row : ruleRows(group, null)) {
                    // Rows without a limit appear neither in the text nor in the conformance
                    // check.
                    if (ExpTypeEnum.NO_LIMIT_OPT.getValue().equals(row.getExpType())) {
                        continue;
                    }
                    // Each row starts with its levels; a range row shows both bounds around X, as
                    // lower percent, operator, X, operator, upper percent, and other rows show
                    // only the upper bound.
                    plans.add(row.getScoreLevels() + (ExpTypeEnum.RANGE_OPT.getValue().equals(row.getExpType())
                        ? row.getNumOne() + "%" + row.getOpeOne() + "X" + row.getOpeTwo() + row.getNumTwo() + "%"
                        : row.getOpeTwo() + row.getNumTwo() + "%"));
                    // Real share as a percent with two decimals, rounded half up: 3 of 8 members
                    // gives 37.50, shown as "37.5%"; no members gives 0.
                    BigDecimal real = total == 0 ? BigDecimal.ZERO : new BigDecimal(row.getRealPersonCount() * 100)
                        .divide(new BigDecimal(total), 2, BigDecimal.ROUND_HALF_UP);
                    reals.add(row.getScoreLevels() + real.stripTrailingZeros().toPlainString() + "%");
                    // The group conforms only when every limited row fits.
                    conform &= fits(row, total, group);
                }
                colVal.setPlanPercent(String.join("; ", plans));
                colVal.setRealPercent(String.join("; ", reals));
                colVal.setGroupConformToEnum(conform ? CalibGroupConformToEnum.YES : CalibGroupConformToEnum.NO);
            }
            result.add(colVal);
        }
        return result;
    }

    /**
     * The rule rows the task's results do not fit (row number to message), under the group's deal
     * way; no rows when the group has no rule or all fit.
     */
    public Map<String, Map<Long, String>> validateRatioConfigOnSubmit(Long calibGroupId, Long taskId) {
        // The group must exist here; its rule and deal way are read directly.
        DynamicObject group = loadCalibGroup(calibGroupId);
        Map<Long, String> messages = new LinkedHashMap<>(16);
        if (group.getDynamicObject("nordisrule") != null) {
            int total = groupObjDomainService.getObjCountWithoutQuit(calibGroupId);
            // Rows are numbered from 1 in rule order, counting rows without limit too, so a number
            // points at the matching rule row.
            long rowNo = 0L;
            for (CalibNorDisRuleBO row : ruleRows(group, taskId)) {
                rowNo++;
                if (!fits(row, total, group)) {
                    messages.put(rowNo, ResManager.loadKDString("等级“{0}”的实际人数{1}不符合分布要求。", "CalibGroupApplicationService_5",
                        APP, row.getScoreLevels(), row.getRealPersonCount()));
                }
            }
        }
        // The messages are returned under the group's deal way, so the caller decides by it what a
        // misfit means; a group without a rule gives an empty map.
        Map<String, Map<Long, String>> result = new HashMap<>(4);
        result.put(group.getString("dealway"), messages);
        return result;
    }

    private List<CalibNorDisRuleBO> ruleRows(DynamicObject group, Long taskId) {
        // Level names map to their seq in the group's level system; a group without level system
        // gives an empty map.
        Map<String, String> levelNameSeq = new CalibEvalObjApplicationService().getLevelName2SeqMapByPerfLevelId(group.getLong("perflevel.id"));
        // Counts per level seq for the group's members, narrowed to the task when a task id is
        // given; getNorDisColValue passes none.
        Map<String, Long> counts = CalibGroupNordisRuleHelper.getLevelSeqCountMapByPerfLevel(levelNameSeq, group.getLong("id"), taskId);
        return CalibGroupNordisRuleHelper.generateCalibNorDisRuleBosByNorDisRuleObj(group, group.getDynamicObject("nordisrule"),
            levelNameSeq, counts);
    }

    /** Whether the real count of the row keeps within its planned bounds (percent plans from the total, rounded as the group sets). */
    private static boolean fits(CalibNorDisRuleBO row, int total, DynamicObject group) {
        // An unknown type, like a row without limit, always fits.
        ExpTypeEnum expType = ExpTypeEnum.getExtTypeEnum(row.getExpType());
        if (expType == null || expType == ExpTypeEnum.NO_LIMIT_OPT) {
            return true;
        }
        // With percent division the bounds come from the member total, otherwise from the row's
        // person counts.
        boolean percent = CalibDivideTypeEnum.PERCENT.getValue().equals(group.getString("dividetype"));
        // The group's scale type gives the rounding mode plan applies to percent bounds.
        int rounding = ScalaTypeEnum.get(group.getString("scaletype")).getType();
        int max = percent ? plan(total, row.getNumTwo(), rounding) : value(row.getPersonCountTwo());
        int real = row.getRealPersonCount();
        OperatorEnum upper = OperatorEnum.getOperatorEnum(row.getOpeTwo());
        // Without an upper operator there is no upper bound; an upper bound of 0 with LT counts as
        // fitting only when the real count is 0.
        boolean upperFits = upper == null || (max == 0 && upper == OperatorEnum.LT ? real <= 0 : upper.test(real, max));
        // A default row checks only its upper bound.
        if (expType == ExpTypeEnum.DEFAULT_OPT) {
            return upperFits;
        }
        int min = percent ? plan(total, row.getNumOne(), rounding) : value(row.getPersonCountOne());
        // A lower operator LT makes the lower bound strict (real > min); any other lower operator
        // allows real equal to min.
        boolean lowerFits = OperatorEnum.LT.getValue().equals(row.getOpeOne()) ? real > min : real >= min;
        return upperFits && lowerFits;
    }

    /**
     * total × percent / 100, then rounded to a whole number with the group's rounding mode: 10
     * members at 25% gives 2.5, rounded to 2 or 3, and 7 members at 30% gives 2.1.
     */
    private static int plan(int total, int percent, int rounding) {
        return new BigDecimal(total).multiply(new BigDecimal(percent)).divide(new BigDecimal(100)).setScale(0, rounding).intValue();
    }

    /**
     * A missing person count acts as a bound of 0.
     */
    private static int value(Integer count) {
        return count == null ? 0 : count;
    }
}
