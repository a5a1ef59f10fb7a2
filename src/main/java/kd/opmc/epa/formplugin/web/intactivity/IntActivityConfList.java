/*
 * Backs the interview activity list. It fills the participant count columns, opens the process
 * management page from the name link, and checks the start, delete and end operations before they
 * run. Before each page is packaged, counts for the visible non-pending activities are fetched in
 * one query and kept in a field that packageData reads cell by cell. Ending takes two passes: the
 * first end click is cancelled and raises a confirmation, and a Yes answer sets a page-cache flag
 * and invokes the operation again, so only the second pass reaches the end logic in
 * afterDoOperation, which then clears the flag. After a successful start the code opens a modal
 * dialog, starts the activity directly, or dispatches a background task, and dialog and task
 * results come back through closedCallBack.
 */
package kd.opmc.epa.formplugin.web.intactivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.mutex.DataMutex;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.intactivity.enums.InterviewActivityStatus;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.task.StartIntActivityTask;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.IntActivityUtils;

public class IntActivityConfList extends HRDataBaseList {

    /**
     * Operation keys are compared against AbstractOperate.getOperateKey(). END_ACTIVITY is also
     * the confirm callback id, so the same string links the confirmation box back to the end
     * operation.
     */
    private static final String START_UP_ACTIVITY = "startupactivity";
    private static final String END_ACTIVITY = "endactivity";
    // 全部
    private static final String ALL = "all";
    // 已参加
    private static final String JOINED = "joined";
    // 进行中
    private static final String HAVE_IN_HAND = "haveinhand";
    // 已完成
    private static final String COMPLETED = "completed";
    // 删除操作
    private static final String DELETE = "delete";
    // 确认结束面谈后的页面缓存标记
    private static final String END_ACTIVITY_EXECUTE = "end_activity_execute";

    // 按面谈活动id批量统计的面谈对象数量map。
    private Map<Long, Map<String, Integer>> INTER_OBJ_STATUS_MAP = new HashMap<>();

    /**
     * 处理数量
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        // Runs before rows are formatted and replaces the whole count map each time, so counts
        // never carry over from a previous page.
        DynamicObjectCollection source = event.getPageData();

        // 查询得到当前页面的面谈活动id
        List<Long> longList = source.stream()

            // 面谈活动状态不为“待执行”
            .filter(t -> !InterActStatusEnum.TO_BE.getCode().equals(t.getString("activitystatus"))).map(t -> {
                return t.getLong("id");
            }).collect(Collectors.toList());

        // Pending activities are filtered out above, so their rows get no map entry and
        // packageData leaves their count cells untouched.
        InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
        // Uses one batched query for the page, keyed by activity id; each value maps count names
        // such as "all" to integers.
        INTER_OBJ_STATUS_MAP = interviewActivityConfApplication.queryCountByInteractId(longList);
    }

    /**
     * 给动态字段赋值
     */
    @Override
    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        // Only text columns are handled. If no visible activity was counted, the map is empty and
        // every cell is skipped.
        if (source instanceof TextColumnDesc && !ObjectUtils.isEmpty(INTER_OBJ_STATUS_MAP)) {
            TextColumnDesc columnDesc = (TextColumnDesc)source;
            // Looks up the counts by the row's id. A null result, for example a pending activity,
            // leaves the cell unformatted.
            Map<String, Integer> resultMap = INTER_OBJ_STATUS_MAP.get(event.getRowData().getLong("id"));

            if (!ObjectUtils.isEmpty(resultMap)) {
                // Maps column keys onto count keys: all to "all", joined to "not_started",
                // haveinhand to "have_in_hand" and completed to "completed". Any other column is
                // ignored.
                switch (columnDesc.getKey()) {
                    case ALL:
                        event.setFormatValue(resultMap.get(ALL));
                        break;
                    case JOINED:
                        event.setFormatValue(resultMap.get("not_started"));
                        break;
                    case HAVE_IN_HAND:
                        event.setFormatValue(resultMap.get("have_in_hand"));
                        break;
                    case COMPLETED:
                        event.setFormatValue(resultMap.get("completed"));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only the name link is intercepted. The default navigation is cancelled first, so the row
     * never opens the usual way, even when a later check stops the method.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "name":
                args.setCancel(true);
                // Stops when another user holds the process edit lock for this activity;
                // checkMutex has already shown that user's name.
                if (checkMutex()) {
                    return;
                }

                // Without process permission nothing opens, because the default link action was
                // already cancelled.
                if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
                    return;
                }

                showProcessManagePage();
                break;
            default:
                break;
        }
    }

