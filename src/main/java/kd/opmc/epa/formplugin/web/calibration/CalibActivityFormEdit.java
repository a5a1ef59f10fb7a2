/*
 * Runs the edit form for a calibration activity, which has two tabs. The first tab holds the
 * default calibration settings (calibration way, default rule, performance level, score system),
 * and propertyChanged keeps these fields consistent with each other. The second tab shows a tree
 * of calibration groups, and an object list is embedded beside it. beforeDoOperation routes each
 * toolbar operation key to its handler and blocks all of them once the stored activity is deleted
 * or completed. Saving a new record first asks for confirmation; confirmCallBack then runs save
 * again with an option flag that turns the prompt off. Child forms report back through
 * closedCallBack, which rebuilds the tree when they ask for it. F7 lookups get permission-org
 * filters plus filters that depend on the calibration way.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupDeleteResBO;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;

/**
 * Implements the tab, wizard, tree and F7 listener interfaces so that one instance handles all
 * these control events. They are all attached in registerListener, and rebuildTree attaches the
 * tree click listener again after each redraw.
 */
public class CalibActivityFormEdit extends HRDataBaseEdit implements WizardStepsListener, TabSelectListener, TreeNodeClickListener, BeforeF7SelectListener,
                                                                     TreeNodeQueryListener {

    private static final Log LOG = LogFactory.getLog(CalibActivityFormEdit.class);

    /**
     * 标签页Tab标识
     */
    public static final String TABAP = "tabap";
    /**
     * Key of the calibration-way field. The save check, the property-change dispatch, the three F7
     * filters and calibWayValueListener all branch on its value.
     */
    public static final String CALIBWAY = "calibway";
    /**
     * Close-callback id for the new-group form. closedCallBack refreshes the tree for it the same
     * way as for the copy and by-admin-org callbacks.
     */
    public static final String CALLBACK_NEW_GROUP = "callback_new_group";
    public static final String CALLBACK_COPY_GROUP = "callback_copy_group";

    /**
     * Close-callback id for the jump form opened after activation. What that form returns decides
     * whether this form closes or the process page opens.
     */
    public static final String CLOSECALLBACK_ACTIVATEACT = "CLOSECALLBACK_ACTIVATEACT";

    /**
     * Id of the synthetic "all" node that rebuildTree puts at the top of the tree. It is not a
     * group id, so delete rejects it and the mutex check maps it to 0.
     */
    public static final String ROOT_NODE_ID = "root";
    /**
     * Id of the synthetic "unassigned" child node under the root. Like the root, it is excluded
     * from delete and maps to 0 in checkMutex.
     */
    public static final String NONE_GROUP_ID = "0";

    public static final String CONFIRM_CALLBACK_DELETEGROUP = "CONFIRM_CALLBACK_DELETEGROUP";


    public final static String CLOSECALLBACK_NEW_GROUP_BY_ADMINORG = "CLOSECALLBACK_NEW_GROUP_BY_ADMINORG";
    /**
     * Confirm id used when next step is pressed on the first tab of a new record. If the user
     * answers Yes, doConfirmFirstSaveCallBack saves and then moves one tab forward.
     */
    public static final String CONFIRM_FIRST_SAVE = "CONFIRM_FIRST_SAVE";
    public static final String TAB_1 = "tab1";
    /**
     * Confirm id used when save is pressed on a new record. If the user answers Yes,
     * confirmCallBack runs save again with the prompt turned off.
     */
    public static final String CONFIRM_SAVE_CALLBACK = "CONFIRM_SAVE_CALLBACK";

    /**
     * Name of the save-option variable that controls the first-save prompt. beforeDoOperation
     * treats a missing value as "true". Both confirm handlers set it to "false" so that the
     * repeated save is not stopped and asked about again in a loop.
     */
    public static final String IS_SHOW_TIPS_WHEN_SAVE = "isShowTipsWhenSave";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the tab control is checked for null. The wizard, the three F7 fields and the tree
        // are cast and used as if they are always present on this form.
        Tab tab = this.getView().getControl(TABAP);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        Wizard wizard = getView().getControl("wizardap");
        wizard.addWizardStepsListener(this);
        // The default rule, performance level and score system fields all route to beforeF7Select,
        // which tells them apart by control key.
        HisModelBasedataEdit nordisRuleEdit = (HisModelBasedataEdit)getControl("nordisrule");
        nordisRuleEdit.addBeforeF7SelectListener(this);
        HisModelBasedataEdit perfLevelCtrl = (HisModelBasedataEdit)getControl("perflevel");
        perfLevelCtrl.addBeforeF7SelectListener(this);
        HisModelBasedataEdit scoreSystemCtrl = (HisModelBasedataEdit)getControl("scoresystem");
        scoreSystemCtrl.addBeforeF7SelectListener(this);

        TreeView groupTree = (TreeView)getControl("grouptree");
        groupTree.addTreeNodeClickListener(this);
        groupTree.addTreeNodeQueryListener(this);
    }

    /**
     * 按行政组织批量新增
     */
    public void batchNewGroupByAdminOrg() {
        // Opens the modal form for creating groups in bulk by administrative organization. The
        // activity primary key is passed as a string. When the form closes, closedCallBack
        // rebuilds the tree only if the return data carries refreshTree set to true.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_newgroupbyadmin");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        Long pkValue = (Long)this.getView().getModel().getDataEntity().getPkValue();
        formShowParameter.setCustomParam("calibActivityId", pkValue + "");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_NEW_GROUP_BY_ADMINORG));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key read here drives the switch below. The checks before the switch apply
        // to every operation on this form.
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();

        // 校准活动已结束不能再操作
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // A new record has no stored row yet, so the check for a deleted or completed activity
        // runs only outside ADDNEW.
        if (OperationStatus.ADDNEW != viewStatus) {
            long calibActId = this.getView().getModel().getDataEntity(true).getLong("id");
            CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
            // The activity is read again from storage rather than from the form model, so a
            // deletion or completion made elsewhere after this form opened is still caught here.
            DynamicObject calibActivityDy = calibActivityApplicationService.queryCalibActivityByPkValue(calibActId);
            if (calibActivityDy == null) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("校准活动“已删除”，不支持此操作。", "CalibActivityFormEdit_8",
                        "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // If the stored status equals COMPLETED, the operation is cancelled with an error. Any
            // other status lets the switch run.
            String datastatus = calibActivityDy.getString("datastatus");
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(datastatus)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("校准活动“已结束”，不支持此操作。", "CalibActivityFormEdit_9",
                        "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        switch (operateKey) {
            // On the first tab of a new record, next step only shows a confirm dialog; saving and
            // advancing happen later in doConfirmFirstSaveCallBack. In every other case doNextStep
            // saves first and advances only if the save succeeded.
            case "nextstep":
                Tab tab = (Tab)this.getControl("tabap");
                String currentTab = tab.getCurrentTab();
                // 切换到第二个标签页的时候弹一个提示框的意思是：告诉用户，先保存数据，后面就不能修改配置信息了。
                if (TAB_1.equals(currentTab) && OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
                    this.getView().showConfirm(
                        ResManager.loadKDString("保存后“默认校准规则”信息将不支持修改，确定保存？", "CalibActivityFormEdit_6", "opmc-epa-formplugin",
                            new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRM_FIRST_SAVE, this)
                    );
                    break;
                }

                doNextStep();
                break;
            case "prestep":
                // Moving back does not save. changeStep keeps the current tab when it is already
                // the first one.
                changeStep(-1);
                break;
            case "addcalibgroup":
                newGroup();
                break;
            case "addbyadminorg":
                batchNewGroupByAdminOrg();
                break;
            case "activateactivity":
                activateActivity();
                break;
            case "copygroup":
                showCopyGroupForm();
                break;
            case "deletegroup":
                // checkMutex returns true when another user holds the lock on the focused group's
                // member list. In that case the handler returns before any confirm dialog is
                // shown.
                if (checkMutex()) {
                    return;
                }
                confirmDeleteCalibGroup();
                break;
            case "rebuildtree":
                // Passing false keeps the previously focused node focused after the tree is
                // redrawn.
                rebuildTree(false);
                break;
            case "save":
                String calibWay = this.getModel().getDataEntity(true).getString(CALIBWAY);
                // Calibrating by score requires the unified score system. Without it the save is
                // cancelled with a tip. Execution still continues to the first-save prompt check
                // below.
                if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
                    // 按得分校准时统一评分分制规则必填
                    DynamicObject scoreSystemDy = this.getModel().getDataEntity(true).getDynamicObject("scoresystem");
                    if (scoreSystemDy == null) {
                        this.getView()
                            .showTipNotification(
                                ResManager.loadKDString("请填写“统一评分分制规则”。", "CalibActivityFormEdit_11", "opmc-epa-formplugin",
                                    new Object[0]));
                        args.setCancel(true);
                    }
                }

                // A missing variable counts as "true", so any save that does not come from the
                // confirm handlers is subject to the prompt.
                String isShowTipsWhenFirstSave =
                    source.getOption().getVariableValue(IS_SHOW_TIPS_WHEN_SAVE, "true");
                // 新增第一次保存弹提示
                OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
                // For a new record with the prompt turned on, this save is cancelled and a confirm
                // dialog is shown instead. Answering Yes leads to CONFIRM_SAVE_CALLBACK, which
                // saves again with the flag set to "false".
                if (OperationStatus.ADDNEW == operationStatus && "true".equals(isShowTipsWhenFirstSave)) {
                    this.getView().showConfirm(
                        ResManager.loadKDString("保存后“默认校准规则”信息将不支持修改，确定保存？", "CalibActivityFormEdit_6", "opmc-epa-formplugin",
                            new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CONFIRM_SAVE_CALLBACK, this)
                    );
                    args.setCancel(true);
                    break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            case "save":
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                // A save counts as clean only when isSuccess is true and the error and validation
                // list is null or empty. Any validation message, even with success, skips the
                // modify-info update and the title refresh.
                if (operationResult.isSuccess() && (allErrorOrValidateInfo == null || allErrorOrValidateInfo.isEmpty())) {
                    // The single activity id is wrapped in a list because updateCalibActModifyInfo
                    // takes a list of ids.
                    long calibActId = this.getView().getModel().getDataEntity(true).getLong("id");
                    List<Long> calibActivityIdList = new ArrayList<>(10);
                    calibActivityIdList.add(calibActId);
                    CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
                    calibActivityApplicationService.updateCalibActModifyInfo(calibActivityIdList);

                    // 保存完成后更新标题
                    String name = this.getModel().getDataEntity(true).getString("name");
                    // The {0} placeholder receives the saved name, so an activity named Q3 gets a
                    // title made of the resource prefix followed by Q3.
                    this.getView().setFormTitle(new LocaleString(
                        ResManager.loadKDString("校准活动-{0}", "CalibActivityFormEdit_7", "opmc-epa-formplugin", name)));
                    this.getView().updateView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * invokeSave returns true without saving when the form is in VIEW status, so in view mode next
     * step simply moves forward one tab.
     */
    private void doNextStep() {
        // 第一步，保存
        boolean save = invokeSave();
        if (save) {
            // 第二步，下一步
            changeStep(1);
        }
    }

    /**
     * Rejects the root node, the unassigned node and an empty focus with a tip. For a real group,
     * it looks up the group name to fill the %s in the confirm text. The deletion itself runs only
     * after confirmCallBack receives Yes and the permission check passes.
     */
    public void confirmDeleteCalibGroup() {
        TreeView groupTree = (TreeView)getControl("grouptree");
        TreeView.TreeState treeState = groupTree.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        if (ROOT_NODE_ID.equals(focusNodeId) || NONE_GROUP_ID.equals(focusNodeId)
            || HRStringUtils.isBlank(focusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择“校准组”。", "CalibActivityFormEdit_3", "opmc-epa-formplugin", new Object[0]));
            return;
        }

        List<Long> delIds = new ArrayList<>(10);
        // After the exclusions above, the remaining node ids are group ids that rebuildTree wrote
        // as decimal strings, so they parse to Long.
        delIds.add(Long.parseLong(focusNodeId));
        String msg = ResManager
            .loadKDString("确定删除校准组“%s”?", "CalibActivityFormEdit_4", "opmc-epa-formplugin", new Object[0]);
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        // If the lookup returns null or a null first element, the name stays empty and the confirm
        // text shows an empty quoted name.
        DynamicObject[] groupDys = calibGroupApplicationService.queryGroupById(delIds);
        String groupName = "";
        if (groupDys != null) {
            DynamicObject groupDy = groupDys[0];
            if (groupDy != null) {
                groupName = groupDy.getString("name");
            }
        }

        String formatMsg = String.format(msg, groupName);
        this.getView().showConfirm(formatMsg, MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETEGROUP, this));
    }

    /**
     * Applies the visibility, mandatory flags and clearing rules for the default calibration way
     * as soon as a new record is created, before the user changes anything.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        calibWayValueListener();
    }

    /**
     * Reads the focused node again after confirmation and deletes that single group. Only the
     * first result object is examined. A null or empty result list is treated as success: the
     * success notification is shown, an operate log entry is written, and the tree is rebuilt with
     * focus on the root because the deleted node no longer exists.
     */
    public void deleteCalibGroup() {
        TreeView groupTree = (TreeView)getControl("grouptree");
        TreeView.TreeState treeState = groupTree.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        List<Long> delIds = new ArrayList<>(10);
        delIds.add(Long.parseLong(focusNodeId));
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        List<CalibGroupDeleteResBO> deleteResBOS = calibGroupApplicationService.deleteCalibGroup(delIds);
        if (deleteResBOS != null && !deleteResBOS.isEmpty()) {
            CalibGroupDeleteResBO calibGroupDeleteResBO = deleteResBOS.get(0);
            if (calibGroupDeleteResBO != null) {
                Boolean deleteSuccess = calibGroupDeleteResBO.getDeleteSuccess();
                // A null flag is turned into FALSE before unboxing. This avoids a
                // NullPointerException and reports the service message as a failure.
                deleteSuccess = deleteSuccess == null ? Boolean.FALSE : deleteSuccess;
                if (!deleteSuccess) {
                    this.getView().showTipNotification(calibGroupDeleteResBO.getMessage());
                    return;
                }
            }
        }

        getView().showSuccessNotification(
            ResManager.loadKDString("删除成功。", "CalibActivityFormEdit_5", "opmc-epa-formplugin", new Object[0]));
        // 写操作日志
        OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_calibactivity", "deletegroup",
            new MultiLangEnumBridge("删除", "CalibActivityFormEdit_7", "opmc-epa-formplugin"),
            new MultiLangEnumBridge("删除校准组成功", "CalibActivityFormEdit_14", "opmc-epa-formplugin"));
        rebuildTree(true);
    }

    /**
     * Returns true when the lock check blocks the delete. The root and unassigned nodes, and an
     * empty focus, are passed as id 0; any other focus is parsed as a group id.
     */
    private boolean checkMutex() {
        TreeView groupTree = (TreeView)getControl("grouptree");
        TreeView.TreeState treeState = groupTree.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        return CalibUtils.checkMutexWithOutCurrentUser(this.getView(),
            ROOT_NODE_ID.equals(focusNodeId) || NONE_GROUP_ID.equals(focusNodeId)
                || HRStringUtils.isBlank(focusNodeId) ? 0L
                : Long.parseLong(focusNodeId),
            "epa_calibgrpmemlist");

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            // The permission check runs before the user's answer is looked at. A blank message
            // means the user is permitted, and only then does Yes delete. A non-blank message is
            // shown as an error whatever button was pressed.
            case CONFIRM_CALLBACK_DELETEGROUP:
                String permMsg = CalibUtils.permCheck();
                if (HRStringUtils.isBlank(permMsg)) {
                    if (MessageBoxResult.Yes == result) {
                        deleteCalibGroup();
                    }
                } else {
                    this.getView().showErrorNotification(permMsg);
                }
                break;
            case CONFIRM_FIRST_SAVE:
                if (MessageBoxResult.Yes == result) {
                    doConfirmFirstSaveCallBack();
                }
                break;
            case CONFIRM_SAVE_CALLBACK:
                if (MessageBoxResult.Yes == result) {
                    // A form in VIEW status never saves here, even after Yes. This includes a
                    // completed activity that setViewStatusWhenIsCompleted switched to VIEW.
                    OperationStatus status = this.getView().getFormShowParameter().getStatus();
                    // 不是查看时才进行保存
                    if (OperationStatus.VIEW != status) {
                        // These are the same option variables that doConfirmFirstSaveCallBack
                        // sets. The "false" flag lets beforeDoOperation pass this save without
                        // prompting again.
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        // 避免保存时再次弹出首次保存提示
                        option.setVariableValue(IS_SHOW_TIPS_WHEN_SAVE, "false");
                        this.getView().invokeOperation("save", option);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 第一次保存提示点击是后续操作
     */
    private void doConfirmFirstSaveCallBack() {
        // Saves the same way invokeSave does, but with the prompt flag set to "false". Without
        // that flag, the save would reach the save case of beforeDoOperation, show the confirm
        // again and be cancelled, and the tab would never advance. The tab moves forward only on a
        // clean result, or right away in VIEW status.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean saveSuccess = true;
        // 不是查看时才进行保存
        if (OperationStatus.VIEW != status) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            // 避免保存时再次弹出首次保存提示
            option.setVariableValue(IS_SHOW_TIPS_WHEN_SAVE, "false");
            OperationResult operationResult = this.getView().invokeOperation("save", option);

            boolean success = operationResult.isSuccess();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (!success || (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty())) {
                saveSuccess = false;
            }
        }
        if (saveSuccess) {
            changeStep(1);
        }
    }

    /**
     * Changes the activity status through the service first, then opens a modal jump form with the
     * activity id. What that form returns is handled in closedCallBack under
     * CLOSECALLBACK_ACTIVATEACT.
     */
    private void activateActivity() {
        //获取活动id
        long activityId = this.getView().getModel().getDataEntity().getLong("id");
        //修改状态
        CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
        calibActivityApplicationService.activateCalibActivity(activityId);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_calibact_jump");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        formShowParameter.setCustomParam("calibActivityId", "" + activityId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ACTIVATEACT));
        this.getView().showForm(formShowParameter);
    }

    public void showCopyGroupForm() {
        TreeView groupTree = (TreeView)getControl("grouptree");
        TreeView.TreeState treeState = groupTree.getTreeState();
        // The focused node id is passed as it is, including "root", "0" or an empty string when
        // there is no tree state. The copy form receives whatever node was selected.
        String focusNodeId = "";
        if (treeState != null) {
            focusNodeId = treeState.getFocusNodeId();
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_calibgroupcopy");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        formShowParameter.setCustomParam("calibGroupId", focusNodeId);
        long calibActivityId = this.getModel().getDataEntity(true).getLong("id");
        // The activity id is passed as a string under its own parameter key, separate from the
        // source group id.
        formShowParameter.setCustomParam("calibActivityIdSTR", "" + calibActivityId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_COPY_GROUP));
        this.getView().showForm(formShowParameter);
    }

    public void newGroup() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_calibgroup");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        // Unlike the other group forms, this one opens in a new main tab instead of a modal
        // dialog. Its close callback still reaches closedCallBack, which decides whether to
        // rebuild the tree.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setHasRight(true);
        Long pkValue = (Long)this.getView().getModel().getDataEntity().getPkValue();
        formShowParameter.setCustomParam("calibActivityId", pkValue + "");
        // The custom parameter is a Boolean true here, while the activity id is passed as a
        // string.
        formShowParameter.setCustomParam("isFromCalibActivity", true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_NEW_GROUP));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Routes close callbacks. The three group-creation callbacks share an optional tree rebuild;
     * the by-admin-org callback also writes an operate log entry when groups were added. The
     * activation callback either closes this form or moves on to the process page.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // Only the by-admin-org callback writes its log entry, and only when groups were
            // added.
            case CALLBACK_NEW_GROUP:
            case CALLBACK_COPY_GROUP:
                appendNodesAfterNewGroup(closedCallBackEvent);
                break;
            case CLOSECALLBACK_NEW_GROUP_BY_ADMINORG:
                appendNodesAfterNewGroup(closedCallBackEvent);
                if (isRefreshTree(closedCallBackEvent)) {
                    OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_calibactivity", "addbyadminorg",
                        new MultiLangEnumBridge("按行政组织批量新增", "CalibActivityFormEdit_15", "opmc-epa-formplugin"),
                        new MultiLangEnumBridge("按行政组织批量新增成功", "CalibActivityFormEdit_10", "opmc-epa-formplugin"));
                }
                break;
            case CLOSECALLBACK_ACTIVATEACT:
                Object returnData = closedCallBackEvent.getReturnData();
                // A null return closes this form. A map whose isJumpDetail is "1" opens the
                // process page, which also closes this form. A map with any other value, or a
                // non-map return, leaves the form open.
                if (returnData != null) {
                    if (returnData instanceof Map) {
                        Map<String, String> result = (Map<String, String>)returnData;
                        if (HRStringUtils.equals("1", result.get("isJumpDetail"))) {
                            showProcessManagePage();
                        }
                    }
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the process management page in VIEW status in a new main tab. The page receives the
     * activity id and a caption built from the activity name through the %s placeholder. This form
     * is closed after showForm returns.
     */
    private void showProcessManagePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_calibactivityprocess");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        long activityId = this.getView().getModel().getDataEntity().getLong("id");
        String activityName = this.getView().getModel().getDataEntity(true).getString("name");
        formShowParameter.setCustomParam("calibactivityid", activityId);
        String caption = String.format(
            ResManager.loadKDString("校准活动-%s", "CalibActivityFormEdit_12", "opmc-epa-formplugin", new Object[0]),
            activityName);
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
        this.getView().close();
    }

    /**
     * Rebuilds the tree only when the child form returned a map with refreshTree set to TRUE.
     * Closing without that flag, or with non-map data, leaves the tree as it is. The rebuild keeps
     * the previous focus.
     */
    private void appendNodesAfterNewGroup(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
            Boolean refresh = (Boolean)returnDataMap.get("refreshTree");
            if (refresh != null && refresh) {
                rebuildTree(false);
            }
        }
    }

    private static boolean isRefreshTree(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof Map) {
            return Boolean.TRUE.equals(((Map<?, ?>)returnData).get("refreshTree"));
        }
        return false;
    }

    /**
     * Redraws the whole group tree from storage. The focus map is captured before deleteAllNodes,
     * because after that call the old focus is gone. The tree then gets a root node "root" with
     * the total object count, an unassigned child "0" with the count of objects outside any group,
     * and one child per stored group labelled with its own count. Nothing is loaded lazily.
     */
    private void rebuildTree(boolean focusRoot) {
        Long activityId = (Long)getModel().getValue("id");
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        DynamicObject[] dynamicObjects = calibGroupApplicationService.queryGroupByCalibActivityId(activityId);
        TreeView groupTree = (TreeView)getControl("grouptree");
        TreeView.TreeState treeState = groupTree.getTreeState();
        // Starts from an empty map, so later get calls return null instead of throwing when there
        // is no tree state or no focus.
        Map<String, Object> focusNodeBeforeClick = new HashMap<>(16);
        if (treeState != null) {
            focusNodeBeforeClick = treeState.getFocusNode() == null ? new HashMap<>(16) : treeState.getFocusNode();
        }
        groupTree.deleteAllNodes();
        groupTree.setRootVisible(true);
        List<TreeNode> nodeList = new ArrayList<>(10);
        // Builds one count map for all groups with a single service call, instead of one call per
        // group inside the loop.
        Map<Long, Integer> groupObjCountMap = getGroupObjCountMap(dynamicObjects);
        if (dynamicObjects != null) {
            for (DynamicObject group : dynamicObjects) {
                if (group != null) {
                    String name = group.getString("name");
                    long id = group.getLong("id");
                    // A group that is missing from the count map is shown with a count of 0.
                    Integer count = groupObjCountMap.get(id) == null ? 0 : groupObjCountMap.get(id);
                    nodeList.add(new TreeNode(ROOT_NODE_ID, "" + id, CalibActivityUtils.getNodeShowText(name, count)));
                }

            }
        }
        // These totals come from separate service calls, so the root and unassigned labels do not
        // depend on the per-group counts.
        int allCount = calibGroupApplicationService.countCalibActivityObj(activityId);
        int noInGroupCount = calibGroupApplicationService.countObjNotInGroup(activityId);

        String allText = ResManager.loadKDString("全部", "CalibActivityFormEdit_0", "opmc-epa-formplugin", new Object[0]);
        // The empty parent id makes this the top-level node. The unassigned node and the group
        // nodes all name "root" as their parent.
        TreeNode root = new TreeNode("", ROOT_NODE_ID, CalibActivityUtils.getNodeShowText(allText, allCount));
        String noneText = ResManager.loadKDString("未分配", "CalibActivityFormEdit_1", "opmc-epa-formplugin", new Object[0]);
        root.addChild(new TreeNode(ROOT_NODE_ID, NONE_GROUP_ID, CalibActivityUtils.getNodeShowText(noneText, noInGroupCount)));
        root.addChildren(nodeList);
        groupTree.addNode(root);

        // Expanding the root shows the group nodes right away, because they are all direct
        // children of the root.
        groupTree.expand(ROOT_NODE_ID);
        // 刷新
        getView().updateView("grouptree");
        // 重新定位
        TreeView newTreeView = (TreeView)getControl("grouptree");
        // 重新注册监听器，否则失效
        newTreeView.addTreeNodeClickListener(this);

        // The previous focus id decides whether treeNodeClick must be fired. If the root was
        // already focused, the embedded list already shows all objects and firing again is
        // skipped.
        String oldNodeId = (String)focusNodeBeforeClick.get("id");
        // With focusRoot set, or when nothing was focused before, the root is focused. A click is
        // fired only when the old focus was elsewhere or missing, so that the embedded list
        // switches to all objects.
        if (focusRoot) {
            newTreeView.focusNode(root);
            if (!ROOT_NODE_ID.equals(oldNodeId)) {
                newTreeView.treeNodeClick("", ROOT_NODE_ID);
            }
        } else {
            // Focus is restored from the saved id, parent id and isParent flag. The text is
            // rebuilt from the saved text with a count of 0. No click is fired in this case, so
            // the embedded list keeps its current content.
            if (focusNodeBeforeClick != null && !focusNodeBeforeClick.isEmpty()) {
                String nodeId = (String)focusNodeBeforeClick.get("id");
                String text = (String)focusNodeBeforeClick.get("text");
                String parentId = (String)focusNodeBeforeClick.get("parentid");
                Boolean isParent = focusNodeBeforeClick.get("isParent") == null ? Boolean.FALSE
                    : (Boolean)focusNodeBeforeClick.get("isParent");
                // 定位到原始监点击的节点
                newTreeView.focusNode(new TreeNode(parentId, nodeId, CalibActivityUtils.getNodeShowText(text, 0), isParent));
            } else {
                newTreeView.focusNode(root);
                if (!ROOT_NODE_ID.equals(oldNodeId)) {
                    newTreeView.treeNodeClick("", ROOT_NODE_ID);
                }
            }
        }
    }

    /**
     * Collects the ids of the non-null groups and asks the service for member counts, excluding
     * deleted entries. A null answer is replaced by an empty map, so callers get null for every id
     * and display 0.
     */
    private static Map<Long, Integer> getGroupObjCountMap(DynamicObject[] dynamicObjects) {
        List<Long> groupIdList = new ArrayList<>(10);
        if (dynamicObjects != null) {
            for (DynamicObject group : dynamicObjects) {
                if (group != null) {
                    long id = group.getLong("id");
                    groupIdList.add(id);
                }

            }
        }
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        Map<Long, Integer> groupObjCountMap = calibGroupApplicationService.countGroupObjExcludeDel(groupIdList) == null
            ? new HashMap<>(16)
            : calibGroupApplicationService.countGroupObjExcludeDel(groupIdList);
        return groupObjCountMap;
    }


    /**
     * Returns true without saving in VIEW status. Otherwise it runs save and returns false when
     * isSuccess is false or any error or validation message exists. This option does not set the
     * prompt flag, so on a new record the save case of beforeDoOperation still shows the
     * first-save confirm.
     */
    public boolean invokeSave() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 不是查看时才进行保存
        if (OperationStatus.VIEW != status) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            OperationResult operationResult = this.getView().invokeOperation("save", option);

            boolean success = operationResult.isSuccess();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (!success || (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the tab control by a relative offset. It finds the index of the current tab, adds
     * step, and activates the tab at the result only if that index lies within the items. Example
     * with three tabs: from index 2 with step +1 the target 3 is out of range, so the current tab
     * is re-activated; from index 0 with step -1 it stays on the first tab.
     */
    public void changeStep(int step) {
        Tab tab = (Tab)this.getControl("tabap");
        // 给当前页签的key
        String currentTab = tab.getCurrentTab();
        // 获得全部的item数据
        List<Control> items = tab.getItems();
        // If the current key matches no item, the index stays 0. A step of +1 then goes to the
        // second tab.
        int currentIndex = 0;
        // 通过当前页签key，获取索引
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            String key = control.getKey();
            if (currentTab.equals(key)) {
                currentIndex = i;
                break;
            }
        }
        // 默认目标为当前页签
        String targetTabKey = currentTab;
        int targetIndex = currentIndex + step;
        // 若目标索引不为负数，且小于容器items长度，则取目标页签
        if (targetIndex >= 0 && targetIndex < items.size()) {
            targetTabKey = items.get(targetIndex).getKey();
        }
        // 激活目标页签
        tab.activeTab(targetTabKey);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Tab key passed by the opening form. If it is present, that tab is activated before data
        // binding, and the panels hidden depend on the key.
        String showTabKey = (String)getView().getFormShowParameter().getCustomParam("showtabkey");
        if (!HRStringUtils.isBlank(showTabKey)) {
            Tab tab = (Tab)this.getControl("tabap");
            tab.activeTab(showTabKey);
            switch (showTabKey) {
                // Opening directly on the second tab hides the flex panel and the button panel.
                case "tab2":
                    getView().setVisible(false, new String[] {"flexpanelap", "btnflexpanelap"});
                    break;
                // Opening on the first tab as an edit form hides the flex panel and next step.
                // hideOrShowStepBtn repeats the same iseditform check after binding.
                case "tab1":
                    String isEditForm = (String)getView().getFormShowParameter().getCustomParam("iseditform");
                    if ("true".equals(isEditForm)) {
                        getView().setVisible(false, new String[] {"flexpanelap", "nextstep"});
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs in this order: step buttons, field locking in EDIT, then the completed check that may
     * switch the form to VIEW. Finally the model is marked unchanged, so values set during binding
     * do not count as user edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideOrShowStepBtn();
        disableFieldsWhenEdit();
        setViewStatusWhenIsCompleted();
        getModel().setDataChanged(false);
    }

    /**
     * Locks the rule fields only in EDIT status. A new record stays editable until it has been
     * saved once.
     */
    private void disableFieldsWhenEdit() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == operationStatus) {
            disEnableFields();
        }
    }

    /**
     * Disables the organization, number, item, calibration way and the default rule fields
     * together. This matches the first-save prompt's statement that the default calibration rule
     * cannot be changed after saving.
     */
    private void disEnableFields() {
        getView().setEnable(false, "adminorg", "number", "calibitem", CALIBWAY, "perflevel", "scoresystem",
            "nordisrule", "scaletype");
    }

    private void setViewStatusWhenIsCompleted() {
        // The toolbar is made visible first, so an activity that is not completed always shows it,
        // whatever a previous binding did.
        this.getView().setVisible(true, new String[] {"advcontoolbarap"});
        long calibActivityId = this.getModel().getDataEntity(true).getLong("id");
        CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
        // The stored status is preferred. When no stored row exists, as for a new record, the
        // status on the form model is checked instead.
        DynamicObject calibActivity = calibActivityApplicationService.queryCalibActivityByPkValue(calibActivityId);
        if (calibActivity != null) {
            String dataStatus = calibActivity.getString("datastatus");
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
                // Changing the show parameter's status to VIEW makes invokeSave,
                // doConfirmFirstSaveCallBack and the save confirm handler skip saving from now on.
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(false, new String[] {"advcontoolbarap"});
            }
        } else {
            String dataStatus = this.getModel().getDataEntity(true).getString("datastatus");
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(false, new String[] {"advcontoolbarap"});
            }
        }
    }

    /**
     * Reacts only to changes in the calibration way, the default rule and the performance level.
     * All other fields fall through with no effect.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case CALIBWAY:
                calibWayValueListener();
                break;
            case "nordisrule":
                nordisRuleChangeEvent(e);
                break;
            case "perflevel":
                perfLevelChangeEvent(e);
                break;
            default:
                break;
        }

    }

    /**
     * Acts only on the first change row, and only when calibrating by score with no default rule;
     * when a rule is present, the rule handler has already set and locked the level. Clearing the
     * level disables and clears the score system. Choosing a level enables it, then fills it only
     * when the level is score-mapped with exactly one mapping row. Example: a level with two
     * mapping rows leaves the score system empty, and the user picks from the F7, which lists only
     * that level's mapped systems.
     */
    private void perfLevelChangeEvent(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null) {
            ChangeData changeData = changeSet[0];
            // 校准方案
            String calibWay = this.getModel().getDataEntity(true).getString(CALIBWAY);
            // 默认校准模版
            DynamicObject nordisRule = this.getModel().getDataEntity(true).getDynamicObject("nordisrule");
            // 按得分校准&默认校准模版没值
            if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay) && nordisRule == null) {

                // The new value is read from the change row, not from the model. A cleared field
                // arrives here as null.
                DynamicObject perfLevel = (DynamicObject)changeData.getNewValue();
                if (perfLevel == null) {
                    this.getView().setEnable(false, "scoresystem");
                    getModel().setValue("scoresystem", null);
                    this.getView().updateView("scoresystem");
                } else {
                    this.getView().setEnable(true, "scoresystem");
                    boolean isScoreMap = perfLevel.getBoolean("isscoremap");
                    if (isScoreMap) {
                        // 得分映射分录
                        DynamicObjectCollection scoreMapEntryEntity =
                            perfLevel.getDynamicObjectCollection("scoremapentryentity");
                        // 一条映射数据则赋值
                        if (scoreMapEntryEntity != null && scoreMapEntryEntity.size() == 1) {
                            // The single mapping row's score-system reference is copied by id,
                            // because setValue on a base-data field accepts the primary key.
                            DynamicObject scoreMapEntry = scoreMapEntryEntity.get(0);
                            if (scoreMapEntry != null) {
                                long scoreSysId = scoreMapEntry.getLong("scoresystem.id");
                                getModel().setValue("scoresystem", scoreSysId);
                                this.getView().updateView("scoresystem");
                            }
                        } else {
                            // 多条清空
                            getModel().setValue("scoresystem", null);
                            this.getView().updateView("scoresystem");
                        }
                    } else {
                        getModel().setValue("scoresystem", null);
                        this.getView().updateView("scoresystem");
                    }
                }

            }
        }
    }

    /**
     * 默认校准规则@new值为DynamicObject才处理：
     */
    public void nordisRuleChangeEvent(PropertyChangedArgs e) {
        // A new rule sets the performance level from the rule's indperflevel. When calibrating by
        // level, the score system is cleared and the level is locked. When calibrating by score,
        // both fields come from the rule and both are locked. Any other calibration way changes
        // nothing. Clearing the rule unlocks both fields but keeps their values.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null) {
            ChangeData changeData = changeSet[0];
            if (changeData != null) {
                DynamicObject newValue = (DynamicObject)changeData.getNewValue();
                if (newValue != null) {
                    long perfLevelId = newValue.getLong("indperflevel.id");
                    String calibWay = (String)getModel().getValue(CALIBWAY);
                    if (CalibWayEnum.BY_LEVEL.getValue().equals(calibWay)) {
                        // 模版取绩效等级默认规则则锁定绩效等级
                        getModel().setValue("perflevel", perfLevelId);
                        // If setValue raises propertyChanged for the level here,
                        // perfLevelChangeEvent does nothing, because the default rule is already
                        // filled in the model.
                        getModel().setValue("scoresystem", null);
                        this.getView().updateView("perflevel");
                        this.getView().updateView("scoresystem");
                        this.getView().setEnable(false, "perflevel");
                    } else if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
                        long scoreSystemId = newValue.getLong("scoresystem.id");
                        // 模版取评分分制默认规则则锁定评分制
                        getModel().setValue("scoresystem", scoreSystemId);
                        getModel().setValue("perflevel", perfLevelId);
                        this.getView().updateView("perflevel");
                        this.getView().updateView("scoresystem");
                        this.getView().setEnable(false, "perflevel", "scoresystem");
                    }
                } else {
                    this.getView().setEnable(true, "perflevel", "scoresystem");
                }
            }

        }
    }

    /**
     * Shows or hides the score system and makes it mandatory or optional according to the
     * calibration way. Calibrating by level hides it and clears it. Calibrating by score shows it
     * and makes it required, then checks the default rule against that way. The same method runs
     * from afterCreateNewData, so a new record starts in a consistent state.
     */
    public void calibWayValueListener() {
        DynamicObject dataModel = (DynamicObject)getModel().getDataEntity(true);
        String calibWay = dataModel.getString(CALIBWAY);
        HisModelBasedataEdit scoreSystem = (HisModelBasedataEdit)getControl("scoresystem");
        if (CalibWayEnum.BY_LEVEL.getValue().equals(calibWay)) {
            // 按绩效等级校准
            getView().setVisible(false, new String[] {"scoresystem"});
            // 评分制不必填
            scoreSystem.setMustInput(false);
            // 评分制值为null
            getModel().setValue("scoresystem", null);
            this.getView().updateView("scoresystem");
        } else if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            // 按得分校准
            getView().setVisible(true, new String[] {"scoresystem"});
            // 评分制必填
            scoreSystem.setMustInput(true);

            DynamicObject nordisRule = getModel().getDataEntity(true).getDynamicObject("nordisrule");
            // Only total-score rules (isendeflevelrule) can stay when calibrating by score. This
            // is the same flag that norDisuleF7Filter requires, so a rule chosen under level
            // calibration may be dropped here.
            if (nordisRule != null) {
                // 取得总得分规则的评分分制规则
                boolean isEndefLevelRule = nordisRule.getBoolean("isendeflevelrule");
                if (isEndefLevelRule) {
                    // An empty score-system reference reads as id 0. That case clears the rule,
                    // the level and the score system together, because the rule cannot supply a
                    // score system.
                    long scoreSysId = nordisRule.getLong("scoresystem.id");
                    // 评分分制为空则清空，否则赋值
                    if (scoreSysId == 0) {
                        getModel().setValue("nordisrule", null);
                        getModel().setValue("perflevel", null);
                        getModel().setValue("scoresystem", null);
                        this.getView().updateView("nordisrule");
                        this.getView().updateView("perflevel");
                        this.getView().updateView("scoresystem");
                    } else {
                        // A usable rule fills the score system and locks it. The performance level
                        // is not touched, so it keeps the rule's level.
                        getModel().setValue("scoresystem", scoreSysId);
                        getView().updateView("scoresystem");
                        this.getView().setEnable(false, "scoresystem");
                    }
                } else {
                    // 非取总得分规则，默认校准模版清空
                    getModel().setValue("nordisrule", null);
                    getModel().setValue("perflevel", null);
                    getModel().setValue("scoresystem", null);
                    this.getView().updateView("nordisrule");
                    this.getView().updateView("perflevel");
                    this.getView().updateView("scoresystem");
                }

            } else {
                // 规则为空，绩效等级测清空
                getModel().setValue("perflevel", null);
                getModel().setValue("scoresystem", null);
                this.getView().updateView("perflevel");
                this.getView().updateView("scoresystem");
            }

            // Final lock state: with no level the score system stays disabled, so the F7 filtered
            // by level cannot open without one. With a level but no rule it is enabled. With a
            // rule, the lock set above stays.
            DynamicObject perfLevelDy = getModel().getDataEntity(true).getDynamicObject("perflevel");
            if (perfLevelDy == null) {
                this.getView().setEnable(false, "scoresystem");
            } else {
                if (nordisRule == null) {
                    this.getView().setEnable(true, "scoresystem");
                }
            }
        }

    }

    /**
     * Shows both step buttons, then hides previous step on the first tab and next step on the last
     * tab; with a single tab both are hidden. An edit form opened with iseditform "true" always
     * hides next step and the flex panel, whatever tab is active.
     */
    public void hideOrShowStepBtn() {
        Tab tab = (Tab)getView().getControl(TABAP);
        if (tab != null) {
            // 重置上一步下一步按钮均显示
            getView().setVisible(true, new String[] {"prestep", "nextstep"});
            // 通过当前页签key，获取索引
            String currentTabKey = tab.getCurrentTab();
            List<Control> items = tab.getItems();
            if (items != null) {
                Control firstCtl = items.get(0);
                String firstCtlKey = firstCtl.getKey();
                if (currentTabKey != null && currentTabKey.equals(firstCtlKey)) {
                    getView().setVisible(false, "prestep");
                }
                Control finalCtl = items.get(items.size() - 1);
                String finalCtlKey = finalCtl.getKey();
                if (currentTabKey != null && currentTabKey.equals(finalCtlKey)) {
                    getView().setVisible(false, "nextstep");
                }
            }
        }

        // This check runs after the tab check, so for an edit form it wins over the next step
        // button being shown again.
        String isEditForm = (String)getView().getFormShowParameter().getCustomParam("iseditform");
        if ("true".equals(isEditForm)) {
            getView().setVisible(false, new String[] {"flexpanelap", "nextstep"});
        }
    }

    /**
     * Wizard step events are received but not handled. Tab navigation goes through changeStep and
     * tabSelected instead.
     */
    @Override
    public void update(StepEvent stepEvent) {

    }

    /**
     * Entering the second tab rebuilds the group tree with focus on the root and loads the object
     * list for the focused node into the split panel. The step buttons are refreshed for every tab
     * change.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tab2".equals(tabKey)) {
            rebuildTree(true);
            TreeView groupTree = (TreeView)getControl("grouptree");
            // After rebuildTree(true) the focused id is normally "root", so the list opens
            // unfiltered by group.
            ListShowParameter showParameter = getListShowParameter(groupTree.getTreeState().getFocusNodeId());
            getView().showForm(showParameter);
        }
        hideOrShowStepBtn();
    }

    /**
     * Builds the embedded object list for the split panel. It passes the activity id and the node
     * id, which is "root", "0" or a group id, and leaves it to the list form to interpret them.
     */
    private ListShowParameter getListShowParameter(String groupId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("epa_calibactobj");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("splitpanelap1");
        showParameter.setCustomParam("calibact", getModel().getValue("id"));
        showParameter.setCustomParam("groupId", groupId);
        return showParameter;
    }

    /**
     * Every click reloads the embedded list for the clicked node. This includes the synthetic
     * clicks that rebuildTree fires on the root.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        showCalibActObjList(evt);
    }

    private void showCalibActObjList(TreeNodeEvent evt) {
        ListShowParameter showParameter = getListShowParameter((String)evt.getNodeId());
        getView().showForm(showParameter);
    }

    /**
     * No handling is needed here, because rebuildTree builds the complete tree at once and never
     * relies on lazy child loading.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    /**
     * The default rule gets its calibration-way filter before the common permission filter; the
     * other two fields get the common filter first. The common filter goes into the custom
     * filters, while the field-specific ones go into the list filter parameter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = ((Control)beforeF7SelectEvent.getSource()).getKey();
        switch (fieldKey) {
            case "nordisrule":
                norDisuleF7Filter(beforeF7SelectEvent);
                setF7Filter(beforeF7SelectEvent, "pbs_nordisrule");
                break;
            case "perflevel":
                setF7Filter(beforeF7SelectEvent, "hbss_perflevel");
                perfLevelF7Filter(beforeF7SelectEvent);
                break;
            case "scoresystem":
                setF7Filter(beforeF7SelectEvent, "hbss_scoresystem");
                scoreSystemF7Filter(beforeF7SelectEvent);
                break;
            default:
                break;

        }
    }

    /**
     * When calibrating by score with a level chosen, only the score systems mapped to that level
     * are listed. When the level is empty, no extra filter is added; calibWayValueListener and
     * perfLevelChangeEvent keep the field disabled in that state.
     */
    private void scoreSystemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 不按级别校准则需要通过绩效等级过滤
       String calibWay = getModel().getDataEntity(true).getString(CALIBWAY);
        if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            // 绩效等级
           DynamicObject perfLevel = getModel().getDataEntity(true).getDynamicObject("perflevel");
            if (perfLevel != null) {
                CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
               List<Long> scoreSysIdList =
                   calibGroupApplicationService.getScoreSystemOfLevelMap(perfLevel.getLong("id"));

                // The id list comes from the level's mapping. The "in" filter therefore narrows
                // the F7 to exactly those score systems.
                QFilter filter = new QFilter("id", "in", scoreSysIdList);
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

                if (listShowParameter == null) {
                    listShowParameter = new ListShowParameter();
                }

                // 给F7控件加上qfilter过滤
                ((ListShowParameter)listShowParameter).getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    /**
     * When calibrating by score, only score-mapped levels are listed. This is the same flag that
     * perfLevelChangeEvent checks before reading mapping rows.
     */
    private void perfLevelF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 不按级别校准则需要通过绩效等级过滤
       String calibWay = getModel().getDataEntity(true).getString(CALIBWAY);
        if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
           QFilter filter = new QFilter("isscoremap", "=", "1");
            if (listShowParameter == null) {
                listShowParameter = new ListShowParameter();
            }
            // 给F7控件加上qfilter过滤
            ((ListShowParameter)listShowParameter).getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * When calibrating by score, only total-score rules with the given default level style are
     * listed. calibWayValueListener likewise clears any non-total rule when the way switches to
     * score.
     */
    private void norDisuleF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 不按级别校准则需要通过默认等级过滤
       String calibWay = this.getView().getModel().getDataEntity(true).getString(CALIBWAY);
        if (CalibWayEnum.BY_SCORE.getValue().equals(calibWay)) {
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
           QFilter filter = new QFilter("isendeflevelrule", "=", "1");
            filter.and(new QFilter("defaultlevelstyle", "=", "10"));
            if (listShowParameter == null) {
                listShowParameter = new ListShowParameter();
            }
            // 给F7控件加上qfilter过滤
            ((ListShowParameter)listShowParameter).getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 设置通用过滤
     * 
     * @param beforeF7SelectEvent
     */
    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, String entityId) {
        // Common F7 filter. It drops any existing filter on the ctrlstrategy property, then adds
        // the platform base-data filter for the given entity. That filter is limited to the
        // organizations where the current user holds the given permission on the calibration
        // activity entity.
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // removeIf works on the list returned by getQFilters, so the removal affects the filters
        // the list form will apply.
        qFilters.removeIf(filter -> "ctrlstrategy".equals(filter.getProperty()));
       String appId = DataValidateServiceHelper.getBizAppId("epa_calibactivity");
       // Permission orgs are looked up for the user of the current request, under the business app
       // that owns the calibration activity entity.
       HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
            Long.valueOf(RequestContext.get().getCurrUserId()),
            appId, "epa_calibactivity", "47150e89000000ac");
       QFilter filter =
            BaseDataServiceHelper.getBaseDataFilter(entityId, result.getHasPermOrgs(), true);
        // The org-based filter is added as a custom filter, alongside the list filters that the
        // field-specific methods add.
        beforeF7SelectEvent.getCustomQFilters().add(filter);
    }

}
