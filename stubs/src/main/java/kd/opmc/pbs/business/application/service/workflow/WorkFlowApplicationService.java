/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Performance flows and their versions (pbs_workflow), a plain stand-in of the history model. A
 * flow is its current row (id = boid, iscurrentversion "1"); edits are kept on it with datastatus
 * TEMP ("-3") or TO_BE_EFFECT ("-1") until it is published. Publishing (hisVersionChange) makes it
 * effective (datastatus "1") and keeps a copy as a version row (iscurrentversion "0", same boid,
 * hisversion "V1", "V2"...) whose id becomes the flow's sourcevid: the version id activities use.
 * A backup taken before publishing is a "COPYTEMP" row whose sourcevid is the flow's boid.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class WorkFlowApplicationService {

    private static final String EFFECTIVE = "1";

    private static final String COPYTEMP = "COPYTEMP";

    private static final String APP = "opmc-pbs-business";

    private final WorkFlowEntityService workFlowService = new WorkFlowEntityService();

    public DynamicObject generateEmptyDynamicObject() {
        return workFlowService.generateEmptyDynamicObject();
    }

    public DynamicObject getWorkflow(long flowId) {
        return workFlowService.loadSingle(flowId);
    }

    public DynamicObject getWorkflowById(long flowId) {
        return getWorkflow(flowId);
    }

    public DynamicObject getCurrentWorkflow(long flowId) {
        DynamicObject[] rows = getWorkflows(Collections.singletonList(flowId));
        return rows.length == 0 ? null : rows[0];
    }

    /** The flow's current row while it holds unpublished edits, else null. */
    public DynamicObject getCurrentTempWorkflow(long flowId) {
        return withStatus(getCurrentWorkflow(flowId), EnumHisDataVersionStatus.TEMP.getStatus());
    }

    public DynamicObject getChangeLastWorkflow(long flowId) {
        return withStatus(getCurrentWorkflow(flowId), EnumHisDataVersionStatus.TEMP.getStatus(),
            EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
    }

    public DynamicObject getLastWorkflow(long flowId) {
        DynamicObject current = getCurrentWorkflow(flowId);
        return current == null ? getWorkflow(flowId) : current;
    }

    /** A version of the flow that was published, or its current row when it is effective. */
    public DynamicObject getSaveOrEffWorkflows(long flowId) {
        DynamicObject[] versions = workFlowService.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", flowId),
            new QFilter("iscurrentversion", "=", "0"), new QFilter("hisversion", "!=", COPYTEMP)});
        return versions.length > 0 ? versions[0] : withStatus(getCurrentWorkflow(flowId), EFFECTIVE);
    }

    /** The current rows of the flows. */
    public DynamicObject[] getWorkflows(List<Long> flowIds) {
        return workFlowService.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", flowIds),
            new QFilter("iscurrentversion", "=", "1")});
    }

    /** The rows of these ids, versions or current rows. */
    public DynamicObject[] getWorkflowsByVid(List<Long> vids) {
        return workFlowService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", vids)});
    }

    public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
        return getWorkflowsByVid(vids);
    }

    public DynamicObject[] getCopyTempWorkflow(List<Long> flowIds) {
        return workFlowService.loadDynamicObjectArray(copyTempFilter(flowIds));
    }

    public void deleteBackupFlows(List<Long> flowIds) {
        workFlowService.deleteByFilter(copyTempFilter(flowIds));
    }

    public void save(DynamicObject workflow) {
        workFlowService.saveOne(workflow);
    }

    public void save(DynamicObjectCollection workflows) {
        workFlowService.save(workflows.toArray(new DynamicObject[0]));
    }

    /** Sets the flow's enable on all its versions. */
    public void disableOrEnableFlow(DynamicObject workflow) {
        long boid = workflow.getLong("boid") == 0 ? workflow.getLong("id") : workflow.getLong("boid");
        DynamicObject[] rows = workFlowService.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", boid)});
        for (DynamicObject row : rows) {
            row.set("enable", workflow.get("enable"));
        }
        workFlowService.save(rows);
        save(workflow);
    }

    /**
     * Publishes the rows of the entity: each becomes effective and a version copy of it is kept.
     * It runs at once, whether asked to or not (isSync).
     */
    public HisResponse<VersionChangeRespData> hisVersionChange(DynamicObject[] workflows, String entityNumber, boolean isSync) {
        OpmcEntityService service = new OpmcEntityService(entityNumber);
        for (DynamicObject workflow : workflows) {
            long boid = workflow.getLong("boid") == 0 ? workflow.getLong("id") : workflow.getLong("boid");
            DynamicObject version = service.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(workflow, version, new HashSet<>(Arrays.asList("boid", "sourcevid", "iscurrentversion", "hisversion")));
            int versionCount = service.query("id", new QFilter[]{new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", "0")}).length;
            version.set("boid", boid);
            version.set("iscurrentversion", "0");
            version.set("hisversion", "V" + (versionCount + 1));
            version.set("datastatus", EFFECTIVE);
            service.saveOne(version);
            workflow.set("boid", boid);
            workflow.set("iscurrentversion", "1");
            workflow.set("datastatus", EFFECTIVE);
            workflow.set("sourcevid", version.getLong("id"));
            service.saveOne(workflow);
        }
        return new HisResponse<>("200", new VersionChangeRespData());
    }

    /** The processes of the activity on the definition that run or are finished. */
    public DynamicObject[] haveInHandCompleteProcs(Long activityId, Long procDefId) {
        return new FlowRuProcEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("activity", "=", activityId),
            new QFilter("flowdefproc", "=", procDefId), new QFilter("procstatus", "in",
            Arrays.asList(FlowRuNodeStatusEnum.RUNNING.getCode(), FlowRuNodeStatusEnum.FINISHED.getCode()))});
    }

    /**
     * Checks the flow before publishing: it is still in the activity's flows, its definition has
     * nodes and every node has a role. Each problem is added to checkFlowBos.
     */
    public Boolean validatorFlowData(DynamicObjectCollection flowEntry, long flowId, List<CheckFlowBo> checkFlowBos) {
        int before = checkFlowBos.size();
        DynamicObject workflow = getWorkflow(flowId);
        String flowName = workflow == null ? String.valueOf(flowId) : workflow.getString("name");
        boolean inActivity = flowEntry.stream().anyMatch(row -> row.getLong("flowid") == flowId && !row.getBoolean("isdelete"));
        if (workflow == null || !inActivity) {
            checkFlowBos.add(new CheckFlowBo(flowName, ResManager.loadKDString("流程不存在。", "WorkFlowApplicationService_0", APP, new Object[0])));
            return Boolean.FALSE;
        }
        FlowDefRoleEntityService roleService = new FlowDefRoleEntityService();
        for (DynamicObject entry : workflow.getDynamicObjectCollection("entryentity")) {
            DynamicObject[] nodes = new FlowDefNodeEntityService().loadDynamicObjectArray(
                new QFilter[]{new QFilter("flowdefproc", "=", entry.getLong("flowdefproc"))});
            if (nodes.length == 0) {
                checkFlowBos.add(new CheckFlowBo(flowName, ResManager.loadKDString("流程未设置节点。", "WorkFlowApplicationService_1", APP, new Object[0])));
            }
            for (DynamicObject node : nodes) {
                if (roleService.getDefRoleByDefNodeId(node.getLong("id")).length == 0) {
                    checkFlowBos.add(new CheckFlowBo(flowName, ResManager.loadKDString("节点“{0}”未设置角色。",
                        "WorkFlowApplicationService_2", APP, new Object[]{node.getString("nodename")})));
                }
            }
        }
        return checkFlowBos.size() == before;
    }

    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        return new FlowRuSecondDomainService().queryTasksStatusByIds(taskIds);
    }

    private static QFilter[] copyTempFilter(List<Long> flowIds) {
        return new QFilter[]{new QFilter("hisversion", "=", COPYTEMP), new QFilter("sourcevid", "in", flowIds)};
    }

    private static DynamicObject withStatus(DynamicObject workflow, String... statuses) {
        return workflow != null && Arrays.asList(statuses).contains(workflow.getString("datastatus")) ? workflow : null;
    }
}
