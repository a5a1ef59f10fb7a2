/*
 * Drives the calibration task edit page. preOpenForm checks that the group id and task id name a
 * task held by the current user in a showable status. afterCreateNewData fills the card entry
 * entryentity with the merged tasks for that user. afterBindData sorts the cards, selects the card
 * of the opening task and embeds epa_calibration_task for it in taskinfoap. Ids come from pkId and
 * taskId, or, when isFromPlatformTask is "1", from perfTaskId and the bill primary key;
 * preOpenForm, getTaskId and getCalibGroupId repeat this rule. A card click or refreshentry
 * re-embeds the selected task, and showTaskInfo revalidates it each time.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;

/**
 *
 * 校准任务编辑页插件
 */
public class CalibrationEdit extends AbstractBasePlugIn {
    private static final Log LOG = LogFactory.getLog(CalibrationEdit.class);
    /**
     * 可显示的任务状态
     * 等待中、处理中、已处理、已退回
     */
    public static final List<String> DISPLAY_TASK_STATUS_LIST = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode()
            , FlowRuTaskStatusEnum.PROCESSING.getCode()
            , FlowRuTaskStatusEnum.PROCESSED.getCode()
            , FlowRuTaskStatusEnum.RETURNED.getCode());

    /**
     * 打开前校验参数
     * 1.校验参数是否存在
     * 2.校验参数是否正确
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CommonUtils.setHasRightForPlatformTask(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();
        String calibGroupIdStr = (String) formShowParameter.getCustomParam("pkId");
        //为空时，若从绩效平台任务打开，则取单据主键
        if (calibGroupIdStr == null) {
            String isFromPlatformTask = (String) formShowParameter.getCustomParam("isFromPlatformTask");
            if ("1".equals(isFromPlatformTask)) {
                // The cast assumes a page opened from a platform task is shown with a
                // BillShowParameter; any other parameter type throws ClassCastException here.
                BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
                calibGroupIdStr = (String) billShowParameter.getPkId();
            }
        }
        String taskIdStr = "";
        // The task id source follows the same flag: perfTaskId for a platform-task open, otherwise
        // taskId; getTaskId applies the identical rule, so both must change together.
        String isFromPlatformTask = (String) formShowParameter.getCustomParam("isFromPlatformTask");
        if ("1".equals(isFromPlatformTask)) {
            taskIdStr = (String) formShowParameter.getCustomParam("perfTaskId");
        } else {
            taskIdStr = (String) formShowParameter.getCustomParam("taskId");
        }
        LOG.info("calibGroupId-->{}, taskId-->{}",calibGroupIdStr, taskIdStr);
        // 判断id是否存在
        if (HRStringUtils.isEmpty(calibGroupIdStr) || HRStringUtils.isEmpty(taskIdStr)) {
            e.setCancelMessage(ResManager
                    .loadKDString("消息参数异常，请联系管理员。", "CalibrationEdit_0", "opmc-epa-formplugin"));
            e.setCancel(true);
            return;
        }
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // Long.valueOf throws NumberFormatException for a non-numeric id; a null result skips the
        // handler check and falls to the else branch below, which cancels with the expired-task
        // message.
        DynamicObject taskDyn = flowRuTaskEntityService.queryOne(Long.valueOf(taskIdStr));
        // Ownership is checked before status, so a task reassigned to another user gets the
        // handler message rather than the expired one.
        if (taskDyn != null && taskDyn.getLong("handler.id") != UserServiceHelper.getCurrentUserId()) {
            e.setCancelMessage(ResManager
                    .loadKDString("该任务已失效或不属于当前处理人。", "CalibrationEdit_5", "opmc-epa-formplugin"));
            e.setCancel(true);
            return;
        }
        // Only waiting, processing, processed and returned tasks may open, and for those the
        // calibration group named by pkId must still exist.
        if (taskDyn != null && DISPLAY_TASK_STATUS_LIST.contains(taskDyn.getString("taskstatus"))) {
            // 再校验任务id中的对象对应的校准组是否还存在
            CalibGroupEntityService service = new CalibGroupEntityService();
            DynamicObject calibGroupDyn = service.queryOne(Long.valueOf(calibGroupIdStr));
            if (calibGroupDyn == null) {
                e.setCancelMessage(ResManager
                        .loadKDString("校准任务对应的校准组已被删除。", "CalibrationEdit_2", "opmc-epa-formplugin"));
                e.setCancel(true);
            }
        } else {
            e.setCancelMessage(ResManager
                    .loadKDString("校准任务已失效。", "CalibrationEdit_1", "opmc-epa-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicks on the card panel reach click, which switches the embedded task form to the
        // chosen card.
        this.addClickListeners("cardentryflexpanelap","entryentity");
    }

    /**
     * 创建完成数据之后
     * 1.初始化基础数据
     * 2.初始化任务分录数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBaseData();
        String taskId = getTaskId();
        // The entry is built from the opening task only; the other merged tasks come from the
        // domain service's grouping.
        initEntryEntity(taskId);

    }

    /**
     * 初始化基础数据
     */
    public void initBaseData(){
        this.getModel().setValue("msgtask", getTaskId());
        this.getModel().setValue("msgcalibgroup", getCalibGroupId());
    }

    /**
     * 初始化分录数据
     * @param taskId 消息参数中任务id
     */
    public void initEntryEntity(String taskId){
        if (taskId != null) {
            // Existing rows are cleared first because showTaskInfo also calls this method to
            // rebuild the list around a different task; without it rows would pile up.
            this.getModel().deleteEntryData("entryentity");

            // 合并同一操作的任务
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", DISPLAY_TASK_STATUS_LIST);
            // Only tasks in a showable status and assigned to the current user are merged,
            // matching the ownership rule checked in preOpenForm.
            taskStatusFilter.and("handler", "=", Long.valueOf(RequestContext.get().getCurrUserId()));
            // The result groups task maps under string keys; each map supplies taskId for the
            // rutask column and actEvaObjId for the calibgroup column.
            Map<String, List<Map<String, Object>>> calibrationMergeTask = new CalibrationFlowRunDomainService().getCalibrationMergeTask(Long.valueOf(taskId), taskStatusFilter);
            if (calibrationMergeTask != null && calibrationMergeTask.size() > 0) {
                for (Map.Entry<String, List<Map<String, Object>>> entry : calibrationMergeTask.entrySet()) {
                    List<Map<String, Object>> sameActivityAndHandleTaskList = entry.getValue();
                    if (CollectionUtils.isNotEmpty(sameActivityAndHandleTaskList)) {
                        // Rows for a group are created in one batch and then filled by position i,
                        // starting after the rows already present.
                        int startIndex = this.getModel().getEntryRowCount("entryentity");
                        this.getModel().batchCreateNewEntryRow("entryentity", sameActivityAndHandleTaskList.size());
                        for (int i = 0; i < sameActivityAndHandleTaskList.size(); i++) {
                            Map<String, Object> taskMap = sameActivityAndHandleTaskList.get(i);
                            this.getModel().setValue("rutask", taskMap.get("taskId"), startIndex + i);
                            this.getModel().setValue("calibgroup", taskMap.get("actEvaObjId"), startIndex + i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 完成数据加载之后，切换到当前任务的卡片
     * 1.设置标题
     * 2.只有一个任务时隐藏任务卡片列表面板，否则重新排序任务列表
     * 3.显示当前任务信息
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("绩效校准任务", "CalibrationEdit_3", "opmc-epa-formplugin")));
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 如果加载任务后，任务列表为空，则提示任务已失效
        if (CollectionUtils.isEmpty(entryEntity)) {
            // An empty list means every merged task was filtered out, so the page fails with the
            // expired message instead of showing an empty form.
            throw new KDBizException(ResManager.loadKDString("校准任务已失效。", "CalibrationEdit_1", "opmc-epa-formplugin"));
        }

        //只有一个任务时不要显示”切换任务面板“
        if (entryEntity.size() == 1) {
            // With a single task, the left card panel leftap is hidden and no sorting is needed.
            this.getView().setVisible(Boolean.FALSE, "leftap");
        }else {
            // 对任务列表分录数据按任务状态、创建时间重新排序
            this.reloadEntryEntity();
        }

        //默认显示当前任务信息
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            long taskId = entry.getLong("rutask.id");
            // The card is found by comparing rutask.id with the opening task id, not by position,
            // because sorting may have moved rows; Long.parseLong throws if the id parameter is
            // missing.
            if (taskId == Long.parseLong(getTaskId())) {
                CardEntry control = (CardEntry)this.getControl("entryentity");
                control.selectCard(i);
                showTaskInfo(i);
            }
        }

    }

    /**
     * 对任务列表分录数据按任务状态、创建时间重新排序
     */
    public void reloadEntryEntity() {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Orders by status code first, then by creation time ascending; an empty status or a null
        // date sorts first. Example: equal statuses with times 09:00 and 08:00 give
        // dateA.compareTo(dateB) > 0, so the 08:00 task is listed first.
        entryEntity.sort((entryA, entryB) -> {
            int result = 0;
            String taskStatusA = entryA.getString("rutask.taskstatus");
            String taskStatusB = entryB.getString("rutask.taskstatus");
            if (HRStringUtils.equals(taskStatusA, taskStatusB)) {
                Date dateA = entryA.getDate("rutask.createtime");
                Date dateB = entryB.getDate("rutask.createtime");
                if (dateA != null && dateB != null) {
                    result = dateA.compareTo(dateB);
                } else if (dateA == null) {
                    result = -1;
                } else if (dateB == null) {
                    result = 1;
                }
            } else if (HRStringUtils.isNotEmpty(taskStatusA) && HRStringUtils.isNotEmpty(taskStatusB)) {
                // Status codes are compared as strings, so the order follows the code values, not
                // the order of DISPLAY_TASK_STATUS_LIST.
                result = taskStatusA.compareTo(taskStatusB);
            } else if (!HRStringUtils.isNotEmpty(taskStatusA)) {
                result = -1;
            } else {
                result = 1;
            }
            return result;
        });
        // The sorted collection is written back and the control refreshed so the client shows the
        // new card order.
        this.getModel().setValue("entryentity", entryEntity);
        this.getView().updateView("entryentity");
    }

    /**
     * 对子标签中任务信息传递
     * 1.根据参数获得子页showParameter
     * 2.获得指定属性，设置到showParameter中
     * 3.显示子页在指定panel中
     * 4.刷新任务卡片列表
     * @param rowIndex 显示任务卡片行索引
     */
    private void showTaskInfo(int rowIndex) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // An index past the end of the list does nothing.
        if(rowIndex<entryEntity.size()){
            DynamicObject entry = (DynamicObject) entryEntity.get(rowIndex);
            long curTaskId = entry.getLong("rutask.id");
            // 校验任务状态
            boolean validateTaskStatus = validateTaskStatus(curTaskId);
            // validateTaskStatus reloads the task, so a status or handler change made after the
            // list was built is caught on every switch.
            if (validateTaskStatus) {
                FormShowParameter formShowParameter = new FormShowParameter();
                // The embedded form receives its group and task through pkId and taskId, the keys
                // this page itself reads when not opened from a platform task.
                formShowParameter.setCustomParam("pkId", String.valueOf(entry.getLong("calibgroup.id")));
                formShowParameter.setCustomParam("taskId", String.valueOf(curTaskId));
                formShowParameter.setFormId("epa_calibration_task");
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                formShowParameter.getOpenStyle().setTargetKey("taskinfoap");
                formShowParameter.setHasRight(true);
                // The child takes this page's status, so the embedded form opens in the same
                // status as this page.
                formShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
                CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(),formShowParameter);
                this.getView().showForm(formShowParameter);

                // After the refresh the card at rowIndex is selected again, so the highlighted
                // card matches the embedded task.
                this.getView().updateView("entryentity");
                CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
                cardEntry.selectCard(rowIndex);
            } else {
                // 校准任务已失效，查询是否还存在其他可处理的任务
                List<Long> taskIdList = entryEntity.stream().map(item -> item.getLong("rutask.id")).collect(Collectors.toList());
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                // All listed tasks are reloaded to find one that is still showable and held by the
                // current user; the first such task in query order seeds a fresh list.
                DynamicObject[] ruTaskDyns = flowRuTaskEntityService.queryTaskByPks(taskIdList);
                for (DynamicObject ruTaskDyn : ruTaskDyns) {
                    String taskStatus = ruTaskDyn.getString("taskstatus");
                    long handlerId = ruTaskDyn.getLong("handler.id");
                    // initEntryEntity and reloadEntryEntity rebuild and re-sort the rows around
                    // the found task; showTaskInfo(0) then validates row 0 again and embeds it.
                    if (DISPLAY_TASK_STATUS_LIST.contains(taskStatus) && UserServiceHelper.getCurrentUserId() == handlerId) {
                        // 按该任务重新加载分录数据
                        this.initEntryEntity(String.valueOf(ruTaskDyn.getLong("id")));
                        // 对分录数据重新排序
                        this.reloadEntryEntity();
                        // 选中第一个
                        CardEntry cardEntry = (CardEntry) this.getView().getControl("entryentity");
                        cardEntry.selectCard(0);
                        // 默认显示第一条
                        this.showTaskInfo(0);
                        return;
                    }
                }
                // With no usable task left, the tip goes to the parent because this page is
                // closing, and sendFormAction delivers it; without a parent view the page stays
                // open.
                IFormView parentView = this.getView().getParentView();
                // 没有任何可处理任务，提示任务已失效并关闭界面
                if(parentView!=null){
                    parentView.showTipNotification(ResManager.loadKDString("校准任务已失效。", "CalibrationEdit_4", "opmc-epa-formplugin"), 5000);
                    this.getView().sendFormAction(parentView);
                    this.getView().close();
                }
            }
        }

    }

    /**
     * 校验当前参数的任务状态
     */
    public boolean validateTaskStatus(Long curTaskId) {
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject curTaskDyn = flowRuTaskEntityService.queryOne(curTaskId);
        // Status is checked before handler. Each failure shows its own tip on this page before
        // returning false, so callers only handle the false branch.
        String taskStatus = curTaskDyn == null ? null : curTaskDyn.getString("taskstatus");
        // 1、判断任务状态是否非法 2、判断处理人是否是当前登录人
        if (!DISPLAY_TASK_STATUS_LIST.contains(taskStatus)) {
            getView().showTipNotification(ResManager.loadKDString("校准任务已失效。", "CalibrationEdit_4",
                    "opmc-epa-formplugin"));
            return false;
        }
        if (UserServiceHelper.getCurrentUserId() != curTaskDyn.getLong("handler.id")) {
            getView().showTipNotification(ResManager.loadKDString("校准任务处理人已变更，如有疑问请联系管理员。", "CalibrationTaskEdit_18",
                    "opmc-epa-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        //点击任务卡片时，切换任务信息标签
        if (StringUtils.equals(source.getKey(), "cardentryflexpanelap")) {
            CardEntry cardEntry = (CardEntry) getView().getControl("entryentity");
            int selectRow = cardEntry.getSelectRows()[0];
            showTaskInfo(selectRow);
            // The selection is read again because showTaskInfo may rebuild and re-sort the list
            // and select another card; the refresh and reselect keep that new selection.
            selectRow = cardEntry.getSelectRows()[0];
            this.getView().updateView("entryentity");
            cardEntry.selectCard(selectRow);
        }
    }

    /**
     * 1.在完成操作后，判断是否是刷新操作
     * 2.同步子标签的当前任务
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // refreshentry re-runs showTaskInfo for the selected card, which revalidates the task and
        // embeds it again.
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "refreshentry")) {
            CardEntry cardEntry = (CardEntry) getView().getControl("entryentity");
            int selectRow = cardEntry.getSelectRows()[0];
            showTaskInfo(selectRow);
        }
    }

    /**
     * 获得校准任务ID
     */
    private String getTaskId() {
        // Returns null when neither perfTaskId nor taskId is set for the chosen source.
        String isFromPlatformTask = (String) getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if ("1".equals(isFromPlatformTask)) {
            return (String) getView().getFormShowParameter().getCustomParam("perfTaskId");
        } else {
            return (String) getView().getFormShowParameter().getCustomParam("taskId");
        }
    }

    /**
     * 获得校准组ID
     */
    private String getCalibGroupId() {
        String pkId = (String) getView().getFormShowParameter().getCustomParam("pkId");
        // The bill primary key is a fallback only when pkId is missing and the page came from a
        // platform task; otherwise null is returned.
        if (pkId == null) {
            String isFromPlatformTask = (String) getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            if ("1".equals(isFromPlatformTask)) {
                BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
                pkId = (String) billShowParameter.getPkId();
            }
        }
        return pkId;
    }
}
