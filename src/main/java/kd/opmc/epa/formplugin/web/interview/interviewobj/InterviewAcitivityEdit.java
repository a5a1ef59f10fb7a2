/*
 * Drives the edit form of an interview activity: picking assessment activities, keeping a derived
 * entry grid in step with them, and saving and starting the activity. Lookups on the activity and
 * workflow fields get permission filters before they open. After activities are picked, the
 * activityentry grid is rebuilt from the multi-select field. Save and save-and-start run as
 * donothing_* operations that record their intent in the page cache and then invoke the real save,
 * whose success branch reads that intent back. Starting either updates the status directly,
 * dispatches a background task, or opens modal forms whose close callbacks chain into further
 * forms and finally a process-management tab.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.task.StartIntActivityTask;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.IntActivityUtils;

public class InterviewAcitivityEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log LOG = LogFactory.getLog(InterviewAcitivityEdit.class);
    /**
     * This is the key of the multi-select activity field. Every grid rebuild in this form takes
     * its input from this field's value.
     */
    private static final String ACTIVITYIDS = "activityids";
    private static final String ACTIVITYENTRY = "activityentry";
    /**
     * These are the operation keys for adding and removing grid rows. Both must pass the interview
     * add-permission check in beforeDoOperation before they run.
     */
    private static final String NEWACTENTRY = "newactentry";
    private static final String DELETEENTRY = "deleteentry";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The grid is rebuilt from the stored activities and then the dirty flag is cleared.
        // Otherwise filling derived rows on load would make an unedited form look changed.
        DynamicObjectCollection actDyColl = (DynamicObjectCollection)this.getModel().getValue(ACTIVITYIDS);
        addActEntry(actDyColl);
        this.getModel().setDataChanged(false);
        // These three panels are expanded after every bind, so they always open uncollapsed.
        Container baseInfo = this.getView().getControl("fs_baseinfo");
        baseInfo.setCollapse(false);
        Container activityInfo = this.getView().getControl("activityinfo");
        activityInfo.setCollapse(false);
        Container flexPanelAp = this.getView().getControl("flexpanelap");
        flexPanelAp.setCollapse(false);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the activity field listens after selection. perfworkflow and perforg register only
        // the before-select hook.
        BasedataEdit activity = this.getControl(ACTIVITYIDS);
        activity.addBeforeF7SelectListener(this);
        activity.addAfterF7SelectListener(this);

        BasedataEdit perfworkflow = this.getControl("perfworkflow");
        perfworkflow.addBeforeF7SelectListener(this);

        BasedataEdit perforg = this.getControl("perforg");
        perforg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = ((Control)event.getSource()).getKey();
        if (HRStringUtils.equals(fieldKey, ACTIVITYIDS)) {
            // The base data rule for epa_activity goes in first. The scheme admin-org rule and the
            // scheme.org restriction below narrow the same custom filter list further.
            QFilter filter = DataValidateServiceHelper.getDataRule("epa_activity", "47150e89000000ac",
                new HashMap<>());
            event.getCustomQFilters().add(filter);
            //获取考核方案管理组织数据权限
            QFilter activityFliter = (QFilter)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRule", new Object[] {RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "epa_scheme",
                    "47150e89000000ac", new HashMap<>()});
            if (activityFliter != null) {
                // The rule is built for epa_scheme, so its property is re-pointed to
                // scheme.adminorg so that it applies through each activity's scheme reference.
                activityFliter.__setProperty("scheme.adminorg");
            }
            String appId = DataValidateServiceHelper.getBizAppId("epa_scheme");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                "epa_scheme", "47150e89000000ac");
            if (activityFliter != null) {
                event.getCustomQFilters().add(activityFliter);
            }
            // An empty permitted-org list adds no scheme.org filter at all, leaving the lookup
            // limited only by the two rules above.
            if (result.getHasPermOrgs().size() != 0) {
                event.getCustomQFilters().add(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
            }
        } else if ("perfworkflow".equals(fieldKey)) {
            String appId = DataValidateServiceHelper.getBizAppId("epa_perfworkflow");
            LOG.info("InterviewAcitivityEdit 平台组织控制查询开始");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                "epa_perfworkflow", "47150e89000000ac");
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("epa_perfworkflow", result.getHasPermOrgs(), true);
            event.getCustomQFilters().add(orgFilter);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // The application service is created on every operation but is used only on the
        // save-and-start path.
        InterviewActivityConfApplication interviewActivityConfApplication = new InterviewActivityConfApplication();
        //启动前判断活动状态是否为待启动
        if ("donothing_savestartup".equals(operateKey)) {
            // An id of 0 means the record has never been saved, so there is no stored status to
            // check and save-and-start goes ahead.
            long intActivityId = this.getView().getModel().getDataEntity().getLong("id");
            if (intActivityId != 0) {
                DynamicObject intActivity = interviewActivityConfApplication.queryOne(intActivityId);
                // The status is read from the stored record rather than the form, so a change made
                // elsewhere since the page opened is caught here.
                if (!HRStringUtils.equals(intActivity.getString("activitystatus"), InterActStatusEnum.TO_BE.getCode())) {
                    String message = "";
                    // Codes "20" and "30" get their own localized text. Any other status that is
                    // not to-be still cancels the operation, with the message left as the empty
                    // string.
                    switch (intActivity.getString("activitystatus")) {
                        case "20":
                            message = ResManager.loadKDString("面谈活动状态为“执行中”，不支持重复启动。",
                                "InterviewAcitivityEdit_0", "opmc-epa-formplugin");
                            break;
                        case "30":
                            message = ResManager.loadKDString("面谈活动状态为“已结束”，不支持启动。",
                                "InterviewAcitivityEdit_1", "opmc-epa-formplugin");
                            break;
                        default:
                            break;
                    }
                    this.getView().showErrorNotification(message);
                    args.setCancel(true);
                    // The form is refreshed so it shows the stored status that blocked the start.
                    this.getView().invokeOperation("refresh");
                }
            }
        } else if (HRStringUtils.equals(operateKey, NEWACTENTRY) || HRStringUtils.equals(operateKey, DELETEENTRY)) {
            //新增或删除面谈分录校验
            if (!InterViewObjUtils.checkInterViewAddPermission(this.getView())) {
                // Cancelling here stops adding or deleting grid rows before any row changes when
                // the view fails the interview add-permission check.
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The dialog decision is read up front but is recorded only on the save-and-start path
        // below.
        boolean isDialog = IntActivityUtils.isNeedDialogFromOut();
        boolean isAct = (Boolean)this.getModel().getValue("isevaluteavtivity");
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        InterviewActivityConfApplication interviewActivityConfApplication = new InterviewActivityConfApplication();
        // donothing_save marks the cache as a plain save and then invokes the real save. That save
        // comes back through this method and takes the "save" branch.
        if ("donothing_save".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().getPageCache().put("savestartup", "false");
            this.getView().invokeOperation("save");
        } else if ("donothing_savestartup".equals(operateKey) && operationResult.isSuccess()) {
            // Both cache flags stay in the page cache until overwritten, so the save branch acts
            // on whatever the latest donothing_* operation stored.
            this.getView().getPageCache().put("savestartup", "true");
            if (isDialog) {
                this.getView().getPageCache().put("isNeedDialog", "true");
            } else {
                this.getView().getPageCache().put("isNeedDialog", "false");
            }
            this.getView().invokeOperation("save");
        } else if ("save".equals(operateKey) && operationResult.isSuccess()) {
            String savestartup = this.getView().getPageCache().get("savestartup");
            String isNeedDialog = this.getView().getPageCache().get("isNeedDialog");
            // With savestartup and isNeedDialog both true, the save message is suppressed and the
            // modal startup form opens with the activity id. What follows is handled in
            // closedCallBack under int_activity_startup.
            if ("true".equals(savestartup) && "true".equals(isNeedDialog)) {
                operationResult.setShowMessage(Boolean.FALSE);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_intactivitystartup");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("int_activity_id", this.getView().getModel().getDataEntity().getLong("id"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "int_activity_startup"));
                this.getView().showForm(showParameter);
            } else if ("true".equals(savestartup) && "false".equals(isNeedDialog)) {
                //兼容新老逻辑
                if (isAct) {
                    // 启动面谈活动并开始添加面谈对象；
                    startUpAndAddIntObj();
                } else {
                    // On this path only the status is updated and no background task is
                    // dispatched. The save-and-start button is then hidden so it cannot be pressed
                    // again on this page.
                    Long intActivityId = this.getView().getModel().getDataEntity().getLong("id");
                    interviewActivityConfApplication.updateIntActivityStatus(intActivityId);
                    operationResult.setShowMessage(Boolean.FALSE);
                    String title = ResManager.loadKDString("启动成功", "InterviewAcitivityEdit_2", "opmc-epa-formplugin");
                    this.getView().showSuccessNotification(title);
                    this.getView().setVisible(Boolean.FALSE, new String[] {"buttonsavestart"});
                }

            }
            // Every successful save rebuilds the grid from the activity field and clears the dirty
            // flag, so the derived rows never leave the form marked as changed.
            DynamicObjectCollection actDyColl = (DynamicObjectCollection)this.getModel().getValue(ACTIVITYIDS);
            addActEntry(actDyColl);
            this.getModel().setDataChanged(false);
        } else if (HRStringUtils.equals(operateKey, NEWACTENTRY)) {
            //新增时联动打开考核活动F7
            BasedataEdit orgF7 = (BasedataEdit)this.getControl(ACTIVITYIDS);
            // This opens the activity lookup at once, so adding a row means picking activities.
            // afterF7Select then rebuilds the grid from the new selection.
            orgF7.click();
        } else if (DELETEENTRY.equals(operateKey)) {
            //删除面谈分录数据
            DynamicObjectCollection activityEntrys = getModel().getEntryEntity(ACTIVITYENTRY);
            if (activityEntrys != null) {
                // After rows are deleted, the multi-select field is reset to the activity_id
                // values left in the grid. For example, if rows for activities 5, 7 and 9 exist
                // and 7 is deleted, the field becomes [5, 9]. This setValue also passes through
                // propertyChanged and its limit of 20.
                Long[] ids = activityEntrys.stream().map(activity -> activity.getLong("activity_id")).toArray(Long[]::new);
                getModel().setValue(ACTIVITYIDS, ids);
                String deleteMsg = ResManager.loadKDString("删除成功", "InterviewAcitivityEdit_3", "opmc-epa-formplugin");
                this.getView().showSuccessNotification(deleteMsg);
            }
        }

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control)evt.getSource()).getKey();
        if (HRStringUtils.equals(ACTIVITYIDS, fieldKey)) {
            //选择后校验数据权限信息
            if (!InterViewObjUtils.checkInterViewAddPermission(this.getView())) {
                // A failed permission check only refreshes the grid's display and skips the
                // rebuild below.
                this.getView().updateView(ACTIVITYENTRY);
                return;
            }
            DynamicObjectCollection actDyColl = (DynamicObjectCollection)this.getModel().getValue(ACTIVITYIDS);
            addActEntry(actDyColl);
        }
    }

    /**
     * @Description 面谈分录新增考核活动
     */
    private void addActEntry(DynamicObjectCollection actDyColl) {
        // The whole activityentry grid is owned by this method: it is cleared and recreated from
        // whatever getActivityEntry returns for the given activities.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // beginInit and endInit bracket the delete and the bulk create so that both run as model
        // initialization rather than as user edits.
        model.beginInit();
        // Existing rows are removed first, so no stale row survives. If getActivityEntry returns
        // no records, the grid ends up empty.
        model.deleteEntryData(ACTIVITYENTRY);
        TableValueSetter vs = new TableValueSetter();
        // This field order must match each addRow array: activity id, the execute scheme's
        // assess-scope id, then the scheme id.
        vs.addField("activity");
        vs.addField("objectscope");
        vs.addField("scheme");
        InterviewActivityConfApplication interviewActivityConfApplication = new InterviewActivityConfApplication();
        DynamicObject[] activityEntryArr = interviewActivityConfApplication.getActivityEntry(actDyColl);
        for (DynamicObject actDy : activityEntryArr) {
            vs.addRow(new Object[] {actDy.getLong("id"), actDy.getLong("executescheme.assessscope.id"), actDy.getLong("scheme.id")});
        }
        model.batchCreateNewEntryRow(ACTIVITYENTRY, vs);
        model.endInit();

        // The grid is refreshed explicitly after endInit so the client shows the rebuilt rows.
        this.getView().updateView(ACTIVITYENTRY);
    }

    /**
     * 关闭回调
     * 
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // The action id is the one set when each modal form or task was opened. The three cases
        // form a chain: startup form, then background task result, then the save-and-start prompt,
        // then the process page.
        String actionId = closedCallBackEvent.getActionId();
        // The id and name are read once before the switch. actId is 0 only for a record that has
        // never been saved.
        long actId = this.getView().getModel().getDataEntity().getLong("id");
        String actName = this.getView().getModel().getDataEntity().getString("name");
        InterviewActivityConfApplication interviewActivityConfApplication = new InterviewActivityConfApplication();
        Map<String, Object> result;
        switch (actionId) {
            case "int_activity_startup":
                result = (Map<String, Object>)closedCallBackEvent.getReturnData();
                // A null return leaves the status untouched and opens nothing further.
                if (result == null) {
                    return;
                }
                // The id is taken from the returned map rather than from the form, under the same
                // int_activity_id key that was passed in when the startup form opened.
                Long intActivityId = (Long)result.get("int_activity_id");
                // 更新面谈活动状态
                interviewActivityConfApplication.updateIntActivityStatus(intActivityId);
                // A returned "data" of "1" dispatches the background task, whose result is handled
                // under auto_add_evaluation_objects. Any other value refreshes the form and goes
                // straight to the epa_intactsaveandstart prompt.
                if (HRStringUtils.equals((String)result.get("data"), "1")) {
                    startUpAddEvaluationObjects(intActivityId);
                } else {
                    // 对数据进行刷新
                    this.getView().invokeOperation("refresh");

                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("epa_intactsaveandstart");
                    showParameter.getCustomParams().put("intActivityId", actId);
                    showParameter.getCustomParams().put("intActivityName", actName);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter
                        .setCaption(ResManager.loadKDString("业务提示", "InterviewAcitivityEdit_4", "opmc-epa-formplugin"));
                    showParameter.setHasRight(true);// 弹出窗口是否需要权限
                    showParameter.setCloseCallBack(new CloseCallBack(this, "epa_intactsaveandstart"));

                    this.getView().showForm(showParameter);
                }
                break;
            case "auto_add_evaluation_objects":

                Map<String, Object> resultMap = (Map<String, Object>)closedCallBackEvent.getReturnData();
                if (resultMap == null) {
                    return;
                }

                // 根据面谈活动id 统计添加的面谈对象数量
                int count = -1;
                // count stays -1 only when actId is 0. That value selects the else branch, which
                // reports zero objects added along with the form's errorMessage parameter.
                if (actId != 0) {
                    count = interviewActivityConfApplication.countIntActObjByIntActivityIds(actId);
                }

                String title = null;
                // For example, a count of 12 gives a success notification carrying 12. A count of
                // 0 from the query also takes this branch and shows 0.
                if (count > -1) {
                    title =
                        ResManager.loadKDString("添加成功条数：{0}。", "InterviewAcitivityEdit_5", "opmc-epa-formplugin", count);
                    this.getView().showSuccessNotification(title);
                } else {
                    title = ResManager.loadKDString("添加成功条数：{0}。", "InterviewAcitivityEdit_5", "opmc-epa-formplugin", 0);
                    this.getView().showMessage(title,
                        (String)this.getView().getFormShowParameter().getCustomParam("errorMessage"),
                        MessageTypes.Default);
                }

                // 对数据进行刷新
                this.getView().invokeOperation("refresh");

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_intactsaveandstart");
                // The title carrying the count is passed to the prompt as a custom parameter. This
                // is the only case that supplies one.
                showParameter.getCustomParams().put("title", title);
                showParameter.getCustomParams().put("intActivityId", actId);
                showParameter.getCustomParams().put("intActivityName", actName);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("业务提示", "InterviewAcitivityEdit_4", "opmc-epa-formplugin"));
                showParameter.setHasRight(true);// 弹出窗口是否需要权限
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_intactsaveandstart"));
                this.getView().showForm(showParameter);
                break;
            case "epa_intactsaveandstart":
                Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
                // Empty return data ends the chain without opening the process page.
                if (HRObjectUtils.isEmpty(returnData)) {
                    return;
                }
                Long intActivityId1 = (Long)returnData.get("intActivityId");
                // The id comes from the prompt's return data, but the caption name is read from
                // this form.
                showProcessManagePage(intActivityId1, actName);
                break;
            default:
                break;

        }

    }

    private void startUpAndAddIntObj() {
        Long intActivityId = this.getView().getModel().getDataEntity().getLong("id");
        InterviewActivityConfApplication interviewActivityConfApplication = new InterviewActivityConfApplication();
        // 开始启动面谈活动变更状态
        interviewActivityConfApplication.updateIntActivityStatus(intActivityId);
        // 启动后台任务添加面谈对象
        startUpAddEvaluationObjects(intActivityId);
    }

    private void showProcessManagePage(Long intActId, String activityName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_interviewprocess");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("interact", intActId);
        // The page id joins this page's id, the app id and the activity id, so opening the same
        // activity again from this page produces the same id.
        formShowParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + intActId);
        String caption = String.format(ResManager.loadKDString("执行过程管理-%s", "InterviewAcitivityEdit_6", "opmc-epa-formplugin"), activityName);
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }

    private void startUpAddEvaluationObjects(Long activityId) {
        // 组装参数
        Map<String, Object> params = new HashMap<>(16);
        params.put("int_activity_id", activityId);
        // StartIntActivityTask runs through ActivityDispatchUtils. The final argument is the
        // callback id that closedCallBack matches in order to report how many objects were added.
        ActivityDispatchUtils.dispatch(this, params, StartIntActivityTask.class.getName(),
            ResManager.loadKDString("启动活动", "InterviewAcitivityEdit_7", "opmc-epa-formplugin"), true,
            "auto_add_evaluation_objects");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (ACTIVITYIDS.equals(propertyName)) {
            // Only the first change in the set is examined. Above 20 activities, for example 21
            // picked, the new collection is emptied and refilled from the old one, so the field
            // keeps its previous selection.
            int size = ((DynamicObjectCollection)e.getChangeSet()[0].getNewValue()).size();
            if (size > 20) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("最多关联考核活动数：20。", "InterviewAcitivityEdit_8", "opmc-epa-formplugin"));
                ((DynamicObjectCollection)e.getChangeSet()[0].getNewValue()).clear();
                ((DynamicObjectCollection)e.getChangeSet()[0].getNewValue())
                    .addAll((DynamicObjectCollection)e.getChangeSet()[0].getOldValue());
            }
            // The field is refreshed in every case so that a restored selection is also shown.
            this.getView().updateView(propertyName);
        }
    }
}