    /**
     * 点击超链接打开执行过程管理页面
     */
    private void showProcessManagePage() {
        // Opens the process page read-only in a new main tab and passes the focused activity's id
        // as the "interact" custom parameter.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_interviewprocess");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);

        formShowParameter.setCustomParam("interact", (Long)this.getFocusRowPkId());
        // The page id joins this list's page id, the app id and the activity id, so two different
        // activities never share a page id.
        formShowParameter
            .setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + getFocusRowPkId());

        BillList billList = this.getControl("billlistap");
        String activityName = billList.getCurrentSelectedRowInfo().getName();
        // Puts the selected row's name into the localized caption pattern; for example, an
        // activity named Q3 gives a caption ending in "-Q3".
        String caption = String.format(ResManager.loadKDString("执行过程管理-%s", "IntActivityConfList_0", "opmc-epa-formplugin", new Object[0]), activityName);
        
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Validates start, delete and end before the platform runs them. setCancel(true) stops the
     * operation, and any other key passes through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();

        switch (operateKey) {
            // Start first needs start permission; startUpActivity then checks for a single
            // selection, that the activity still exists, and that it is pending.
            case START_UP_ACTIVITY:
                if (!InterViewObjUtils.checkInterViewStartPermission(this.getView())) {
                    args.setCancel(true);
                    return;
                }
                // 启动按钮状态校验
                startUpActivity(args);
                break;
            case DELETE:
                if (!InterViewObjUtils.checkInterViewDelPermission(this.getView())) {
                    args.setCancel(true);
                    return;
                }
                // Delete works on the whole selection, unlike start and end, which require exactly
                // one row.
                ListSelectedRowCollection col = this.getSelectedRows();

                if (col.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据", "IntActivityConfList_1",
                            "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 删除前校验，如果活动中存在面谈对象，不允许删除操作。
                InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
                // Reloads the selected activities so their current status is read, not the status
                // shown in the list.
                DynamicObject[] dynamicObjects = interviewActivityConfApplication.queryInterviewByPkValue(col.getPrimaryKeyValues());

                List<Long> longList =
                    Arrays.stream(col.getPrimaryKeyValues()).map(t -> Long.parseLong(t.toString())).collect(Collectors.toList());

                // Counts all selected activities in one query. A null result skips the
                // evaluation-object check entirely.
                Map<Long, Map<String, Integer>> countByInteractId = interviewActivityConfApplication.queryCountByInteractId(longList);

                for (DynamicObject dynamicObject : dynamicObjects) {
                    String activityStatus = dynamicObject.getString("activitystatus");

                    // Activities whose status equals the JOINED status are exempt. For every other
                    // activity, a positive "all" count cancels the delete and shows an error.
                    if (!HRStringUtils.equals(activityStatus, InterviewActivityStatus.JOINED.getStatus())) {
                        if (countByInteractId != null) {
                            Map<String, Integer> integerMap = countByInteractId.get(dynamicObject.getLong("id"));
                            // A missing map entry or a missing "all" count is treated as having no
                            // objects, so that activity does not block the delete.
                            if (integerMap != null && integerMap.get("all") != null && integerMap.get("all") > 0) {
                                this.getView().showErrorNotification(ResManager.loadKDString(
                                    "当前面谈活动中存在面谈对象，请先删除面谈对象，再执行此操作。", "IntActivityConfList_2",
                                    "opmc-epa-formplugin", new Object[0]));
                                args.setCancel(true);
                            }
                        }
                    }

                }
                break;
            case END_ACTIVITY:
                if (!InterViewObjUtils.checkInterViewEndPermission(this.getView())) {
                    args.setCancel(true);
                    return;
                }
                // Passes to beforeEndActivity, which cancels the first click and asks for
                // confirmation.
                beforeEndActivity(args);
                break;
            default:
                break;
        }
    }

