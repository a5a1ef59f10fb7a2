/*
 * Form plugin that drives the workflow rows ("flowentry") of an activity's performance setup. It
 * enables, disables, sets as default and deletes sub-workflows, and fills per-node tab fields from
 * the node entry "entryentity". Each workflow action first finds the flowentry row whose flowid
 * equals the workflow's boid to read its current flags. It then refuses the action if the
 * workflow's name is among those returned by isWorkFlowEntriesEdit. Setting a default and deleting
 * both go through a confirm dialog: the workflow id is kept in the page cache under "flowid", and
 * confirmCallBack reloads the workflow from it, after which the evaluation entry is rebuilt via
 * buildEvalEntryEntity.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * @description: 活动绩效流程编辑插件
 */
public class ActivityPerfWorkFlowEdit  extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener,
        RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    /**
     * 日志对象
     */
    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);

    /**
     * Refreshes flowvid on every flowentry row flagged ischange, using workflow records loaded in
     * one batch for all flowids in the entry; rows with no matching workflow, or not flagged, keep
     * their current flowvid.
     */
    private void saveFlowEntry() {
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        // The capacity of 10 is only an initial size; the list grows to hold one id per row.
        List<Long> flowIds = new ArrayList<>(10);
        for (DynamicObject entry : flowentry) {
            flowIds.add(entry.getLong("flowid"));
        }
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        // A single batch lookup for all rows; the nested loop below then matches rows to workflows
        // in memory by flowid against boid.
        DynamicObject[] workflowDyns = WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);
        for (DynamicObject entry : flowentry) {
            if (entry.getBoolean("ischange")) {
                for (DynamicObject workflow : workflowDyns) {
                    // Both sides are primitive longs, so == compares the id values.
                    if (entry.getLong("flowid") == workflow.getLong("boid")) {
                        // 源流程vid 》单据id
                        long flowVid = workflow.getLong("sourcevid");
                        // When sourcevid is 0 the row's own flowid is used; e.g. flowid 1001 with
                        // sourcevid 0 gives flowvid 1001, while sourcevid 900 gives 900.
                        if (flowVid == 0) {
                            flowVid = entry.getLong("flowid");
                        }
                        entry.set("flowvid", flowVid);
                    }
                }
            }
        }
        // 更新视图
        getView().updateView("flowentry");
        // 清理动态权限缓存key临时缓存
        getView().getPageCache().remove("permconfigchange");
    }

    /**
     * Cancels the pending operation unless the dynamic permission config JSON is present in the
     * shared distributed cache under the key this page stored as "dynamic_permission_cache_key".
     * An empty key, an empty cached value, or any exception while reading all produce the same
     * 'processing, please wait' tip and setCancel(true).
     */
    protected void validate(BeforeDoOperationEventArgs args) {
        // The cache region is obtained under the name built by
        // OpmcCacheUtils.getEPACacheKey("commonRegion"), not the raw string.
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        String dynamicPermissionCacheKey = this.getPageCache().get("dynamic_permission_cache_key");
        try {
            String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
            if (HRStringUtils.isEmpty(dynamicPermissionCacheKey) || HRStringUtils.isEmpty(dynamicPermissionConfigVOJsonString)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据处理中，请稍后。", "ActivityPerfWorkFlowEdit_16", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } catch (Exception e) {
            // A cache failure is logged and treated like a missing value, so the operation is
            // blocked rather than allowed to proceed.
            LOG.error(e);
            this.getView().showTipNotification(ResManager.loadKDString("数据处理中，请稍后。", "ActivityPerfWorkFlowEdit_16", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * @description: 启用
     */
    protected void startFlow(DynamicObject workflow) {
        // Reads the isenable flag of the row whose flowid equals the workflow's boid; with no such
        // row the result falls back to FALSE, so the workflow is treated as disabled and gets
        // enabled.
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        Boolean enable = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (enable) {
            String msg = ResManager.loadKDString("该流程已是启用状态。", "ActivityPerfWorkFlowEdit_17", "opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        } else {
            // The in-edit name check runs before anything is written, so a refused enable leaves
            // both the workflow and the entry untouched.
            List<String> workFlowNames = isWorkFlowEntriesEdit();
            if (workFlowNames.contains(workflow.getString("name"))) {
                String opText =
                        ResManager.loadKDString("启用", "ActivityPerfWorkFlowEdit_18", "opmc-epa-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                        "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
                getView().showErrorNotification(msg);
                return;
            }
            // 更新下数据
            workflow.set("enable", "1");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
            String msg = ResManager.loadKDString("启用成功", "ActivityPerfWorkFlowEdit_19", "opmc-epa-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
            // The row update and evaluation rebuild run only after the service call returns, so an
            // exception from disableOrEnableFlow skips them along with the success message.
            saveFlowEntry(workflow.getLong("boid"), null, Boolean.TRUE, null);
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        }
    }

    /**
     * @description: 禁用
     */
    protected void banFlow(DynamicObject workflow) {
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        // Same row lookup as startFlow; a missing row counts as disabled, so the method reports
        // the disabled state and stops.
        Boolean enable = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (!enable) {
            String msg = ResManager.loadKDString("当前流程已是禁用状态，无需操作。", "ActivityPerfWorkFlowEdit_20", "opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        } else {
            // 待发布数据不允许禁用
            if (HRStringUtils.equals("10", workflow.getString("publishstatus"))) {
                String msg = ResManager.loadKDString("“待发布”数据无法禁用。", "ActivityPerfWorkFlowEdit_21", "opmc-epa-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
                return;
            }
            // This check comes after the publish status check, so a workflow that fails both
            // reports the status error.
            List<String> workFlowNames = isWorkFlowEntriesEdit();
            if (workFlowNames.contains(workflow.getString("name"))) {
                String opText =
                        ResManager.loadKDString("禁用", "ActivityPerfWorkFlowEdit_22", "opmc-epa-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                        "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
                getView().showErrorNotification(msg);
                return;
            }
            // Same order as startFlow: check, persist through the service, notify, update the
            // entry row, rebuild the evaluation entry.
            workflow.set("enable", "0");
            WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
            WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
            String msg = ResManager.loadKDString("禁用成功", "ActivityPerfWorkFlowEdit_23", "opmc-epa-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
            // Unlike startFlow, which passes null as the second argument, this call passes FALSE
            // for it.
            saveFlowEntry(workflow.getLong("boid"), Boolean.FALSE, Boolean.FALSE, null);
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        }
    }

    /**
     * @description: 设为默认流程
     */
    protected void setFlowDefault(DynamicObject workflow) {
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        // Two passes over flowentry read the default and enabled flags of the row matching boid; a
        // missing row yields FALSE for both and ends in the error branch.
        Boolean isDefault = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isdefaultflow")).findFirst().orElse(Boolean.FALSE);
        Boolean isEnable = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        // Only an enabled workflow can become the default; a disabled one stops here with an
        // error.
        if (!isEnable) {
            String msg = ResManager.loadKDString("当前流程为默认流程，不支持禁用。", "ActivityPerfWorkFlowEdit_24", "opmc-epa-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
        } else {
            if (isDefault) {
                String msg = ResManager.loadKDString("当前流程已默认流程。", "ActivityPerfWorkFlowEdit_25", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
            } else {
                // The id is cached, not the object, because confirmCallBack parses it with
                // Long.parseLong and reloads the workflow by it; it must be stored before
                // showConfirm, as the callback runs only after the dialog closes.
                this.getView().getPageCache().put("flowid", workflow.getString("id"));
                ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener("setFlowDefault", this);
                this.getView().showConfirm(ResManager.loadKDString("要把当前流程设置为默认流程吗？", "ActivityPerfWorkFlowEdit_26", "opmc-epa-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
            }
        }
    }

    /**
     * @description: 删除流程
     */
    protected void deleteFlow(DynamicObject workflow) {
        DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
        // A missing row counts as disabled here too, so deletion is refused.
        Boolean enable = flowentry.stream().filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (!enable) {
            String msg = ResManager.loadKDString("该数据已被禁用，不支持删除。", "ActivityPerfWorkFlowEdit_27",
                    "opmc-epa-formplugin", new Object[] {workflow.getString("name")});
            getView().showErrorNotification(msg);
        } else {
            // Shares the "flowid" slot with setFlowDefault, so the most recently opened confirm
            // decides which workflow the callback acts on.
            this.getView().getPageCache().put("flowid", workflow.getString("id"));
            ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("deleteFlow", this);
            this.getView().showConfirm(ResManager.loadKDString("要删除当前流程吗？", "ActivityPerfWorkFlowEdit_28", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
        }
    }

    /**
     * 弹框事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The parent handler runs first, before the callback ids handled here.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Created once per callback and used only by the two workflow branches.
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        switch (callBackId) {
            case "setFlowDefault":
                if (MessageBoxResult.Yes == event.getResult()) {
                    // Long.parseLong throws NumberFormatException if "flowid" was never cached, so
                    // this branch relies on setFlowDefault having stored it.
                    DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
                    // The in-edit check runs again at confirmation time, so a workflow opened for
                    // editing while the dialog was showing is still refused.
                    List<String> workFlowNames = isWorkFlowEntriesEdit();
                    if (workFlowNames.contains(workflow.getString("name"))) {
                        String opText = ResManager.loadKDString("设为默认", "ActivityPerfWorkFlowEdit_29", "opmc-epa-formplugin", new Object[0]);
                        String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                                "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
                        getView().showErrorNotification(msg);
                        return;
                    }
                    // Passes TRUE as the second argument with the other two null, then reports
                    // success and rebuilds the evaluation entry for this workflow's type.
                    saveFlowEntry(workflow.getLong("boid"), Boolean.TRUE, null, null);
                    String msg = ResManager.loadKDString("设置成功。", "ActivityPerfWorkFlowEdit_30", "opmc-epa-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(msg);
                    buildEvalEntryEntity(workflow.getString("workflowtype"));
                }
                break;
            case "deleteFlow":
                if (MessageBoxResult.Yes == event.getResult()) {
                    // Reloads the workflow from the id cached by deleteFlow; as above, a missing
                    // cache value makes the parse throw.
                    DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(Long.parseLong(this.getView().getPageCache().get("flowid")));
                    List<String> workFlowNames = isWorkFlowEntriesEdit();
                    if (workFlowNames.contains(workflow.getString("name"))) {
                        String opText = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
                        String msg = ResManager.loadKDString("检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                                "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
                        getView().showErrorNotification(msg);
                        return;
                    }
                    DynamicObjectCollection flowEntry = getModel().getEntryEntity("flowentry");
                    // 当前流程如果存在进行中的评估对象，则不支持删除
                    if (this.isFlowHaveInHandCompleteProc(workflow.getLong("id"))) {
                        String msg = ResManager.loadKDString("流程已被评估对象使用，不支持删除操作。", "ActivityPerfWorkFlowEdit_32", "opmc-epa-formplugin", new Object[0]);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    // 标记删除
                    for (Iterator<DynamicObject> iterator = flowEntry.iterator(); iterator.hasNext(); ) {
                        DynamicObject flow = iterator.next();
                        // Rows are only flagged with isdelete, not removed from the collection,
                        // and are matched on the workflow's id rather than its boid.
                        if (flow.getLong("flowid") == workflow.getLong("id")) {
                            flow.set("isdelete", true);
                        }
                    }
                    // 同步分录缓存
                    this.getView().getModel().updateEntryCache(flowEntry);
                    // 无流程时清空评估分录，否则重建
                    if (0 == getModel().getEntryEntity("flowentry").size()) {
                        getModel().deleteEntryData("evalentryentity");
                    } else {
                        // Passes an empty string to getWorkflowType instead of reading the deleted
                        // workflow's workflowtype.
                        buildEvalEntryEntity(getWorkflowType(""));
                    }
                    // 清除该流程的动态权限配置缓存
                    DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(workflow.getLong("id"), Collections.EMPTY_LIST, this.getView());
                    String msg = ResManager.loadKDString("删除成功", "ActivityPerfWorkFlowEdit_33", "opmc-epa-formplugin", new Object[0]);
                    getView().showSuccessNotification(msg);
                }
                break;
            // 返回操作 确认
            case "change_back_confirm":
                // The answer is written to the page cache before the view closes, so it can still
                // be read afterwards; only Yes runs rollbackFlows.
                if (MessageBoxResult.Yes == event.getResult()) {
                    getPageCache().put("change_back_confirm_result", "yes");
                    rollbackFlows();
                } else {
                    getPageCache().put("change_back_confirm_result", "no");
                }
                // The view closes on both answers.
                getView().close();
                break;
            case "breadclose":
                if (MessageBoxResult.Yes == event.getResult()) {
                    // 设置父页面标志
                    getView().getParentView().getPageCache().put("clickCardEntry", "true");
                    // 定位到第一条数据
                    ActivityTabsUtils.selectEntryEntityItem(getView(), getView().getPageId(), 0, this, true);
                    // The parent flag is "true" only around the selection call and is reset right
                    // after it.
                    getView().getParentView().getPageCache().put("clickCardEntry", "false");
                }
                break;
            // Other callback ids rely solely on the parent handling called at the top.
            default:
                break;
        }
    }

    /**
     * @description: 设置绩效总结默认名称
     */
    protected void setPerfSumDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Takes the first entryentity row whose node number equals the PERF_SUM node number and
        // copies that node's name into sumcustomname; each row's node is dereferenced directly, so
        // every row is expected to carry one.
        dynamicObjectCollection.stream().filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.PERF_SUM.getNodeNumber()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel
                        .setValue("sumcustomname", (dynamicObject.getDynamicObject("node").getString("name"))));
        // The tab is refreshed even when no row matched and the field kept its old value.
        getView().updateView(NodeTabMapEnum.PERF_SUM.getTabName());
    }

    /**
     * @description: 设置评估流程默认名称
     */
    private void setEvalProcessDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Matches by node number like the summary method, but copies settingmode into evalsetmode
        // as well as the name, both from the same first match.
        dynamicObjectCollection.stream().filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.EVAL_PROCESS.getNodeNumber()))
                .findFirst()
                .ifPresent(dynamicObject -> {
                    iDataModel.setValue("evalcustomname", dynamicObject.getDynamicObject("node").getString("name"));
                    iDataModel.setValue("evalsetmode", dynamicObject.get("settingmode"));
                });
        // Refreshes the evaluation tab so both fields show the new values.
        getView().updateView(NodeTabMapEnum.EVAL_PROCESS.getTabName());
    }

    /**
     * @description: 设置目标制定默认名称
     */
    private void setTargetFormulateDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Matches by node id instead of number; the id is boxed with Long.valueOf so
        // HRObjectUtils.equals compares it with getNodeId() as objects.
        dynamicObjectCollection.stream().filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> {
                    iDataModel.setValue("targetcustomname",
                            (dynamicObject.getDynamicObject("node").getString("name")));
                    // As in the evaluation method, settingmode is copied together with the name
                    // from the same row.
                    iDataModel.setValue("targetsetmode", dynamicObject.get("settingmode"));
                });
        getView().updateView(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
    }

    /**
     * @description: 设置绩效校准默认名称
     */
    private void setPerfCalibrationDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Same id-based lookup as the target method, but only the node name is copied, into
        // perfcustomname.
        dynamicObjectCollection.stream().filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.PERF_CALIBRATION.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel
                        .setValue("perfcustomname", (dynamicObject.getDynamicObject("node").getString("name"))));
        getView().updateView(NodeTabMapEnum.PERF_CALIBRATION.getTabName());
    }

    /**
     * @description: 设置结果确认默认名称
     */
    private void setResultConfirmDefault() {
        IDataModel iDataModel = getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        // Id-based lookup; the first match's node name goes into resultcustomname, and with no
        // match the field stays as it is.
        dynamicObjectCollection.stream().filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.RESULT_CONFIRM.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel
                        .setValue("resultcustomname", (dynamicObject.getDynamicObject("node").getString("name"))));
        // The result tab is refreshed whether or not a row matched.
        getView().updateView(NodeTabMapEnum.RESULT_CONFIRM.getTabName());
    }

}
