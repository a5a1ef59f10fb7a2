/*
 * Drives an activity's performance-workflow page: it reacts to button clicks, opens workflow pages
 * inside the "children" container, opens dialogs for the process configuration, the change style
 * and the publish confirmation, and acts on their results in closedCallBack. State is shared
 * through the page cache. "workFlowPageId"+id maps a flow to the child page opened for it, so a
 * reopened flow reuses that page. "radiogroupfield"+boid is written when a change style is chosen
 * and read later by flowPublish, so the chooser must close before publishing. "copyTempFlowId"+id
 * limits the backup to one per flow, and "clickCardEntry" is a flag that the permission-page
 * callback reads.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * The constant interfaces are implemented only so their constants can be used unqualified; the
 * listener interfaces let this plugin receive F7, tab-select and row-click events.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    /**
     * Dispatches on the clicked control's key. cardIndex is read once for every click but is used
     * only by the "flowview" branch.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        switch (key) {
            case "vecsetting":
                // The process form opens in ADDNEW only when the cached pageStatus equals
                // "ADDNEW", ignoring case. Any other value, including a missing key, opens it in
                // EDIT.
                String pageStatus = this.getView().getPageCache().get("pageStatus");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_assessprocess");
                if (HRStringUtils.equalsIgnoreCase(OperationStatus.ADDNEW.toString(), pageStatus)) {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id "epa_assessprocess" sends the dialog's close to the closedCallBack
                // branch that rebuilds the card configuration and the tabs.
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessprocess"));
                this.getView().showForm(showParameter);
                break;
            case "flowview":
                // cardIndex is a row index into evalentryentity. With nothing cached, nothing
                // opens. A non-numeric or out-of-range value throws.
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
                    // The row id is turned into a version id before viewing. For example, a
                    // flowentry row with flowid 100 and flowvid 205 opens 205, and with no
                    // matching row 100 itself is opened.
                    long vid = getVidByFlowId(flowId);
                    String childrenPageId = showFlowItem(vid, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
                    // The returned child page id is registered as a tab item titled with the row's
                    // flowname.
                    ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId, evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
                }
                break;
            case "nodesettinglab":
                String flag = getPageCache().get("customcontrolap");
                nodeTplClickEvent(flag);
                break;
            case "cardentryinfolap":
                // The "true" flag lasts only while selectEntryEntityItem runs. The
                // epa_act_permissionsetting branch of closedCallBack reads it, and it is reset to
                // "false" right after.
                this.getView().getPageCache().put("clickCardEntry", "true");
                EntryGrid entryGrid = this.getView().getControl("itementryentity");
                int[] rows = entryGrid.getSelectRows();
                // Only the first selected row is used; with no selection nothing is opened, but
                // the flag is still reset.
                if (rows.length > 0) {
                    ActivityTabsUtils.selectEntryEntityItem(this.getView(), this.getView().getPageId(), rows[0], this, false);
                }
                this.getView().getPageCache().put("clickCardEntry", "false");
                break;

            default:
                break;
        }
    }

    // 在子容器中打开流程页面
    protected String showFlowItem(long flowId, OperationStatus value, EvalProcessOperationEnum operationType) {
        // Builds an in-container page aimed at the "children" panel. Its close callback routes to
        // the "epa_assessworkflow" action.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        // A page id is cached only when none exists for this flow yet. New flows all arrive with
        // id 0, so their key gets the current milliseconds inserted, e.g. "workFlowPageId" +
        // millis + "0", giving each new flow its own entry. The key name is passed to the child as
        // workFlowPageIdcacheKey.
        if (HRStringUtils.isEmpty(this.getView().getPageCache().get("workFlowPageId" + flowId))) {
            //处理新增流程状态下flowId都为0的情况
            String keyName = "workFlowPageId" + flowId;
            if (0L == flowId) {
                keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            this.getView().getPageCache().put(keyName, baseShowParameter.getPageId());
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
        }
        // For any status other than ADDNEW, the page id comes from the cache under the plain
        // "workFlowPageId"+flowId key. Reopening an existing flow therefore targets the same child
        // page, and the plain key overrides the cache-key parameter set above.
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter.setPageId(this.getView().getPageCache().get("workFlowPageId" + flowId));
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
        }
        boolean ref = isAudit();
        baseShowParameter.setCustomParam("tipRef", ref);
        // The lookup returns flowId unchanged when no flowentry row has it as flowid. Callers that
        // already pass a version id therefore get it back as vid.
        long vid = getVidByFlowId(flowId);
        baseShowParameter.setCustomParam("vid", vid);
        // The type is always looked up with an empty string, and isdefault is always false on this
        // path.
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        boolean isDefault = false;
        baseShowParameter.setCustomParam("isdefault", isDefault);
        baseShowParameter.setCustomParam("isFromActivity", "true");
        baseShowParameter.setCustomParam("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));
        baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        baseShowParameter.setHasRight(true);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setShowClose(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("94vh");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(baseShowParameter);
        // Hiding "currentap" and showing "children" makes the child page replace the main panel.
        // The returned page id is what callers register as a tab.
        this.getView().setVisible(Boolean.FALSE, "currentap");
        this.getView().setVisible(Boolean.TRUE, new String[]{"children"});
        return baseShowParameter.getPageId();
    }

    // 在子容器中打开流程页面，并传入新的流程方案id
    protected String showFlowItem(long flowId, long procId, OperationStatus value, EvalProcessOperationEnum operationType) {
        // Builds the same page as the three-argument overload and additionally passes procId to
        // the child as "newProcId".
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("children");
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        if (HRStringUtils.isEmpty(this.getView().getPageCache().get("workFlowPageId" + flowId))) {
            //处理新增流程状态下flowId都为0的情况
            String keyName = "workFlowPageId" + flowId;
            if (0L == flowId) {
                keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            this.getView().getPageCache().put(keyName, baseShowParameter.getPageId());
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
        }
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter.setPageId(this.getView().getPageCache().get("workFlowPageId" + flowId));
            baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
        }
        boolean ref = isAudit();
        baseShowParameter.setCustomParam("tipRef", ref);
        long vid = getVidByFlowId(flowId);
        baseShowParameter.setCustomParam("vid", vid);
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        boolean isDefault = false;
        baseShowParameter.setCustomParam("isdefault", isDefault);
        baseShowParameter.setCustomParam("isFromActivity", "true");
        baseShowParameter.setCustomParam("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));
        baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        baseShowParameter.setCustomParam("newProcId", procId);
        baseShowParameter.setHasRight(true);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setShowClose(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("94vh");
        baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(baseShowParameter);
        this.getView().setVisible(Boolean.FALSE, "currentap");
        this.getView().setVisible(Boolean.TRUE, new String[]{"children"});
        return baseShowParameter.getPageId();
    }

    // 检查是否没有默认流程
    private boolean checkDefaultFlow(String workflowType) {
        // Returns true when no flowentry row for the mapped pass node is both marked isdefaultflow
        // and not isdelete. For example, type "2" maps to EVALUATE_PERF, and a single default row
        // there that is flagged isdelete still yields true.
        long passnode = changeTypeToPassnode(workflowType);
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
        List<DynamicObject> defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode).filter(dy -> dy.getBoolean("isdefaultflow"))
                .filter(dy -> !dy.getBoolean("isdelete"))
                .collect(Collectors.toList());
        return defaultFlow.isEmpty();
    }

    /**
     * Maps "1", "2" and "3" to pass-node constants and anything else to 0, which matches only rows
     * whose passnode is 0. A null type throws, since switch on a null String does.
     */
    private long changeTypeToPassnode(String workflowType) {
        long passnode = 0L;
        switch (workflowType) {
            case "1":
                passnode = PassNodeConstants.SET_INDICATOR;
                break;
            case "2":
                passnode = PassNodeConstants.EVALUATE_PERF;
                break;
            case "3":
                passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;
                break;
            default:
                break;
        }
        return passnode;

    }

    // 打开选择变更方式的页面
    protected void showHisFlowItem(long flowId) {
        // Opens the change-style chooser as a floating page, with flowId as boid and
        // "pbs_workflow" as the entity. The "epa_hischangestyle" branch of closedCallBack expects
        // flowid, tempVersionId and radiogroupfield in the returned map.
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_hischangestyle");
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCustomParam("boid", flowId);
        baseShowParameter.setCustomParam("entityId", "pbs_workflow");
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_hischangestyle"));
        baseShowParameter.setCustomParam("flowType", getWorkflowType(""));
        long vid = getVidByFlowId(flowId);
        baseShowParameter.setCustomParam("vid", vid);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setHasRight(true);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Takes the flowvid of the first flowentry row whose flowid matches. A missing row or a
     * flowvid of 0 falls back to flowId, e.g. flowid 100 with flowvid 0 gives 100.
     */
    private long getVidByFlowId(long flowId) {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
        long vid = dynamicObjects.stream().filter(dy -> dy.getLong("flowid") == flowId).map(dy -> dy.getLong("flowvid")).findFirst().orElse(0L);
        vid = vid == 0 ? flowId : vid;
        return vid;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return data is cast to HashMap, so a child that returns some other Map type would
        // throw here.
        HashMap returnData = (HashMap) closedCallBackEvent.getReturnData();
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        switch (actionId) {
            case "epa_assessprocess":
                // After the process configuration closes, the card configuration is rebuilt from
                // entryentity before the tabs are redrawn, so the tabs reflect the new settings.
                initCartConfig(this.getModel().getEntryEntity("entryentity"));
                showTabMenu();
                break;
            case "epa_publishconfirm":
                // Publishing runs only when the confirmation page returns data; a cancel returns
                // nothing.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    flowPublish(returnData);
                }
                break;
            case "epa_hischangestyle":
                if (null != returnData) {
                    // flowid is the business id used in the cache key, and tempVersionId is the
                    // version actually opened for editing.
                    Long flowBoId = (Long) returnData.get("flowid");
                    Long flowId = (Long) returnData.get("tempVersionId");
                    String changeStyle = (String) returnData.get("radiogroupfield");
                    DynamicObject currentVersion = null;
                    if (HRStringUtils.equals("1", changeStyle)) {//当前真实版本
                        currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentWorkflow(flowId);
                        // This marker is what flowPublish reads under "radiogroupfield" + the
                        // published flowid. Choosing the temporary style removes it, so a later
                        // publish skips the TO_BE_EFFECT save.
                        this.getView().getPageCache().put("radiogroupfield" + flowBoId, "1");
                    } else { //当前临时版本
                        currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
                        this.getView().getPageCache().remove("radiogroupfield" + flowBoId);
                    }
                    // The chosen version opens in EDIT. The tab title falls back to localized text
                    // when the service finds no version.
                    String childrenPageId = showFlowItem(flowId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
                    String flowname = ResManager.loadKDString("编辑流程信息", "ActivityPerfWorkFlowEdit_7", "opmc-epa-formplugin");
                    if (currentVersion != null) {
                        flowname = currentVersion.getString("name");
                    }
                    ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId, flowname);
                }
                break;
            case "epa_act_permissionsetting":
                String clickCardEntry = this.getView().getPageCache().get("clickCardEntry");
                // The flag set in click tells the tab utility how the permission page was reached;
                // it is cleared afterwards whatever its value.
                ActivityTabsUtils.closeActivityPermissPage(this.getView(), this.getView().getPageId(), 0, clickCardEntry);
                this.getView().getPageCache().put("clickCardEntry", "false");
                break;
            case "epa_selectassfrom":
                // The page is switched to EDIT and refreshed before the return data is checked, so
                // even a cancel leaves it in EDIT with isShowAssForm set to "false".
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getView().updateView();
                this.getView().getPageCache().put("isShowAssForm", "false");
                if (ObjectUtils.isEmpty(returnData)) {
                    return;
                }
                // The selected assessment form is copied for the activity named by the
                // "activity.id" parameter, and only the copy's id is cached as assessFormId.
                Long assessFormId = (Long) returnData.get("assessFormId");
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
                AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = new AssessActivityDomainService();
                DynamicObject copyAssessForm = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyAssessForm(assessFormId, activityId);
                this.getView().getPageCache().put("assessFormId", String.valueOf(copyAssessForm.getLong("id")));
                break;
            default:
                break;
        }
    }

    /**
     * 流程发布
     *
     * @param hashMap 发布确认页面返回的数据
     */
    private void flowPublish(HashMap hashMap) {
        // Converting through String.valueOf accepts either a Long or a String. A missing flowid
        // becomes "null" and throws NumberFormatException.
        long flowId = Long.parseLong(String.valueOf(hashMap.get("flowid")));
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        // The latest change version is backed up before any status is changed, so the backup holds
        // the state from before publishing.
        DynamicObject currentTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getChangeLastWorkflow(flowId);
        if (null != currentTempWorkflow) {
            copyTemp(currentTempWorkflow);
        }
        String flowDescription = String.valueOf(hashMap.get("flowdescription"));
        // Audit status is read before publishing; when true and the publish succeeds,
        // saveOrPublishFlag+flowId is set to "1".
        boolean tipRef = isAudit();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
        String changeStyle = this.getView().getPageCache().get("radiogroupfield" + flowId);
        // With the real-version style, the workflow is first saved as TO_BE_EFFECT. The same
        // object is then set to TEMP and sent through hisVersionChange, so this save must happen
        // before those fields are overwritten.
        if (HRStringUtils.equals("1", changeStyle)) {//当前真实版本
            workflow.set("datastatus", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
            WORK_FLOW_APPLICATION_SERVICE.save(workflow);
        }
        workflow.set("modifytime", new Date());
        workflow.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        workflow.set("publishstatus", "20");
        workflow.set("changedescription", flowDescription);
        workflow.set("bsed", HRDateTimeUtils.truncateDate(new Date()));// 生效日期取当天
        HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(new DynamicObject[]{workflow}, "pbs_workflow", false);
        // Only a response code equal to the string "200" counts as success. Any other code shows
        // the failure notification and skips the entry save and cache updates.
        if (String.valueOf(200).equals(response.getCode())) {
            if (tipRef) {
                this.getView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
            }
            saveFlowEntry(flowId, null,null,Boolean.TRUE);
            DynamicObject workflowDyn = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowId);
            // Requires the workflow to have at least one entryentity row; flowdefproc is taken
            // from the first one.
            long flowdefproc = ((DynamicObject) workflowDyn.getDynamicObjectCollection("entryentity").get(0)).getLong("flowdefproc");
            // 缓存流程的动态权限配置
            DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(flowId, flowdefproc, this.getView());
            String msg = ResManager.loadKDString("发布成功", "ActivityPerfWorkFlowEdit_8", "opmc-epa-formplugin");
            this.getView().showSuccessNotification(msg);
            // The evaluation entry is rebuilt for the published workflow's type so the cards
            // reflect the new version.
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        } else {
            String msg = ResManager.loadKDString("发布失败", "ActivityPerfWorkFlowEdit_9", "opmc-epa-formplugin");
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * 将当前临时版本备份为复制临时版，同一流程在本页面只备份一次
     *
     * @param currentTempWorkflow 当前临时版本
     */
    private void copyTemp(DynamicObject currentTempWorkflow) {
        long flowId = currentTempWorkflow.getLong("id");
        // The presence of "copyTempFlowId"+flowId in the page cache is the only guard; once a
        // backup id is stored there, later calls do nothing.
        String backupFlag = this.getView().getPageCache().get("copyTempFlowId" + flowId);
        WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
        if (HRStringUtils.isEmpty(backupFlag)) {
            List<Long> flowIds = new ArrayList<>();
            flowIds.add(flowId);
            // An existing copy-temp record is reused when the service returns one; otherwise an
            // empty object is filled. The current temp version's fields are copied over it in
            // either case.
            DynamicObject copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.generateEmptyDynamicObject();
            DynamicObject[] copyTempflows = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
            if (copyTempflows.length > 0) {
                copyTempWorkflow = copyTempflows[0];
            }
            HRDynamicObjectUtils.copy(currentTempWorkflow, copyTempWorkflow, true);
            copyTempWorkflow.set("hisversion", "COPYTEMP");
            copyTempWorkflow.set("iscurrentversion", 0);// 复制临时版并不是当前版本，设置为0表示不是
            long currUserId = RequestContext.get().getCurrUserId();
            // boid is set to the current user's id, and sourcevid keeps the original version's
            // boid as the link back.
            copyTempWorkflow.set("boid", currUserId);
            copyTempWorkflow.set("sourcevid", currentTempWorkflow.getLong("boid"));
            // Fresh ids are drawn from t_pbs_workflow and t_pbs_workflowentry and assigned before
            // saving, replacing the ids brought over by the copy.
            long[] workflowIds = DBServiceHelper.genLongIds("t_pbs_workflow", 1);
            long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", 1);
            copyTempWorkflow.set("id", workflowIds[0]);
            DynamicObjectCollection entryentity = copyTempWorkflow.getDynamicObjectCollection("entryentity");
            for (DynamicObject aFlowEntry : entryentity) {
                aFlowEntry.set("id", flowEntryIds[0]);
                aFlowEntry.set("entryboid", flowEntryIds[0]);
                aFlowEntry.set("flowdefproc", aFlowEntry.getLong("flowdefproc"));
            }
            WORK_FLOW_APPLICATION_SERVICE.save(copyTempWorkflow);
            long copyFlowId = copyTempWorkflow.getLong("id");
            // The stored value is the copy's id, and its presence is what blocks further backups
            // of this flow on this page.
            this.getView().getPageCache().put("copyTempFlowId" + flowId, String.valueOf(copyFlowId));
        }
    }

    // 显示页签内容
    private void showTabMenu() {

        // Nothing happens when entryentity is empty; otherwise each row's node visibility is
        // pushed to its tab first.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        if (!HRObjectUtils.isEmpty(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
            initCartEntry(dynamicObjectCollection);
            List<Control> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems();
            // Counts the controls in flexpanelap_config whose model value is true, e.g. two
            // checked options give count 2.
            long count = checkBoxs.stream().filter(e -> (Boolean) this.getModel().getValue(e.getKey())).count();

            // With no option checked, both the panel and the tab area are hidden and field linkage
            // is skipped.
            if (count == 0) {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap7", "activitycontenttabap");
                return;
            }
            this.getView().setVisible(Boolean.TRUE, "activitycontenttabap");
            Tab tab = this.getControl("activitycontenttabap");
            String tabName = tab.getCurrentTab();
            // The current tab is re-activated so its content is shown again after the tab area
            // becomes visible.
            tab.activeTab(tabName);
            // flexpanelap7 is shown only when exactly two options are checked and the current tab
            // is the evaluation-process or target-formulation tab. This branch never hides it, so
            // otherwise it keeps its earlier visibility.
            if (2 == count && (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName))) {
                this.getView().setVisible(Boolean.TRUE, "flexpanelap7");
            }
            fieldLinkage();
        }
    }


    /**
     * Rows without a node are skipped. For the others, the node id serves as the tab id and the
     * row's isshow flag is passed along.
     */
    private void initCartEntry(DynamicObjectCollection collection) {
        for (DynamicObject entry : collection) {
            DynamicObject node = entry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            Long tabId = node.getLong("id");
            setTabCusNameMust(tabId, entry.getBoolean("isshow"));
        }
    }


}