    /**
     * 启动
     */
    private void startUpActivity(BeforeDoOperationEventArgs args) {
        // 判断是否只选择了一条数据并且状态为待执行的数据才能执行启动操作；
        ListSelectedRowCollection col = this.getSelectedRows();
        // An empty or multiple selection shows a tip and skips the checks below.
        if (isNotOnlyOneSelect(col)) {
            return;
        }

        InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
        // Reloads the activity by key rather than reading the list row, so a status change since
        // the page loaded is caught.
        DynamicObject interActivity = interviewActivityConfApplication.queryOne((Long)col.getPrimaryKeyValues()[0]);

        if (HRObjectUtils.isEmpty(interActivity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("面谈活动已删除", "IntActivityConfList_3",
                "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Only activities with the TO_BE code may start; any other status cancels the operation
        // with an error.
        if (!HRStringUtils.equals(interActivity.getString("activitystatus"), InterActStatusEnum.TO_BE.getCode())) {
            this.getView().showErrorNotification(ResManager.loadKDString("状态为“待执行”的数据才能启动。",
                "IntActivityConfList_4", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }

    }

    /**
     * 结束面谈
     */
    private void beforeEndActivity(BeforeDoOperationEventArgs args) {
        this.getSelectedRows();
        // Only confirmCallBack sets this flag, after a Yes answer. When the flag is absent, this
        // is the first click: the checks run and the operation is cancelled while the user
        // answers.
        String obj = this.getPageCache().get(END_ACTIVITY_EXECUTE);
        if (HRStringUtils.isEmpty(obj)) {
            endActivityCheck();
            args.setCancel(true);
        }
    }

    /**
     * 结束面谈前的校验逻辑
     */
    private void endActivityCheck() {
        ListSelectedRowCollection col = this.getSelectedRows();

        // 判断只选择一条数据
        if (isNotOnlyOneSelect(col)) {
            return;
        }

        InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
        // Rereads the activity. If it no longer exists, no message and no confirmation appear, so
        // the end never goes ahead.
        DynamicObject assessActivity = interviewActivityConfApplication.queryOne((Long)col.getPrimaryKeyValues()[0]);

        // 校验是否存在
        if (!HRObjectUtils.isEmpty(assessActivity)) {

            // 当前的面谈活动状态必须为执行中;
            if (!(HRStringUtils.equals(assessActivity.getString("activitystatus"), "20"))) {
                // Only status code "20" may end. Any other status gets a tip, and the list is
                // refreshed to show the current status.
                this.getView().showTipNotification(ResManager.loadKDString("状态为“执行中”的面谈活动才能结束。",
                    "IntActivityConfList_5", "opmc-epa-formplugin", new Object[0]));
                refreshActivityList();
                return;
            }

            // 当前活动中存在未完成的面谈任务，不支持结束活动
            boolean checkEndIntStatus = interviewActivityConfApplication.checkEndIntStatus((Long)col.getPrimaryKeyValues()[0]);
            // True means unfinished interview tasks remain, which blocks ending the activity.
            if (checkEndIntStatus) {
                // 当前活动中存在未完成的面谈任务，不支持结束面谈。
                this.getView().showErrorNotification(ResManager.loadKDString(
                    "当前活动中存在未完成的面谈任务，不支持结束面谈。", "IntActivityConfList_6", "opmc-epa-formplugin", new Object[0]));
                refreshActivityList();
                return;
            }

            // 如果活动中无参与面谈的评估对象,提示:面谈活动中无参与面谈的评估对象，确定结束？
            boolean isExistsIntObj = interviewActivityConfApplication.isExistsIntObj((Long)col.getPrimaryKeyValues()[0]);
            // Both branches open the same OK/Cancel confirmation with callback id END_ACTIVITY;
            // only the wording differs when no evaluation objects took part.
            if (!isExistsIntObj) {
                this.getView().showConfirm(ResManager.loadKDString("面谈活动中无参与面谈的评估对象，确定结束？",
                    "IntActivityConfList_7", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(END_ACTIVITY, this));
            } else {
                // 是否执行
                this.getView().showConfirm(ResManager.loadKDString("面谈活动将结束，确定结束？", "IntActivityConfList_8",
                    "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(END_ACTIVITY, this));
            }
        }

    }

    /**
     * Runs after the platform finishes an operation. Nothing happens unless the result is
     * non-empty and reports success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        ListSelectedRowCollection col = this.getSelectedRows();
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        if (!isSuccess && HRStringUtils.equals(operateKey, END_ACTIVITY)) {
            this.getPageCache().remove(END_ACTIVITY_EXECUTE);
        }
        if (isSuccess) {
            switch (operateKey) {
                case START_UP_ACTIVITY:
                    showStartUpConfirmBox();
                    break;
                case END_ACTIVITY:
                    // For end, this is the second pass started by confirmCallBack. On the first
                    // pass the operation was cancelled, so it never reaches this point.
                    endActivity(col, isSuccess);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 结束面谈
     */
    private void endActivity(ListSelectedRowCollection col, boolean isSuccess) {
        // Acts only when the confirmation flag is set, and then ends the first selected activity.
        String obj = this.getPageCache().get(END_ACTIVITY_EXECUTE);
        if (isSuccess && HRStringUtils.isNotEmpty(obj)) {
            InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
            interviewActivityConfApplication.endActivity((Long)col.getPrimaryKeyValues()[0]);

            this.getView().showSuccessNotification(ResManager.loadKDString("结束成功", "IntActivityConfList_9",
                "opmc-epa-formplugin", new Object[0]));
            refreshActivityList();
            // Removing the flag makes the next end click start again with the checks and
            // confirmation. Without the removal, later end clicks would skip them.
            this.getPageCache().remove(END_ACTIVITY_EXECUTE);
        }
    }

    /**
     * Handles only the end confirmation. A Yes answer stores the flag and reruns the end
     * operation, so beforeEndActivity lets it through; a cancel or any other callback id does
     * nothing.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        final MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(resultValue)) {
            switch (actionId) {
                case END_ACTIVITY:
                      getPageCache().put(END_ACTIVITY_EXECUTE, Boolean.TRUE.toString());
                      this.getView().invokeOperation(END_ACTIVITY);
                      this.getView().sendFormAction(getView());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the results of the startup dialog and of the background task that adds evaluation
     * objects, told apart by their action ids.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        final Object returnDataObj = closedCallBackEvent.getReturnData();
        InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
        switch (actionId) {
            case "auto_add_evaluation_objects":
                ListSelectedRowCollection col = this.getSelectedRows();
                List<Long> longList =
                    col.stream().map(t -> (Long)t.getPrimaryKeyValue()).collect(Collectors.toList());
                // -1 marks that nothing was selected, so no count was queried. A count of 0 or
                // more is shown as a success notice with that number.
                int count = -1;
                if (longList.size() > 0) {
                    count = interviewActivityConfApplication.countIntActObjByIntActivityIds(longList.get(0));
                }
                String title = null;
                if (count > -1) {
                    title = ResManager.loadKDString("添加面谈对象成功：{0}。", "IntActivityConfList_10",
                        "opmc-epa-formplugin", new Object[] {count});
                    this.getView().showSuccessNotification(title);
                } else {
                    // Without a count, the message shows 0, and its detail comes from the
                    // "errorMessage" custom parameter of this list's own show parameter.
                    title = ResManager.loadKDString("添加面谈对象成功：{0}。", "IntActivityConfList_10",
                        "opmc-epa-formplugin", new Object[] {0});
                    this.getView().showMessage(title,
                        (String)this.getView().getFormShowParameter().getCustomParam("errorMessage"),
                        MessageTypes.Default);
                }
                refreshActivityList();
                break;
            case "int_activity_startup":
                // A dialog closed without returning data starts nothing.
                if (returnDataObj == null) {
                    return;
                }
                // The dialog returns a map holding the activity id and a "data" flag. The activity
                // status is updated before the code branches on the flag.
                Map<String, Object> result = (Map<String, Object>)returnDataObj;
                Long intActivityId = (Long)result.get("int_activity_id");
                interviewActivityConfApplication.updateIntActivityStatus(intActivityId);
                // A "data" value of "1" also dispatches the task that adds evaluation objects. Any
                // other value, for example "0", only shows the start success notice and refreshes.
                if (HRStringUtils.equals((String)result.get("data"), "1")) {
                    startUpAddEvaluationObjects(intActivityId);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("启动成功。",
                        "IntActivityConfList_11", "opmc-epa-formplugin", new Object[0]));
                    refreshActivityList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 刷新当前页面
     */
    private void refreshActivityList() {
        // Runs the list's refresh operation so the status and count columns reload, which also
        // runs beforePackageData again.
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(getView());
    }

    /**
     * 面谈弹窗确认
     */
    private void showStartUpConfirmBox() {
        // Called after a successful start operation; it reloads the activity to read its
        // isevaluteavtivity flag.
        ListSelectedRowCollection col = this.getSelectedRows();
        if (isNotOnlyOneSelect(col)) {
            return;
        }

        Long intActId = (Long)col.getPrimaryKeyValues()[0];
        InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
        DynamicObject intAct = interviewActivityConfApplication.queryOne(intActId);
        // Branches on two flags. Dialog needed and evaluation-linked opens the startup dialog; no
        // dialog but evaluation-linked starts the activity and dispatches the object task; not
        // linked only starts it.
        boolean isDialog = IntActivityUtils.isNeedDialogFromOut();
        boolean isAct = intAct.getBoolean("isevaluteavtivity");
        if (isDialog && isAct) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_intactivitystartup");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("int_activity_id", intActId);
            // The close callback id routes the dialog result to the int_activity_startup case in
            // closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "int_activity_startup"));
            this.getView().showForm(showParameter);
        } else if (!isDialog && isAct) {
            startUpAndAddIntObj();
        } else if (!isAct) {
            onlyStartUp();
        }
    }

    /**
     * 启动面谈活动
     */
    private void onlyStartUp() {
        // Updates the first selected activity's status, reports success and refreshes. No
        // evaluation objects are added.
        ListSelectedRowCollection col = this.getSelectedRows();
        Long intActivityId = (Long)col.getPrimaryKeyValues()[0];
        InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
        interviewActivityConfApplication.updateIntActivityStatus(intActivityId);
        this.getView()
            .showSuccessNotification(ResManager.loadKDString("启动成功。", "IntActivityConfList_11",
                "opmc-epa-formplugin", new Object[0]));
        refreshActivityList();
    }

    /**
     * 启动面谈活动，并将活动中配置的后台面谈对象都添加到这个面谈活动中
     */
    private void startUpAndAddIntObj() {
        // Makes the same status update as onlyStartUp but then dispatches the background task
        // instead of notifying. The notice comes later from closedCallBack.
        ListSelectedRowCollection col = this.getSelectedRows();
        Long intActivityId = (Long)col.getPrimaryKeyValues()[0];
        InterviewActivityConfApplication interviewActivityConfApplication=new InterviewActivityConfApplication();
        interviewActivityConfApplication.updateIntActivityStatus(intActivityId);
        startUpAddEvaluationObjects(intActivityId);
    }

    /**
     * 启动评估活动，将评估设置中配置的数据添加到评估对象中。
     */
    private void startUpAddEvaluationObjects(Long activityId) {
        // The task receives only the activity id, under "int_activity_id".
        Map<String, Object> params = new HashMap(16);
        params.put("int_activity_id", activityId);
        // Dispatches StartIntActivityTask by class name. The callback id
        // auto_add_evaluation_objects brings completion back to closedCallBack, which reports the
        // added count and refreshes.
        ActivityDispatchUtils.dispatch(this, params, StartIntActivityTask.class.getName(),
            ResManager.loadKDString("启动活动", "IntActivityConfList_12", "opmc-epa-formplugin", new Object[0]),
            true, "auto_add_evaluation_objects");
    }

    /**
     * 是否只选择了一条数据
     */
    private boolean isNotOnlyOneSelect(ListSelectedRowCollection col) {
        // Returns true when callers must stop: zero rows and more than one row each show their own
        // tip. Exactly one row returns false without a message.
        if (col.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                "IntActivityConfList_1", "opmc-epa-formplugin", new Object[0]));
            return true;
        }

        if (col.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只允许执行1条数据",
                "IntActivityConfList_13", "opmc-epa-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 列表的“编号”和“名称”列冻结
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Fixed columns stay visible during horizontal scrolling; a key missing from this list is
        // skipped by the null check.
        List<String> fixedColumnList = Arrays.asList("number", "name");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }


    /**
     * 获取互斥锁，如果获取不到，则提示
     */
    private boolean checkMutex() {
        // Reads the lock on the focused activity id in the "process_netctrl" group of the process
        // page. A true result means another user holds the lock and an error was shown.
        DataMutex dataMutex = DataMutex.create();
        String lockId = getFocusRowPkId() + "";
        Map<String, String> lockInfo =
            dataMutex.getLockInfo(lockId, "process_netctrl", "epa_interviewprocess");
        long currUserId = RequestContext.get().getCurrUserId();
        // Passes when there is no lock info, the map is empty, or the lock's userid equals the
        // current user, so users are never blocked by their own lock.
        if (!(lockInfo == null || lockInfo.size() <= 0 || HRStringUtils.equals(String.valueOf(currUserId), lockInfo.get("userid")))) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
            // The lock holder's name comes from the cached user entity; if that user is not found,
            // the message shows an empty name.
            long userId = Long.parseLong(lockInfo.get("userid"));
            Map<Object, DynamicObject> cacheUserObjs =
                BusinessDataReader.loadFromCache(new Object[] {userId}, dt);
            DynamicObject userObj = cacheUserObjs.get(userId);
            String personName = "";
            if (userObj != null) {
                personName = userObj.getString("name");
            }
            String errMsg = ResManager.loadKDString("“%1$s”正在PC端编辑该记录，请稍后再试或联系管理员。",
                "IntActivityConfList_14", "opmc-epa-formplugin", new Object[] {personName});
            this.getView().showErrorNotification(errMsg);
            return true;
        }

        // No lock, or the caller's own lock, lets the link handler continue.
        return false;
    }

}
