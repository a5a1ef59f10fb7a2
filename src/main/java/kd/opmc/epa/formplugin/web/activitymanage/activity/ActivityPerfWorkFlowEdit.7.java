/*
 * Drives the edit page for an assessment activity's performance workflow, validating and preparing
 * the form before each operation runs and refreshing it once the operation succeeds.
 * beforeDoOperation passes page-cache values into the operation's option variables and, per
 * operation key, checks required fields, tidies the summary settings, blocks publishing a flow
 * that is open for editing, or opens a side form and cancels the operation. afterDoOperation runs
 * only on a successful result: it removes backup flow copies, refreshes this view and its parent,
 * and rebuilds the evaluation and result-confirmation cards. The two handlers share state through
 * the page cache (cardIndex, cardprocindex, startValue, assessFormId) and through the flowentry
 * rows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;

/**
 * 绩效流程
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
    TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants,
    PerfWorkFlowConstants {

  /**
   * Only rollbackFlows writes to this logger, when saving the restored flows throws.
   */
  private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);

    AbstractOperate source = (AbstractOperate) args.getSource();
    OperateOption option = source.getOption();
    // The operation's server side can read these option variables, so the permission cache key and
    // operation key are copied from the page on every operation.
    option.setVariableValue("operateType", source.getOperateKey());
    option.setVariableValue("dynamic_permission_cache_key", getPageCache().get("dynamic_permission_cache_key"));
    String assessFormId = getView().getPageCache().get("assessFormId");
    // assessFormId is passed on only when the page cache holds a non-empty value; otherwise the
    // option variable stays unset.
    if (HRStringUtils.isNotEmpty(assessFormId)) {
      option.setVariableValue("assessFormId", assessFormId);
    }

    // 提交前业务校验
    WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
    // A case that sets args cancel stops the operation itself; afterDoOperation then never sees it
    // as a success.
    switch (source.getOperateKey()) {
      // There is no break after this case, so save records haveChange and then runs the same
      // checks and preparation as submit and confirmchange.
      case "save":
        boolean haveChange = checkSumValueChange();
        // The flag is passed as the text "true" or "false", because option variables carry
        // strings.
        option.setVariableValue("haveChange", String.valueOf(haveChange));

      case "submit":
      case "confirmchange":
      case "confirmchangenoaudit":
        //字段必录校验
        checkFieldMustInput(args);
        // These steps run even when checkFieldMustInput has already cancelled the operation;
        // cancelling only sets a flag on args.
        validate(args);
        saveTabCustome();
        // 处理绩效汇总临时值
        clearPerfSumTempVal();
        // 保存流程
        saveFlowEntry();
        break;

      case "publish":
        List<CheckFlowBo> checkFlowBos = new ArrayList<>();
        // cardIndex is the position of the selected card in evalentryentity; if it is empty,
        // publish goes ahead without either check.
        String cardIndex = getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
          DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
          DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));
          List<String> workFlowNames = isWorkFlowEntriesEdit();
          // Publishing is refused when the selected card's flow name is in the list returned by
          // isWorkFlowEntriesEdit, and the message asks the user to close that edit page.
          if (workFlowNames.contains(dynamicObject.getString("flowname"))) {
            String opText = ResManager.loadKDString("发布", "ActivityPerfWorkFlowEdit_11",
                "opmc-epa-formplugin");
            String msg = ResManager.loadKDString(
                "检测到正在更改子流程“{0}”，不支持“{1}”，如需“{2}”请关闭编辑页面。",
                "ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin",
                new Object[] {dynamicObject.getString("flowname"), opText, opText});
            getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
          }

          DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true)
              .getDynamicObjectCollection("flowentry");
          // The checkFlowBos list passed to the validator is the list the modal result dialog
          // later shows, so it must be the same instance.
          if (!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry,
              dynamicObject.getLong("id"), checkFlowBos)) {
            String msg = ResManager.loadKDString("校验未通过，无法发布流程。",
                "ActivityPerfWorkFlowEdit_13", "opmc-epa-formplugin");
            getView().showTipNotification(msg);
            showCheckFlow(checkFlowBos, getView(), "epa_checkflow");
            args.setCancel(true);
          }
        }
        break;
      case "viewflowchart":
        // cardprocindex picks a row of resultconfirmentry, and that row's entryboidmodelid opens
        // in the designer; the operation is then cancelled because only the chart was wanted.
        String procIndex = getView().getPageCache().get("cardprocindex");
        if (HRStringUtils.isNotEmpty(procIndex)) {
          DynamicObjectCollection evalEntityList = getModel().getEntryEntity("resultconfirmentry");
          DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(procIndex));
          showResultFlow(dynamicObject.getString("entryboidmodelid"));
          args.setCancel(true);
        }
        break;
      case "insertdata_his":
        // Once historical data insertion starts, the workflow type field is locked and updateView
        // pushes that state to the client.
        getView().setEnable(Boolean.FALSE, new String[] {"epaworkflowtype"});
        getView().updateView("epaworkflowtype");
        break;
      case "closenodetpl": // 关闭模板
        closeNodeTpl();
        break;
      case "addnewflow":
        // The operation is cancelled whether or not the permission check passes, because a new
        // flow is only created in a child page opened as a tab.
        if (AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(this.getView())) {
          // A true result from showSelectForm means another form was opened first, so the add-flow
          // tab is not created now.
          if (showSelectForm()) {
            args.setCancel(true);
            return;
          }

          // The new flow is opened with id 0 in ADDNEW status and the DEFAULT operation mode.
          String childrenPageId = showFlowItem(0l, OperationStatus.ADDNEW, EvalProcessOperationEnum.DEFAULT);
          //参数1为parent页面Id，参数2为child页面Id，参数3为tab名称
          ActivityTabsUtils.addEntryEntityItem(getView(), this.getView().getPageId(), childrenPageId, ResManager.loadKDString("新增流程信息","ActivityPerfWorkFlowEdit_10", "opmc-epa-formplugin"));        }
          args.setCancel(true);
        break;
      case "refreshcard":
        // refreshcard rebuilds the cards for the workflow type of the current tab and sets
        // change_entity_flag, then cancels, so no server operation runs.
        buildEvalEntryEntity(getWorkflowType(""));

        getPageCache().put("change_entity_flag","yes");
        args.setCancel(true);
        break;
      default:
        break;
    }
  }

  private void checkFieldMustInput(BeforeDoOperationEventArgs args){
    // Score system and performance level become mandatory only when the summary aggregation
    // applies and either exchange switch is not "false".
    boolean flag = checkOnlyAggregation() && perfsumSelected();
    // String.valueOf turns a null switch into "null", which is not "false", so an unset switch
    // counts as on here.
    if(flag && (!HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismpsopexchange")))
        || !HRStringUtils.equals("false",String.valueOf(this.getModel().getValue("ismplevelexchange"))))
        && (ObjectUtils.isEmpty(this.getModel().getValue("scoresystem")) ||
        ObjectUtils.isEmpty(this.getModel().getValue("sumperflevel")))){
      this.getView().showTipNotification(ResManager.loadKDString("请填写“评分分制”、“绩效等级”。", "PerfWorkFlowEdit_34", "opmc-epa-formplugin"));
      args.setCancel(Boolean.TRUE);
    }
  }

  /**
   * Builds a text signature of the summary settings and compares it with the startValue cached
   * when the page was last filled.
   */
  private boolean checkSumValueChange(){
    String startvalue = getView().getPageCache().get("startValue");
    Object ismpsopexchange = this.getModel().getValue("ismpsopexchange");
    Object ismplevelexchange = this.getModel().getValue("ismplevelexchange");
    Object mplevelset = this.getModel().getValue("mplevelset");
    DynamicObject sumperflevel = (DynamicObject) this.getModel().getValue("sumperflevel");
    DynamicObject scoresystem = (DynamicObject) this.getModel().getValue("scoresystem");

    // Example: ismpsopexchange true, ismplevelexchange false, a level with pk 100 and no score
    // system give "truefalse100"; mplevelset is appended only when ismplevelexchange is
    // Boolean.TRUE.
    String nowvalue = String.valueOf(ismpsopexchange) + ismplevelexchange;
    if (Boolean.TRUE.equals(ismplevelexchange)){
      nowvalue += mplevelset;
    }
    if(sumperflevel != null)
      nowvalue += sumperflevel.getPkValue();
    if(scoresystem != null)
      nowvalue += scoresystem.getPkValue();
    return !HRStringUtils.equals(nowvalue, startvalue);
  }

  /**
   * Clears summary fields that the current switches make meaningless, so stale values are not
   * saved along with the form.
   */
  private void clearPerfSumTempVal() {
    boolean flag = checkOnlyAggregation() && perfsumSelected();
    if (flag) {
      if (HRStringUtils.equals("true",
          String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
        // With level exchange on, the level source is always forced to SETTINGSELF; with it off,
        // the source is cleared.
        this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
      } else {
        this.getModel().setValue("mplevelset", null);
      }

      // The score system is kept if at least one exchange switch is on, and the summary level is
      // kept only while level exchange is on.
      if (HRStringUtils.equals("false",
          String.valueOf(this.getModel().getValue("ismpsopexchange")))
          && HRStringUtils.equals("false",
              String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
        this.getModel().setValue("scoresystem", null);
      }
      if (HRStringUtils.equals("false",
          String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
        this.getModel().setValue("sumperflevel", null);
      }

    } else {
      // Outside the aggregation case the score system is always cleared, whatever the switches
      // say.
      this.getModel().setValue("scoresystem", null);

      if (HRStringUtils.equals("false",
          String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
        this.getModel().setValue("mplevelset", null);
        this.getModel().setValue("sumperflevel", null);
      } else if (!HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
          String.valueOf(this.getModel().getValue("mplevelset")))) {
        this.getModel().setValue("sumperflevel", null);
      }
    }
  }

  /**
   * 以模态方式显示流程校验结果页面
   */
  public void showCheckFlow(List<CheckFlowBo> checkFlowBos, IFormView view, String entityNumber) {
    // The form opens view-only, and its close callback is keyed by entityNumber so the closing
    // handler can tell this dialog apart from others.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(entityNumber);
    showParameter.setStatus(OperationStatus.VIEW);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
    showParameter.setCustomParam("checkFlowBos", checkFlowBos);
    view.showForm(showParameter);
  }

  /**
   * Opens the workflow designer in a new main tab, passing the model id both as a custom parameter
   * and as a client parameter.
   */
  public void showResultFlow(String modelId) {
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("ide_workflowdesigner");
    formShowParameter.setCustomParam("id", modelId);
    formShowParameter.setCustomParam("model_type", "WorkflowModel");
    formShowParameter.setClientParam("modelId",modelId);
    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(formShowParameter);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    // All follow-up work is skipped when the operation returns no result or an unsuccessful one.
    if (!ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
      String operateKey = afterDoOperationEventArgs.getOperateKey();
      AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
      // The operation sets activityNodeHaveChange when the change point was modified; if it is
      // missing, the value is "false".
      String isChangeActNode = source.getOption().getVariableValue("activityNodeHaveChange", "false");  //判断是否更改了变动点
      // 成功后的操作
      switch (operateKey) {
        case "save":
          // The page cache is reset after a successful save, and the backup flow copies are
          // dropped because the saved state is now final.
          setPageCache();
          deleteBackupFlows();

          // The view refreshes before the cards are rebuilt, so the cards read the freshly loaded
          // data.
          this.getView().invokeOperation("refresh");
          this.getView().sendFormAction(this.getView());
          buildEvalEntryEntity(getWorkflowType(""));
          buildResultConfirmEntity();

          // When the change point changed, the parent's lastSelectRow is cleared so the parent
          // does not reselect a row that may no longer match.
          if(HRStringUtils.equals(isChangeActNode, "true")) {
            //选中变动点清空
            this.getView().getParentView().getPageCache().put("lastSelectRow", null);
          }

          this.getView().getParentView().invokeOperation("refresh");
          this.getView().sendFormAction(this.getView().getParentView());
          break;

        // These operations get the same cleanup and refresh as save, but leave the page cache and
        // the result-confirmation cards as they are.
        case "submit":
        case "unsubmit":
        case "confirmchange":
        case "confirmchangenoaudit":
        case "audit":
          deleteBackupFlows();

          this.getView().invokeOperation("refresh");
          this.getView().sendFormAction(this.getView());
          buildEvalEntryEntity(getWorkflowType(""));
          this.getView().getParentView().invokeOperation("refresh");
          this.getView().sendFormAction(this.getView().getParentView());
          break;

        case "publish":
          // Publish runs in two steps: the operation here only opens the confirmation dialog.
          confirmPublish();
          break;
        default:
          break;
      }

      // Tab buttons are refreshed after every successful operation except refreshcard, publish and
      // addnewflow.
      if (!"refreshcard".equals(operateKey) && !"publish".equals(operateKey)
          && !"addnewflow".equals(operateKey)) {
        showTabButton();
      }
    }

  }

  /**
   * Collects the flowid of every flowentry row, asks the service to delete the backup copies of
   * those flows, and drops their copyTempFlowId page-cache keys; with no rows, nothing is called.
   */
  private void deleteBackupFlows() {
    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
    List<Long> flowIds = dynamicObjects.stream()
        .map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
    if (!flowIds.isEmpty()) {
      WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
      WORK_FLOW_APPLICATION_SERVICE.deleteBackupFlows(flowIds);

      for (long flowId : flowIds) {
        getView().getPageCache().remove("copyTempFlowId" + flowId);
      }
    }
  }

  private void rollbackFlows() {
    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
    List<Long> flowIds = dynamicObjects.stream()
        .map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
    WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();

    if (!flowIds.isEmpty()) {
      DynamicObject[] copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE
          .getCopyTempWorkflow(flowIds);
      if (copyTempWorkflow.length > 0) {
        DynamicObject[] allWorkFlows = WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVids(flowIds);

        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject backupFlow : copyTempWorkflow) {
          long backupBoId = backupFlow.getLong("sourcevid");
          for (DynamicObject changeFlow : allWorkFlows) {
            long changeBoId = changeFlow.getLong("boid");
            if (backupBoId == changeBoId) {
              Set<String> ignoreFieldsAll = Stream
                  .of("id", "masterid", "sourcevid", "boid", "iscurrentversion", "hisversion")
                  .collect(Collectors.toSet());
              HRDynamicObjectUtils.copy(backupFlow, changeFlow, ignoreFieldsAll, true);
              collection.add(changeFlow);
              break;
            }
          }
        }

        TXHandle required = TX.required();
        try {
          WORK_FLOW_APPLICATION_SERVICE.save(collection);
          deleteBackupFlows();
        } catch (Exception exp) {
          LOG.error("beforeClosed rollbackFlows  fail:", exp);
          required.markRollback();
        } finally {
          required.close();
        }
      }
    }
  }

  /**
   * 弹出发布确认界面
   */
  protected void confirmPublish() {
    // Uses the same cardIndex card as the publish check; nothing opens if no card is selected.
    String cardIndex = getView().getPageCache().get("cardIndex");
    if (HRStringUtils.isNotEmpty(cardIndex)) {
      DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
      DynamicObject dynamicObject = (DynamicObject) evalEntityList.get(Integer.parseInt(cardIndex));

      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("epa_publishconfirm");
      showParameter.setStatus(OperationStatus.EDIT);
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setCloseCallBack(new CloseCallBack(this, "epa_publishconfirm"));
      showParameter.setCustomParam("flowname", dynamicObject.getString("flowname"));
      showParameter.setCustomParam("assessruleid", getModel().getDataEntity(false).getPkValue());
      showParameter.setCustomParam("flowid", dynamicObject.getLong("id"));
      // tipRef is true only when this page was opened with his_action set to
      // open_insert_data_page.
      String customParam = (String) getView().getFormShowParameter().getCustomParam("his_action");
      boolean ref = "open_insert_data_page".equals(customParam);
      showParameter.setCustomParam("tipRef", ref);
      showParameter.setHasRight(Boolean.TRUE);
      this.getView().showForm(showParameter);
    }
  }

  /**
   * Copies the per-tab custom names and setting modes from header fields into the matching
   * entryentity node rows before saving.
   */
  protected void saveTabCustome() {
    DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
    for (DynamicObject dyc : dynamicObjects) {
      // Every row needs a node reference, because its id is read directly.
      Long nodeId = dyc.getDynamicObject("node").getLong("id");
      if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("targetcustomname"));
        dyc.set("settingmode", this.getModel().getValue("targetsetmode"));
      } else if (nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("perfcustomname"));
      } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("resultcustomname"));
      } else if (nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("evalcustomname"));
        dyc.set("settingmode", this.getModel().getValue("evalsetmode"));
      } else if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("sumcustomname"));
      } else if (nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
        dyc.set("customname", this.getModel().getValue("interviewcustomname"));
        dyc.set("settingmode", this.getModel().getValue("interviewsetmode"));
      } else {
        // Nodes without a matching tab field take the node's own name as their custom name.
        dyc.set("customname", dyc.getDynamicObject("node").getString("name"));
      }
    }
  }

  /**
   * Maps a tab name to a workflow type code: the eval-process tab gives "2", the interview tab
   * gives "3", and the target tab or any other tab gives "1".
   */
  private String getWorkflowType(String tabName) {
    Tab tab =this.getControl("activitycontenttabap");
    // Callers here pass an empty name, so the type always follows the tab currently selected in
    // activitycontenttabap.
    if(HRStringUtils.isEmpty(tabName)) {
      tabName = tab.getCurrentTab();
    }
    String workflowtype = "1";
    if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)) {
      workflowtype = "2";
    } else if (HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName)) {
      workflowtype = "1";
    } else if(HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)){
      workflowtype = "3";
    }

    return workflowtype;
  }
}
