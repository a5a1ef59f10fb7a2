/*
 * Backs the performance-workflow settings page of an assessment activity: it rebuilds and toggles
 * the activity node rows, checks them before save or submit, and keeps dependent fields and tabs
 * in step with user input. The click check in beforeClick calls checkFlowEntry, which compares the
 * selected node rows in "entryentity" with the default, published flows in "flowentry". Changing
 * "epaworkflowtype" goes through dealSwitchEpaWorkflowType, which rebuilds the rows with
 * initNewEntry before it shows or hides the tabs. The page cache is shared state: it maps checkbox
 * keys to tab ids, tracks opened flow pages under "workFlowPageId" keys, and holds the assess-form
 * and page-status flags.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;

/**
 * 绩效流程设置
 *
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    /**
     * 控制提交、撤销提交按钮的可见性
     */
    private void addViewShowSubmit(){
        // The submit and unsubmit buttons are shown only when three things hold: the page was
        // opened without a "his_action" custom param, the record status is "A" or "B", and the
        // audit setting for this form id is on.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        String formId = this.getView().getFormShowParameter().getFormId();
        // Each condition must hold. For example, status "C" hides both buttons even when no action
        // is set and audit is enabled.
        boolean isShow = HRStringUtils.isEmpty(action) && (HRStringUtils.equals("A",dynamicObject.getString("status")) || HRStringUtils.equals("B",dynamicObject.getString("status"))) && HRBaseDataConfigUtil.getAudit(formId);
        this.getView().setVisible(isShow, "bar_submit", "bar_unsubmit");

    }

    /**
     * 点击
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The control key picks the check. Only save, submit, confirmchange and
        // confirmchangenoaudit run the checks below; every other click passes through untouched.
        String opKey = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals("save", opKey)  || HRStringUtils.equals("submit", opKey)
                || HRStringUtils.equals("confirmchange", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey)) {
            //检查按钮权限
            if (!AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(this.getView())) {
                // A failed permission check cancels the click and skips the remaining checks.
                evt.setCancel(true);
                return;
            }
            // At least one node row must have isshow set. With no rows, or with every row
            // unticked, the click is cancelled with a tip.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // 判断是否选择了业务活动
            boolean anyConfig = entryEntity.stream().anyMatch(e -> e.getBoolean("isshow"));
            if (!anyConfig) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“绩效业务活动”。", "ActivityPerfWorkFlowEdit_2", "opmc-epa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //检验绩效流程中是否存在必选tab-绩效评估、结果汇总
            String workflowType = (String) this.getModel().getValue("epaworkflowtype");
            // Outside workflow type "20", the selected rows must include the eval-process or the
            // perf-sum node. For example, ticking only target-formulate leaves mustConfig false
            // and cancels the click.
            if (!workflowType.equals("20")) {
                boolean mustConfig = false;
                List<Long> mustNodeIdList = Arrays.asList( NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.PERF_SUM.getNodeId());
                for (DynamicObject node : entryEntity) {
                    if (node.getBoolean("isshow")) {
                        Long nodeId = node.getLong("node_id");
                        if (mustNodeIdList.contains(nodeId)) {
                            mustConfig = true;
                            break;
                        }
                    }
                }
                if (!mustConfig) {
                    this.getView().showTipNotification(ResManager.loadKDString("绩效流程中缺少关键活动：“绩效评估”、“结果汇总”，2个业务活动至少保留一个。", "ActivityPerfWorkFlowEdit_3", "opmc-epa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            //有tab配置了，但流程页签下没有对应的流程，提示
            if (checkFlowEntry()) {
                evt.setCancel(true);
                return;
            }
        }


    }

    /**
     * 考核活动未关联评估表单时，弹出评估表单选择界面
     *
     */
    public boolean showSelectForm ()
    {
        // The activity is loaded by the "activity.id" custom param. The selection dialog opens
        // only when the activity has no assess form and the page cache holds no "assessFormId"
        // yet.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObject assessForm = activityObj.getDynamicObject("assessform");
        if ((ObjectUtils.isEmpty(assessForm)) && (HRStringUtils.isEmpty(this.getView().getPageCache().get("assessFormId"))))
        {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_selectassfrom");
            CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
            showParameter.setCaption(
            CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.getLocaleString("评估表单", "ActivityPerfWorkFlowEdit_0", "opmc-epa-formplugin").getLocaleValue()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            // The callback action id matches the dialog form id, so the close result comes back to
            // this plugin under that key.
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_selectassfrom"));
            this.getView().showForm(showParameter);
            // While the selection is pending, the cache flag is set and this page is switched to
            // VIEW status and redrawn. The method then returns true; it returns false when no
            // dialog was needed.
            this.getView().getPageCache().put("isShowAssForm", "true");
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().updateView();
            return true;
        }
        return false;
    }
    /**
     * 检查流程页签中是否存在已发布且默认的对应流程
     * @return true 存在不符合的数据并已提示，false 全部验证通过
     */
    private boolean checkFlowEntry() {
        // The method walks the selected rows that have a node. It returns true after showing a tip
        // for the first node that lacks a matching flow, and false when every checked node passes.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String workflowType = (String)this.getModel().getValue("epaworkflowtype");
        for (DynamicObject aEntry : entryEntity) {
            if (!aEntry.getBoolean("isshow")) {
                continue;
            }
            DynamicObject node = aEntry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }

            Long nodeId = node.getLong("id");
            // Under workflow type "20", only the interview node is checked and every other
            // selected row is skipped.
            if ((workflowType.equals("20")) && !nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                continue;
            }
            // Only the target-formulate, eval-process and interview rows go on to the flow check.
            // Every other node, perf-sum included, is skipped.
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                    || nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId()) || nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                ;
            } else {
                if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                    ;
                }
                continue;
            }

            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
            // The set of default, not-deleted flow ids is rebuilt from "flowentry" for each
            // checked row.
            Set<Object> defaultFlowIds = dynamicObjects.stream()
                    .filter(e -> e.getBoolean("isdefaultflow"))
                    .filter(e -> !e.getBoolean("isdelete"))
                    .map(e -> e.getString("flowid"))
                    .collect(Collectors.toSet());

            //根据节点确定对应的流程类型
            String flowType = "2";
            if (NodeTabMapEnum.PERF_INTERVIEW.getNodeId().equals(nodeId)) {
                flowType = "3";
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().equals(nodeId)) {
                flowType = "1";
            }
            DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);
            String finalFlowType = flowType;
            // A row passes only if some workflow of the mapped type has publishstatus "20" and its
            // id is in the default set. When isAudit() is true the match uses "boid"; otherwise it
            // uses "id".
            boolean hasFlow = Arrays.stream(workflows).anyMatch(p -> p.getString("workflowtype").equals(finalFlowType)
                    && "20".equals(p.getString("publishstatus"))
                    && defaultFlowIds.contains(isAudit() ? p.getString("boid") : p.getString("id")));

            // Stopping at the first failure means only one node name appears in the tip, even when
            // several nodes lack flows.
            if (!hasFlow) {
                this.getView().showTipNotification(ResManager.loadKDString("至少发布一条默认的“{0}”流程。",
                        "ActivityPerfWorkFlowEdit_5", "opmc-epa-formplugin", new Object[]{node.getString("name")}));
                return true;
            }
        }
        return false;
    }


    /**
     * 监听控件值变更事件
     *
     * @param propertyChangedArgs 控件内部参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change in the set is read. If several rows change in one event, the rest
        // are not looked at here.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        // The keys of the controls inside "flexpanelap_config" are the node checkboxes. The page
        // cache maps each key to the id of the node tab it controls.
        Set<String> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems().stream()
                .map(Control::getKey).collect(Collectors.toSet());
        if (checkBoxs.contains(fieldKey)) {
            Set<String> tabIds = new HashSet<>(2);
            String tabId = this.getPageCache().get(fieldKey);
            tabIds.add(tabId);
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject node = entry.getDynamicObject("node");
                // Every row whose node id equals the cached tab id copies the checkbox value into
                // isshow. Ticking the box also applies that tab's defaults.
                if (tabIds.contains(node.getString("id"))) {
                    entry.set("isshow", changeData.getNewValue());
                    if ((changeData.getNewValue() instanceof Boolean) && ((Boolean) changeData.getNewValue())) {
                        setTabDefaultValue(Long.valueOf(tabId));
                    }
                }
            }
            // The tab menu and cart config are refreshed after the isshow flags change, so both
            // reflect the new selection.
            showTabMenu();
            // 刷新购物车配置
            initCartConfig(dynamicObjects);
        } else {
            if (HRStringUtils.equals(propertyChangedArgs.getProperty().getName(), "scoresystem")) {

            } else if (HRStringUtils.equals(propertyChangedArgs.getProperty().getName(), "ismpsopexchange")) {
                // This runs only when checkOnlyAggregation() and perfsumSelected() both hold. The
                // score system then becomes visible and mandatory if either exchange flag is
                // "true". Otherwise it is hidden, and it is cleared only in ADDNEW status.
                if (this.checkOnlyAggregation() && this.perfsumSelected()) {
                    BasedataEdit scoreSystem  = this.getControl("scoresystem");
                    // String.valueOf turns a null value into "null", so an empty flag counts as
                    // off rather than throwing.
                    if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "scoresystem");
                        scoreSystem.setMustInput(true);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "scoresystem");
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            this.getModel().setValue("scoresystem",null);
                        }
                    }
                }
            } else if (HRStringUtils.equals(propertyChangedArgs.getProperty().getName(), "ismplevelexchange")) {
                // In the aggregation case, this adds to the ismpsopexchange handling: mplevelset
                // is initialised to SETTINGSELF when the level-exchange flag is on, or to null
                // when it is off, and each field is redrawn after it changes.
                if (this.checkOnlyAggregation() && this.perfsumSelected()) {
                    BasedataEdit scoreSystem  = this.getControl("scoresystem");
                    if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "scoresystem");
                        scoreSystem.setMustInput(true);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "scoresystem");
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            this.getModel().setValue("scoresystem",null);
                            this.getView().updateView("scoresystem");
                        }
                    }
                    if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getModel().initValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
                        this.getView().updateView("mplevelset");
                    } else {
                        this.getModel().initValue("mplevelset",null);
                        this.getView().updateView("mplevelset");
                    }
                    // The summary perf level is visible and mandatory only when mplevelset is
                    // SETTINGSELF. Otherwise it is hidden, and it is cleared in ADDNEW status.
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                        BasedataEdit sumperlevel  = this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                        DynamicObject scoreSysDym = (DynamicObject) getModel().getValue("scoresystem");
                        if (HRObjectUtils.isEmpty(scoreSysDym)) {
                        }
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                        if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                            this.getModel().setValue("sumperflevel",null);
                            this.getView().updateView("sumperflevel");
                        }
                    }
                } else {
                    // Outside the aggregation case, the level-exchange flag drives the visibility
                    // and must-input state of mplevelset. The summary perf level then follows the
                    // mplevelset value.
                    if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        this.getView().setVisible(Boolean.TRUE, "mplevelset");
                        ComboEdit mplevelset  = this.getControl("mplevelset");
                        mplevelset.setMustInput(true);
                        if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {
                            this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                            BasedataEdit sumperlevel  = this.getControl("sumperflevel");
                            sumperlevel.setMustInput(Boolean.TRUE);
                        } else {
                            this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                        }
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "mplevelset");
                        ComboEdit mplevelset  = this.getControl("mplevelset");
                        mplevelset.setMustInput(false);
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                    }

                }
            } else if (HRStringUtils.equals(propertyChangedArgs.getProperty().getName(), "mplevelset")) {
                // The mplevelset handler acts only outside the aggregation case. SETTINGSELF shows
                // sumperflevel as mandatory, KEEPSAME hides it, and any other value leaves its
                // visibility unchanged.
                if (!(this.checkOnlyAggregation() && this.perfsumSelected())) {
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                        BasedataEdit sumperlevel  = this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                    }
                }
            }
        }
        // A workflow type switch is handled after the branches above, whatever they did.
        switch (fieldKey) {
            case "epaworkflowtype":
                dealSwitchEpaWorkflowType();
                break;
            default:
                break;
        }
    }

    /**
     * 切换绩效流程类型时重建节点行，并显示/隐藏【绩效流程】的相关tab页签
     */
    protected void dealSwitchEpaWorkflowType()
    {
        // The rows are rebuilt first, from the newly chosen type, before any tab visibility is
        // set.
        initNewEntry();
        String workflowType = (String) getModel().getValue("epaworkflowtype");
        // The process tabs are visible only for type "10".
        boolean flowTabIsVisble = "10".equals(workflowType);
        // Type "20" shows the interview tab and makes its two name and mode fields mandatory. Type
        // "10" or an empty type hides the interview tab and its checkbox. Any other non-empty type
        // leaves the interview controls as they were.
        if ((!"10".equals(workflowType)) && (!HRStringUtils.isEmpty(workflowType))) {
            if ("20".equals(workflowType)) {
                this.getView().setVisible(Boolean.TRUE, "perfinterview");
                //面谈tab 的指定面谈专属名称必填，面谈主持设置方式必填
                setCusNameMust("interviewcustomname", Boolean.TRUE);
                setCusNameMust("interviewsetmode", Boolean.TRUE);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey() });
        }
        // For example, switching to "20" hides flexpanelap1 and the five process tabs, while "10"
        // shows them all.
        this.getView().setVisible(flowTabIsVisble, new String[] { "flexpanelap1", "targetformulate", "evalprocess", "perfsum", "perfcalibration", "resultconfirm" });
    }

    /**
     * 当前页签为绩效评估或目标制定时，判断是否有流程正在编辑，有则提示
     *
     * @return true 有流程正在编辑
     */
    protected boolean isWorkFlowEntriesEdit(String tabId) {
        // 绩效评估/目标制定活动
        if (! Arrays.asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                .contains(Long.parseLong(tabId))){
            // Only the eval-process and target-formulate tab ids are checked; any other numeric id
            // returns false at once. The id must parse as a long.
            return false;
        }
        // When any flow page is still being edited, a message lists their names joined by line
        // separators, and the method returns true. The get() on the reduced result always has a
        // value because the list is non-empty at that point.
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("正在编辑流程，不支持修改考核活动。",
                    "ActivityPerfWorkFlowEdit_6", "opmc-epa-formplugin", new Object[]{workFlowNames});
            this.getView().showMessage(msg,
                    workFlowNames
                            .stream()
                            .reduce((k, v) -> k + System.lineSeparator() + v)
                            .get(), MessageTypes.Default);
            return true;
        }
        return false;
    }

    /**
     * 绩效流程的流程页签是否存在流程处于编辑状态
     *
     * @return 处于编辑状态的流程名称
     */
    protected List<String> isWorkFlowEntriesEdit() {
        // Page-cache entries keyed with the "workFlowPageId" prefix hold the page ids of opened
        // flow pages.
        List<Map.Entry<String, String>> existPage = getPageCache().getAll().entrySet().stream()
                .filter(e -> e.getKey().startsWith("workFlowPageId"))
                .collect(Collectors.toList());
        List<String> workFlowNames = new ArrayList<>(existPage.size());
        for (Map.Entry<String, String> aPage : existPage) {
            IFormView view = this.getView().getView(aPage.getValue());
            // A cached page id whose view no longer exists is skipped.
            if (null == view) {
                continue;
            }
            BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
            // Only pages in EDIT or ADDNEW status count. A missing name is added as a single
            // space, so every editing page still appears in the list.
            if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())
                    || OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
                Object nameValue = view.getModel().getValue("name");
                String value = null == nameValue ? null : nameValue.toString();
                workFlowNames.add(null == value ? " " : value);
            }
        }
        return workFlowNames;
    }

    /**
     * 标签切换
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The eval-process, target-formulate and interview tabs show "flexpanelap7" and build the
        // flow entries for the type that tab maps to. The result-confirm tab hides the panel and
        // builds its own entries. Any other tab only hides the panel.
        String tabName = tabSelectEvent.getTabKey();
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)) {
            this.getView().setVisible(true, "flexpanelap7");
            buildEvalEntryEntity(getWorkflowType(tabName));
        }else if (HRStringUtils.equals(NodeTabMapEnum.RESULT_CONFIRM.getTabName(), tabName)) {
            //结果确认
            this.getView().setVisible(false, "flexpanelap7");
            buildResultConfirmEntity();
        }  else {
            this.getView().setVisible(false, "flexpanelap7");
        }
    }

    /**
     * Returns EDIT only when the form status is not VIEW, the cached "pageStatus" is not "view" in
     * any letter case, and the record status is "A" or "C". Every other combination gives VIEW;
     * for example, status "B" is always VIEW.
     */
    private OperationStatus getAreaStatus() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String pageStatus = this.getView().getPageCache().get("pageStatus");
        String status = (String) this.getModel().getValue("status");
        if ((OperationStatus.VIEW != operationStatus) && (!OperationStatus.VIEW.toString().equalsIgnoreCase(pageStatus))) {
            if (("A".equals(status)) || ("C".equals(status))) {
                return OperationStatus.EDIT;
            }
        }
        return OperationStatus.VIEW;
    }

    /**
     * 初始化新单的流程节点行
     */
    private void initNewEntry() {
        AssessNodeApplicationService assessNodeApplicationService = new AssessNodeApplicationService();
        // All activity nodes are queried, and the row entry is emptied before it is refilled, so
        // switching the type never leaves stale rows behind.
        DynamicObject[] dynamicObjects = assessNodeApplicationService.queryActivityNode();
        IFormView view = this.getView();
        view.getModel().deleteEntryData("entryentity");
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        // The collection is fetched after the delete, so rows are added to the emptied entry.
        DynamicObjectCollection entryColl = view.getModel().getEntryEntity("entryentity");
        String workflowType = (String) this.getModel().getValue("epaworkflowtype");
        for (DynamicObject entry : dynamicObjects) {
            DynamicObject entryBbj = new DynamicObject(dynamicObjectType);
            // Type "20" adds only the interview node, selected with settingmode "10", and stops at
            // the first match.
            if("20".equals(workflowType)) {
                if(PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                    entryBbj.set("node", entry);
                    entryBbj.set("isshow", true);
                    entryBbj.set("settingmode", "10");
                    entryColl.add(entryBbj);
                    break;
                }
            }else if(("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType)) && !PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                entryBbj.set("node", entry);
                entryBbj.set("isshow", true);
                if(NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(entry.getString("number"))
                        || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(entry.getString("number"))) {
                    entryBbj.set("settingmode", "10");
                }
                entryColl.add(entryBbj);
            }
        }
        // The entry cache is updated before the grid is redrawn, so the view shows the rebuilt
        // rows.
        view.getModel().updateEntryCache(entryColl);
        view.updateView("entryentity");
    }
}
