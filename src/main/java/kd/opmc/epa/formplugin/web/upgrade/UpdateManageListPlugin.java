/*
 * List plugin for upgrade schemes that runs the upgrade of the focused row after the dataupdate
 * operation. One fixed row opens an edit page in a new tab. Another runs PerfFileFieldUpdateTask
 * as a realtime background job after a confirm dialog. A page-cache flag marks that job as in
 * progress: it is set before the dialog, removed on cancel or when the progress form closes with
 * return data, and checked to refuse a second start. Later clicks on the job in the task centre
 * are handled by PerfFileUpdateTaskClick, registered in dispatch.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService;
import kd.opmc.epa.business.task.PerfFileFieldUpdateTask;

public class UpdateManageListPlugin extends HRDataBaseList {

    /**
     * Primary keys of the two scheme rows this list can upgrade. Any other row passes the checks
     * below and then does nothing.
     */
    private final static long UPGRADE_ACTIVITY_PK_ID = 1972597508609672192L;
    private final static long UPGRADE_PERFFILE_PK_ID = 2147113246103056384L;
    /**
     * This string is both the page-cache key of the in-progress flag and the action id of the
     * progress form's close callback.
     */
    private static final String UPGRADE_PERFFILE_TASK_CLOSE_BACK = "upgrade_perffile_task_close_back";
    private static final String UPGRADE_PERFFILE_CONFIRM = "upgrade_perffile_confirm";
    private static final String REUPGRADE_PERFFILE_CONFIRM = "reupgrade_perffile_confirm";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey(); //获取操作标识
        if ("dataupdate".equals(operateKey)) {
            // The source of dataupdate is cast to a Donothing operation, and its focused row
            // identifies the scheme.
            Donothing list = (Donothing) args.getSource();
            Object primaryKeyValue = list.getListFocusRow().getPrimaryKeyValue();
            UpgradeParamEntityService upgradeParamEntityService = new UpgradeParamEntityService();
            DynamicObject updateParam = upgradeParamEntityService.queryOne(primaryKeyValue);
            // A scheme that was upgraded is refused unless it allows re-upgrade. For example,
            // isupgrade=true with isreupgrade=false gives the error. isupgrade=false always
            // passes. Both true passes and later shows the re-upgrade warning.
            if (!updateParam.getBoolean("isreupgrade") && updateParam.getBoolean("isupgrade")) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u65b9\u6848\u4e0d\u652f\u6301\u91cd\u590d\u5347\u7ea7\u3002", "UpdateManageListPlugin_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            if (primaryKeyValue != null) {
                // The unboxing cast requires the primary key to be a Long.
                if ((long) primaryKeyValue == UPGRADE_ACTIVITY_PK_ID) {
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("epa_upgradepage");
                    formShowParameter.setStatus(OperationStatus.EDIT);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(formShowParameter);
                } else if ((long) primaryKeyValue == UPGRADE_PERFFILE_PK_ID) {
                    // A present flag means a confirm dialog is open or a job is running from this
                    // page, so the click is rejected.
                    if (HRStringUtils.isNotEmpty(this.getPageCache().get(UPGRADE_PERFFILE_TASK_CLOSE_BACK))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("\u8be5\u4efb\u52a1\u6b63\u5728\u5347\u7ea7\u3002", "UpdateManageListPlugin_1", "opmc-epa-formplugin", new Object[0]));
                        return;
                    }
                    // The flag is set before the dialog opens, so clicks made while the dialog is
                    // still open are rejected too.
                    this.getPageCache().put(UPGRADE_PERFFILE_TASK_CLOSE_BACK, Boolean.TRUE.toString());
                    //如果方案升级过，再次升级时弹窗提示
                    if (updateParam.getBoolean("isupgrade")) {
                        this.showReUpgradePerfFileConFirm();
                    } else {
                        this.showUpgradePerfFileConFirm();
                    }
                }
            }
        }
    }

    private void showUpgradePerfFileConFirm() {
        this.getView().showConfirm(ResManager.loadKDString("\u5c06\u5bf9\u65b9\u6848\u201c2025\u5e74R1\u7ee9\u6548\u6863\u6848\u5197\u4f59\u5b57\u6bb5\u5347\u7ea7\u201d\u6267\u884c\u5347\u7ea7\uff0c\u5347\u7ea7\u8fc7\u7a0b\u53ef\u80fd\u4f1a\u6301\u7eed\u4e00\u6bb5\u65f6\u95f4\uff0c\u786e\u5b9a\u5347\u7ea7\uff1f",
                        "UpdateManageListPlugin_2", "opmc-epa-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(REUPGRADE_PERFFILE_CONFIRM));
    }

    private void showReUpgradePerfFileConFirm() {
        this.getView().showConfirm(ResManager.loadKDString("\u65b9\u6848\u5df2\u5347\u7ea7\uff0c\u91cd\u590d\u5347\u7ea7\u53ef\u80fd\u5bfc\u81f4\u5df2\u6709\u6570\u636e\u88ab\u8986\u76d6\u4e14\u4e0d\u53ef\u64a4\u9500\uff0c\u786e\u5b9a\u91cd\u590d\u5347\u7ea7\uff1f",
                        "UpdateManageListPlugin_3", "opmc-epa-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(UPGRADE_PERFFILE_CONFIRM));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Both callback ids lead to the same dispatch, so the dialog shown only changes the
        // warning text.
        if (HRStringUtils.equals(callBackId, UPGRADE_PERFFILE_CONFIRM) || HRStringUtils.equals(callBackId, REUPGRADE_PERFFILE_CONFIRM)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                // The task receives an empty parameter map.
                final Map<String, Object> params = new HashMap<>(16);
                String kdString = "";
                dispatch(this, params, PerfFileFieldUpdateTask.class.getName(), kdString);
            } else {
                // 取消升级时释放升级中标识
                this.getPageCache().remove(UPGRADE_PERFFILE_TASK_CLOSE_BACK);
            }
        }
    }

    private void dispatch(final AbstractFormPlugin plugin, final Map<String, Object> params, final String taskClassname,
                          final String caption) {
        // A fresh random id is made for every confirmed dispatch, so each confirmation starts a
        // separate job.
        final JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epa");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassname);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());// 发起人所使用的语言环境
        // Using the flag key as the action id lets closedCallBack below recognise the progress
        // form closing and clear the flag.
        final CloseCallBack closeCallBack = new CloseCallBack(plugin, UPGRADE_PERFFILE_TASK_CLOSE_BACK);
        final JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job may run in the background but cannot be stopped. Clicks on it in the task centre
        // go to PerfFileUpdateTaskClick.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);//不支持停止任务
        jobFormInfo.setClickClassName(PerfFileUpdateTaskClick.class.getName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 任务进度界面关闭后的回调处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Only a close with return data refreshes the list and clears the flag. Otherwise both are
        // left as they are.
        if (returnData == null) {
            return;
        }
        if (UPGRADE_PERFFILE_TASK_CLOSE_BACK.equals(e.getActionId())) {
            // The refresh shows the scheme's new upgrade state, and sendFormAction pushes it to
            // the client. Removing the flag afterwards allows another start from this page.
            this.getView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView());
            this.getPageCache().remove(UPGRADE_PERFFILE_TASK_CLOSE_BACK);
        }
    }

    /**
     * Left empty without a super call, so the base list's packageData logic does not run for this
     * list.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
    }

}
