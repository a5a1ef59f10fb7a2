/*
 * Form plugin behind an activity's performance workflow page: it reacts to a node-template toggle
 * and to a per-card operations menu, then runs the chosen operation on the workflow behind the
 * clicked card. State passes between calls through the page cache: customEvent stores the clicked
 * row of evalentryentity under "cardIndex", and editFlow, viewFlow, publishFlow and permConfigFlow
 * read that row back, so the event must run first. The flowentry entry of the model holds each
 * workflow's version id, node, enable and default flags, and saveFlowEntry and
 * updateNewWorkFlowEntryCache change it only in memory. Copying saves new process definitions and
 * workflows with fresh ids before opening the copy in an edit tab.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.vo.PerfworkflowBO;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.external.epa.impl.EPAActevalobjServiceImpl;

public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants , AssessProcessConstants, PerfWorkFlowConstants{

    /**
     * 设置更多操作菜单
     */
    private List<Map<String,String>> setMoreOpApData(PerfworkflowBO bo) {
        // Starts from the operations EvalProcessOperationEnum allows for the state held in bo.
        List<EvalProcessOperationEnum> operationList = EvalProcessOperationEnum.getListByBo(bo);
        // 设置了表单权限后，部分操作应该隐藏
        OperationStatus areaStatus = getAreaStatus();
        // In VIEW area status the list is replaced outright: only VIEW, plus PERM_CONFIG when the
        // flow is both published and available, so a read-only page can still open permission
        // settings of a live flow.
        if (areaStatus == OperationStatus.VIEW) {
            operationList = new ArrayList<>(10);
            operationList.add(EvalProcessOperationEnum.VIEW);
            if (bo.isPublish() && bo.isAvailable()) {
                operationList.add(EvalProcessOperationEnum.PERM_CONFIG);
            }
        }
        // Each operation becomes a two-entry map with its display name under "key" and its
        // operation key under "value".
        List<Map<String,String>>  opData = new ArrayList<>(16);
        Map<String, String> map;
        for (EvalProcessOperationEnum okrOperationEnum : operationList) {
            map = Maps.newHashMapWithExpectedSize(2);
            map.put("key", okrOperationEnum.getOpName());
            map.put("value", okrOperationEnum.getOpKey());
            opData.add(map);
        }
        return opData;
    }

    /**
     *节点模板点击事件
     **/
    protected void nodeTplClickEvent(String flag){
        // The flag is the panel's current state: "true" means it is open, so the click closes it;
        // any other value opens it.
        if (HRStringUtils.equals(flag,"true")){
            //关闭
            this.closeNodeTpl();
        }else{
            //打开模板
            this.openNodeTpl();
        }
    }
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // In EDIT status the whole event is dropped when the activity workflow permission check
        // fails; other statuses skip the check.
        if (OperationStatus.EDIT == this.getAreaStatus() && !AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())) {
            return;
        }
        if (HRStringUtils.equals(e.getKey(), "customcontrolap")) {
            // The raw event argument is cached first; openNodeTpl or closeNodeTpl then overwrite
            // the same key with the new state.
            this.getPageCache().put("customcontrolap", e.getEventArgs());
            //节点模板点击事件
            this.nodeTplClickEvent(e.getEventArgs());
        }
        else if (HRStringUtils.equals(e.getKey(), "moreopap")) {
            // The payload is JSON carrying the operation key under "eventArgs" and the clicked row
            // index under "rk"; fastjson's getIntValue yields 0 when "rk" is absent, which selects
            // the first card.
            JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
            String eventArgs = jsonObject.getString("eventArgs");
            int index = jsonObject.getIntValue("rk");
            // Cached so the handlers below can find the same evalentryentity row again.
            getView().getPageCache().put("cardIndex",String.valueOf(index));
            EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(eventArgs);
            // The flow id comes from the clicked row of the source view's model; an index past the
            // end of the entry throws.
            long flowId= ((DynamicObject)((FormView)e.getSource()).getModel().getEntryEntity("evalentryentity").get(index)).getLong("id");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
            DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
            // VIEW and PUBLISH ignore the loaded workflow and work from the cached cardIndex
            // instead; operations without a case do nothing.
            switch (operation) {
                case EDIT:
                    this.editFlow(workflow);
                    break;
                case VIEW:
                    this.viewFlow();
                    break;
                case PUBLISH:
                    this.publishFlow();
                    break;
                case START:
                    this.startFlow(workflow);
                    break;
                case BAN:
                    this.banFlow(workflow);
                    break;
                case DEFAULT:
                    this.setFlowDefault(workflow);
                    break;
                case COPY:
                    this.copyFlow(workflow);
                    break;
                case PERM_CONFIG:
                    this.permConfigFlow(workflow);
                    break;
                case DELETE:
                    this.deleteFlow(workflow);
                    break;
                default:
            }
        }

    }



   private void openNodeTpl(){
       // The open state is cached before the control is told to show itself, keeping the cache in
       // step with the control.
       this.getPageCache().put("customcontrolap","true");
       Map<String,Object>map=new HashMap<>();
       CustomControl customcontrol = this.getView().getControl("customcontrolap");
       map.put("show","true");
       // A fresh timestamp makes every payload differ from the previous one, even when two clicks
       // send the same show value.
       map.put("date",new java.util.Date());
       customcontrol.setData(map);
    }
    private void closeNodeTpl() {
        this.getPageCache().put("customcontrolap", "false");
        CustomControl customcontrol = this.getView().getControl("customcontrolap");
        Map<String,Object>map=new HashMap<>();
        map.put("show","false");
        map.put("date",new java.util.Date());
        customcontrol.setData(map);
    }

    /**
     * 更新当前页面已加载的流程分录
     */
    private void saveFlowEntry(long flowId, Boolean isDefault, Boolean enable, Boolean isChange) {
        // Null Boolean arguments mean "leave that field as it is"; only non-null ones are written
        // to the matching entry.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        String workflowType = this.getWorkflowType("");
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        // A default is derived only when the caller gave none and checkDefaultFlow accepts the
        // workflow type: publishstatus "20" makes it TRUE, any other status leaves it null.
        if (isDefault == null && this.checkDefaultFlow(workflowType)) {
            // 未指定是否默认时，发布状态为20的流程设为默认流程
            String publishstatus = workflow.getString("publishstatus");
            if (HRStringUtils.equals(publishstatus, "20")) {
                isDefault = Boolean.TRUE;
            }
        }

        // Only the first entry whose flowid matches is updated; with no match nothing changes and
        // the view is not refreshed.
        Optional<DynamicObject> first = flowentry.stream().filter(e -> e.getLong("flowid") == flowId).findFirst();
        if (first.isPresent()) {
            DynamicObject entry = first.get();
            if (isChange != null && isChange) {
                // When the flow is marked changed, the entry's version id is moved to the
                // workflow's sourcevid.
                entry.set("flowvid", workflow.getLong("sourcevid"));
            }
            if (null != enable) {
                entry.set("isenable", enable);
            }
            // Keeps one default flow per node: every entry sharing the target's passnode, the
            // target included, loses its default flag before the target gets it again below.
            if (null != isDefault && isDefault) {
                for (DynamicObject aEntry : flowentry) {
                    if (entry.getLong("passnode") == aEntry.getLong("passnode")) {
                        if(aEntry.getBoolean("isdefaultflow")) {
                            aEntry.set("isdefaultflow", Boolean.FALSE);
                        }
                    }
                }
            }
            if (null != isDefault) {
                entry.set("isdefaultflow", isDefault);
            }
            if (null != isChange) {
                entry.set("ischange", isChange);
            }
            // Marks in the page cache that flowentry now differs from what was loaded, then
            // redraws that entry.
            this.getPageCache().put("change_entity_flag", "yes");
            this.getView().updateView("flowentry");
        }
    }

    private boolean isFlowHaveInHandCompleteProc(Long flowId) {
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        DynamicObjectCollection workflowEntry = workflow.getDynamicObjectCollection("entryentity");
        // The activity id is read from the form's custom parameters and cast to Long.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        // Only the first workflow entry's process definition is checked; a workflow with an empty
        // entry would throw here.
        Long procdefId = ((DynamicObject) workflowEntry.get(0)).getLong("flowdefproc");
        // Procs of this activity and process definition that are in hand or complete, mapped next
        // to their evaluation objects.
        DynamicObject[] procs = WORK_FLOW_APPLICATION_SERVICE.haveInHandCompleteProcs(activityId, procdefId);
        IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE=new EPAActevalobjServiceImpl();
        DynamicObject[] actevalObjs = EPA_ACTEVAOBJ_SERVICE.getActevalobjArrayById(Arrays.stream(procs).map(proc -> proc.getLong("actevalobj")).collect(Collectors.toList()));
        // Distinct values of the "assessstaus" field across all evaluation objects found.
        Set<String> assessStatus = Arrays.stream(actevalObjs).map(act -> act.getString("assessstaus")).collect(Collectors.toSet());
        // Returns false when every object is in status "40" or any object is in "10"; for example
        // {"40"} or {"10","30"} give false, while {"30","40"} goes on.
        if ((assessStatus.size() == 1 && assessStatus.contains("40")) || assessStatus.contains("10")) {
            return Boolean.FALSE;
        }
        // 流程没有被任何考核对象使用，返回false
        if (assessStatus.size()==0){
            return Boolean.FALSE;
        }
        // Reached only with at least one status, so the answer hinges on procs being non-empty.
        return procs.length > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    //编辑流程
    protected void editFlow(DynamicObject workflow) {
        // The flow id is re-read from the cached card row rather than taken from the workflow
        // argument.
        DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        long flowId = ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getLong("id");
        // 获取当前记录是否是历史版本
        boolean isHisVersionTemp = this.isHisVersionTemp(flowId);
        // 获取是否存在待审核的单据
        boolean ref = this.isAudit();
        // The history-version page opens only when all three hold: the flow is a historic version,
        // an audit is pending, and it is not saved or published; otherwise the normal edit page
        // opens.
        if (isHisVersionTemp && ref && !this.isSaveOrPublish(flowId)) {
            this.showHisFlowItem(flowId);
        } else {
            // Process definition id of the first workflow entry, or 0 when the workflow has no
            // entries.
            Long procDefId = workflow.getDynamicObjectCollection("entryentity").isEmpty() ? 0L
                    : ((DynamicObject) workflow.getDynamicObjectCollection("entryentity").get(0)).getLong("flowdefproc");
            // Opens the edit page and adds a tab titled with the card's flow name, switching to
            // it.
            String childrenPageId = this.showFlowItem(flowId, procDefId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
            // 切换到新增的Tab页签
            ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                    ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getString("flowname"));
        }
    }

    //编辑流程
    protected void editFlow(Long newFlowId, Long newProcId) {
        // 获取当前记录是否是历史版本
        boolean isHisVersionTemp = this.isHisVersionTemp(newFlowId);
        // 获取是否存在待审核的单据
        boolean ref = this.isAudit();
        // Same history-version rule as the other overload, applied to the newly copied flow.
        if (isHisVersionTemp && ref && !this.isSaveOrPublish(newFlowId)) {
            this.showHisFlowItem(newFlowId);
        } else {
            // Opened in EDIT status but with the COPY operation, under a generic "new flow" tab
            // title because the copy has no card row yet.
            String childrenPageId = this.showFlowItem(newFlowId, newProcId, OperationStatus.EDIT, EvalProcessOperationEnum.COPY);
            // 切换到新增的Tab页签
            ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                    ResManager.loadKDString("新增流程信息", "ActivityPerfWorkFlowEdit_10", "opmc-epa-formplugin", new Object[0]));
        }
    }

    protected void viewFlow() {
        DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        long flowId = ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getLong("id");
        // The view page is opened by the flow's version id, not by its flow id.
        long vid = getVidByFlowId(flowId);
        String childrenPageId = this.showFlowItem(vid, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
        // 切换到新增的Tab页签
        ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
                ((DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex))).getString("flowname"));
    }

    // 发布流程
    protected void publishFlow() {
        // Filled by validatorFlowData with the problems it finds, then handed to the check form.
        List<CheckFlowBo> checkFlowBos = new ArrayList<>();
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        // Without a cached card index the publish request is ignored.
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));
            //编辑中的子流程不允许进行操作
            List<String> workFlowNames = this.isWorkFlowEntriesEdit();
            // Publishing is refused while a form for that flow name is open for editing; the
            // operation text fills both placeholders of the message.
            if (workFlowNames.contains(dynamicObject.getString("flowname"))){
                String opText=ResManager.loadKDString("发布", "ActivityPerfWorkFlowEdit_11", "opmc-epa-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                        "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin",new Object[]{dynamicObject.getString("flowname"),opText,opText});
                this.getView().showErrorNotification(msg);
                return;
            }
            // 校验流程数据
            DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE=new WorkFlowApplicationService();
            Boolean isValid = WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry,dynamicObject.getLong("id"),checkFlowBos);
            // A failed check shows a tip and opens "epa_checkflow" listing the collected problems;
            // publishing stops there.
            if (!isValid) {
                String msg = ResManager.loadKDString("校验未通过，无法发布流程。", "ActivityPerfWorkFlowEdit_13", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                this.showCheckFlow(checkFlowBos,this.getView(),"epa_checkflow");
                return;
            }
            // Confirmation is requested only after validation has passed.
            this.confirmPublish();
        }
    }

    // 复制流程
    protected void copyFlow(DynamicObject workflow) {
        this.getModel().getEntryEntity("flowentry");
        // Loads only current-version records whose boid is the clicked workflow's id.
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and("boid", "in",
                workflow.getLong("id"));
        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        DynamicObject[] oldWorkflows = workFlowEntityService
                .loadDynamicObjectArray(new QFilter[] { qFilter });
        // With no current version there is nothing to copy, so the user sees an error and nothing
        // is saved.
        if (oldWorkflows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("复制失败，当前流程不存在。", "ActivityPerfWorkFlowEdit_14", "opmc-epa-formplugin",new Object[0]));
            return;
        }
        // 获取旧的流程节点数据
        List<Long> procIds = Arrays.stream(oldWorkflows)
                .map(p -> p.getDynamicObjectCollection("entryentity").stream()
                        .map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
                .reduce((a, b) -> {a.addAll(b); return a;}).get();
        // One new id is generated per loaded workflow; ids are matched positionally, so the k-th
        // definition from getFlowDefProc gets oldDefIds[k].
        long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", oldWorkflows.length);
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        DynamicObject[] oldFlowDefs = flowDefProcDomainService.getFlowDefProc(procIds);
        FlowDefProcEntityService flowDefProcEntityService = new FlowDefProcEntityService();
        // Definition copies are saved before the workflows; the old-to-new id map built next lets
        // copyWorkFlows point the workflow copies at the new definitions.
        flowDefProcEntityService.save(copyFlowDefs(oldFlowDefs, oldDefIds));
        // 生成新的流程数据
        Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
        int k = 0;
        for (DynamicObject oldFlowDef : oldFlowDefs) {
            oldNewDefIdMap.put(oldFlowDef.getLong("id"), oldDefIds[k++]);
        }
        // New workflow ids, again assigned by position, so the i-th old workflow maps to
        // newFlowIds[i].
        long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);
        workFlowEntityService.save(copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap));
        Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
        int i = 0;
        for (DynamicObject oldWorkFlow : oldWorkflows) {
            oldNewFlowIdMap.put(oldWorkFlow.getLong("id"), newFlowIds[i++]);
        }
        // 编辑弹出新建的(COPY) 流程窗口
        Long newFlowId = oldNewFlowIdMap.get(workflow.getLong("id"));
        Long newProcId = oldDefIds[0];
        this.editFlow(newFlowId, newProcId);
    }

    protected void updateNewWorkFlowEntryCache(
            DynamicObjectCollection flowEntrys,
            Long oldFlowId,
            String workflowType,
            Map<Long, Long> oldNewFlowIdMap)
    {
        // One id from the t_epa_perfworklowentry sequence serves as both the new entry's id and
        // its entryboidflow.
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", 1);
        Long newFlowId = oldNewFlowIdMap.get(oldFlowId);
        DynamicObject newEntry = flowEntrys.addNew();
        newEntry.set("flowid", newFlowId);
        // The copy starts as its own version, so flow id and version id are the same new id.
        newEntry.set("flowvid", newFlowId);
        // This node, derived from the workflow type, is overwritten below by the old entry's node.
        newEntry.set("passnode", AssessNodeWorkFlowTypeEnum.getNodeIdByWorkFlowType(workflowType));
        long newPerfFlowEntryId = newPerfFlowEntryIds[0];
        newEntry.set("entryboidflow", newPerfFlowEntryId);
        newEntry.set("id", newPerfFlowEntryId);
        // get() throws when no entry carries oldFlowId.
        DynamicObject oldFlowEntry = flowEntrys.stream()
                .filter(flowEntry -> flowEntry.getLong("flowid") == oldFlowId)
                .findFirst().get();
        newEntry.set("passnode",oldFlowEntry.get("passnode"));
        // Pushes the changed entry into the model's entry cache.
        this.getModel().updateEntryCache(flowEntrys);
    }

    // 权限设置
    protected void permConfigFlow(DynamicObject workflow) {
        // The permission id comes from the form parameters, falling back to the parent view's data
        // entity when absent or 0.
        Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
        if (null == permissId || permissId == 0) {
            permissId = (Long) this.getView().getParentView().getModel().getDataEntity(true).getLong("dynamicpermission.id");
        }
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        // 获取流程是否被删除
        DynamicObjectCollection flowentryColls = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("flowentry");
        // Delete flags are keyed by both flow id and version id, so a lookup by either finds the
        // flag; flowIdMap maps version id back to flow id.
        Map<Long, Boolean> flowDeleteMap = new HashMap<>(16);
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        for (DynamicObject flowEntry : flowentryColls) {
            flowDeleteMap.put(flowEntry.getLong("flowid"), flowEntry.getBoolean("isdelete"));
            flowDeleteMap.put(flowEntry.getLong("flowvid"), flowEntry.getBoolean("isdelete"));
            flowIdMap.put(flowEntry.getLong("flowvid"), flowEntry.getLong("flowid"));
        }
        // 此处根据点击的所在行找到对应行数据
        DynamicObject flowEntryObj = flowentryColls.stream()
                .filter(flowentryObj -> (flowentryObj.getLong("flowid") == workflow.getLong("id")))
                .findFirst().orElse(null);
        Long workflowId = 0L;
        if (flowEntryObj != null) {
            workflowId = flowEntryObj.getLong("flowvid");
        }
        // Version id to node; with duplicate version ids the later row wins, and selectAct is the
        // node of the clicked flow's version.
        Map<Long, String> flowvidMap = flowentryColls.stream()
                .collect(Collectors.toMap(data -> data.getLong("flowvid"),
                        data -> data.getString("passnode"), (key1, key2) -> key2));
        String selectAct = flowvidMap.get(workflowId);
        Map<Long, String> flowidMap = flowentryColls.stream()
                .collect(Collectors.toMap(data -> data.getLong("flowid"),
                        data -> data.getString("passnode"), (key1, key2) -> key2));
        // When no version id was found, falls back to the flow id and its node; with no matching
        // row at all workflowId stays 0.
        if (workflowId == 0) {
            if (flowEntryObj != null) {
                workflowId = flowEntryObj.getLong("flowid");
            }
            selectAct = flowidMap.get(workflowId);
        }
        // Makes the "children" container visible and opens the permission settings form inside it,
        // with a close callback keyed by that form id.
        this.getView().setVisible(Boolean.TRUE, new String[] { "children" });
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_act_permissionsetting");
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        baseShowParameter.setCustomParam("processpermsetting", permissId);
        baseShowParameter.setCustomParam("activityId", activityId);
        baseShowParameter.setCustomParam("FromWhere", "WorkFlow");
        baseShowParameter.setCustomParam("operateType", "cardPage");
        baseShowParameter.setCustomParam("selectAct", selectAct);
        baseShowParameter.setCustomParam("WorkFlow", workflowId);
        baseShowParameter.setCustomParam("permissCacheKey",
                this.getPageCache().get("dynamic_permission_cache_key"));
        baseShowParameter.setCustomParam("flowDeleteMap", flowDeleteMap);
        baseShowParameter.setCustomParam("flowIdMap", flowIdMap);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setHasRight(true);
        baseShowParameter.setShowTitle(false);
        baseShowParameter.setShowClose(true);
        // Starts from the page's status but drops to VIEW when the clicked card is marked isused.
        baseShowParameter.setStatus(this.getAreaStatus());
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));
            boolean isUsed = dynamicObject.getBoolean("isused");
            if (isUsed) {
                baseShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
        this.getView().showForm(baseShowParameter);
        // Hides the current panel once the settings form is shown, then adds a tab titled with the
        // workflow name.
        this.getView().setVisible(Boolean.FALSE, new String[] { "currentap" });
        ActivityTabsUtils.addEntryEntityItem(
                this.getView(), this.getView().getPageId(), baseShowParameter.getPageId(),
                ResManager.loadKDString("{0}权限设置", "ActivityPerfWorkFlowEdit_15", "opmc-epa-formplugin", new Object[] { workflow.getString("name") }));
    }

}
