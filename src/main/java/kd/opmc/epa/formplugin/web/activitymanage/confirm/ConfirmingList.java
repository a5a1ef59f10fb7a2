/*
 * Drives a list of evaluation objects in the result-confirmation stage of one activity and node
 * index. It filters the rows, fills display columns, and runs the urge, result adjustment,
 * re-confirm and end-confirm actions. beforePackageData gathers per-page data (activity records
 * and current handlers) into instance maps, and packageData then reads those maps cell by cell.
 * Urge and result adjustment run in two passes. The first pass opens a confirm box or modal form
 * and cancels the operation; the callback sets a page-cache flag and invokes the same operation
 * again, which the second pass detects, executes and then clears. Most data access and messaging
 * goes through ListUtils and WorkflowServiceHelper.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.utils.DateUtils;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 确认中的人员
 *
 */
public class ConfirmingList extends EvalObjBaseList {
    private final static Log log = LogFactory.getLog(ConfirmingList.class);
    /**
     * 催办操作
     */
    private static final String CONFIRM_URGE = "confirm_urge";
    /**
     * 修改结果操作
     */
    private static final String CONFIRM_UPDATERESULT = "confirm_updateresult";
    /**
     * 再次发起操作
     */
    private static final String CONFIRM_RECONFIRM = "confirm_reconfirm";
    /**
     * 结束确认
     */
    private static final String CONFIRM_ENDCONFIRM = "confirm_endconfirm";

    /**
     * 绩效确认结果调整模板
     */
    private static final String EPA_CONFIRMUPTRESTPL = "epa_confirmuptrestpl";
    /**
     * 绩效确认结果批量调整模板
     */
    private static final String EPA_CONFIRMUPTRESTPL_MP = "epa_confirmuptrestpl_mp";

    /**
     * 结束确认单人模板
     */
    private static final String EPA_CONFIRMENDSINGLETPL = "epa_confirmendsingletpl";
    /**
     * 结束确认多人模板
     */
    private static final String EPA_CONFIRMENDMULTITPL = "epa_confirmendmultitpl";

    /**
     * Key of the list column that packageData fills with the fixed "view confirmation records"
     * link text.
     */
    private static final String OPERATION = "operation";

    /**
     * Identifier passed as the first argument to ListUtils.sendMessageWithUrl when urging rows
     * that have no workflow execution.
     */
    private static final Long EPA_CONFIRM_URGE = 1802962625622061056L;


    /**
     * Activity records per evaluation object id for the current page. beforePackageData replaces
     * it and setActRecordFormatValue reads it, so it only holds data for the page last packaged.
     */
    private Map<Long, List<DynamicObject>> activityRecordMap = new HashMap<>(16);

    /**
     * Display string of current handlers per business key (the evaluation object id as a string).
     * beforePackageData fills it, and setApproverFormatValue reads it for the "currenthandler"
     * column. Entries are overwritten per key and never removed.
     */
    private Map<String, String> approverMap = new HashMap<>(16);

    /**
     * Reason object returned by the result adjustment form, keyed by page id. closedCallBack
     * stores it before re-invoking the operation, and the result-saving methods read it. It is
     * kept as the original object rather than going through the JSON copy of returnMap, so
     * isYearMpHandle can cast it to OrmLocaleValue.
     */
    private Map<String, Object> reasonCache = new HashMap<>(16);


    /**
     * Lets the base class set up the filter container first, then applies the shared ListUtils
     * adjustments for this view.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListUtils.filterContainerInit(this.getView(),args);
    }


    /**
     * Restricts the list to one activity and node index, to rows still in hand, and to the
     * confirming, to-be-appeal, appealing and terminated node statuses. The form must be opened
     * with "activity" and "nodeindex" custom params, because nodeindex is unboxed straight to an
     * int.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        List<QFilter> qFilters = filterEvent.getQFilters();
        // ListUtils adjusts the incoming filters with the CFLOP score code before the activity
        // filter is added.
        ListUtils.specialFilterHandle(this.getView(),qFilters, AssessScoreAbbrEnum.CFLOP.getCode());

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");

        QFilter filter =   new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", new Object[]{AssessNodeStatusEnum.CONFIRMING.getStatus(),AssessNodeStatusEnum.TO_BE_APPEAL.getStatus(),AssessNodeStatusEnum.APPEALING.getStatus(),AssessNodeStatusEnum.TERMINATE.getStatus()})
                .and("assessstaus","=",AssessStausEnum.HAVE_IN_HAND.getStatus())
                .and("nodeindex", "=", nodeIndex);
        qFilters.add(filter);
        // Newest modified rows come first; rows with the same modify time are ordered by
        // performance file number.
        filterEvent.setOrderBy("modifytime desc,perffile.billno  asc");
    }


    /**
     * Runs once per page before the cells are packaged. It loads the activity records and works
     * out the current handler text for every row on the page, so that per-cell formatting needs no
     * further queries.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection pageData = dataEvent.getPageData();
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());

        ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
        this.activityRecordMap = EVALUATION_OBJECT_APPLICATION_SERVICE.queryActRecordByActObjIds(actObjIds);

        // The workflow services identify each evaluation object by its id as a string, so the ids
        // are turned into business keys.
        String[] businessKeys = actObjIds.stream().map(String::valueOf)
                .collect(Collectors.toList())
                .toArray(new String[0]);
        Map<String, List<Long>> businessKeyUserIdsMap = WorkflowServiceHelper.getApproversMapByBusinessKeys(businessKeys);
        Map<String, List<BizProcessStatus>> bizProcessStatusMap = WorkflowServiceHelper.getBizProcessStatus(businessKeys);

        // 流程结束
        bizProcessStatusMap.forEach((key,value)->{
           if(CollectionUtils.isNotEmpty(value)) {
               BizProcessStatus bizProcessStatus = value.get(0);
               if("2".equals(bizProcessStatus.getProcessStatus())){
                   businessKeyUserIdsMap.remove(key);
               }
           }
        });

        // 确认中且不在流程中的数据，当前处理人取被评估人本人
        Map<Long, Long> businessKeyPersonIdMap = pageData.stream().filter(actObj -> AssessNodeStatusEnum.CONFIRMING.getStatus().equals(actObj.getString("nodestatus")))
                .filter(actObj -> !businessKeyUserIdsMap.containsKey(String.valueOf(actObj.getLong("id"))))
                .filter(actObj-> !WorkflowServiceHelper.inProcess(String.valueOf(actObj.getLong("id"))))
                .collect(Collectors.toMap(actObj -> actObj.getLong("id"), actObj -> actObj.getLong("person.id")));
        // Person ids are converted in one batch call rather than once per row.
        Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(new ArrayList<>(businessKeyPersonIdMap.values()));
        businessKeyPersonIdMap.forEach((businessKey, personId) ->
            businessKeyUserIdsMap.put(businessKey.toString(),Collections.singletonList(personIdUserIdMap.get(personId)))
        );

        // All user ids across all rows are collected so names and numbers can be looked up in a
        // single call.
        List<Long> userIds = new ArrayList<>(10);
        for (List<Long> userIdList : businessKeyUserIdsMap.values()) {
            userIds.addAll(userIdList);
        }

        Map<Long, String> userInfoMap = ListUtils.getUserIdNameNumberMapByID(userIds);
        // Joins each row's known user names with a full-width comma and drops the trailing one.
        // Users A and B give "A，B，", which becomes "A，B". Users missing from userInfoMap are
        // skipped, and if no user resolves the string is empty.
        for (Map.Entry<String, List<Long>> entry : businessKeyUserIdsMap.entrySet()) {
            String businessKey = entry.getKey();
            List<Long> userIdList = entry.getValue();
            String approverStr = "";
            StringBuilder approver = new StringBuilder();
            for (int i = 0; i < userIdList.size(); i++) {
                Long userId = userIdList.get(i);
                String userNameUserNumber = userInfoMap.get(userId);
                if (HRStringUtils.isNotEmpty(userNameUserNumber)) {
                    approver.append(userNameUserNumber);
                    approver.append("，");
                }
            }
            if (approver.indexOf("，") != -1) {
                approverStr = approver.substring(0, approver.length() - 1);
            } else {
                approverStr = approver.toString();
            }
            approverMap.put(businessKey, approverStr);
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) source;
        switch (columnDesc.getKey()) {
            case "assessstarttime":
                setActRecordFormatValue(evt);
                break;
            case "currenthandler":
                setApproverFormatValue(evt);
                break;
            case "nodestatus":
                setNodeStatusFormatValue(evt);
                break;
            case OPERATION:
                setOperationFormatValue(evt);
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        ListUtils.listGradeFormatHandle(args, this.getView(),AssessScoreAbbrEnum.CFLOP.getCode(), "cfloplevel.id", AssessScoreAbbrEnum.CFSOP.getCode(), "cfsopisnull");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ListUtils.cycleTypeHandle(args, this.getView());
    }

    /**
     * 获取并设置状态为确认中最近的后台操作时间
     */
    private void setActRecordFormatValue(PackageDataEvent dataEvent) {
        // If the row has no activity records the cell keeps its default value.
        DynamicObject actEvalObj = dataEvent.getRowData();
        List<DynamicObject> actRecords = this.activityRecordMap.get(actEvalObj.getLong("id"));
        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }
        // Only records at the confirming node with confirming status count, and the newest by
        // createtime wins. Records created at 09:00 and 11:30 show 11:30.
        DynamicObject recordDyn = actRecords.stream()
                .filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.CONFIRMING.getNodeId())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.CONFIRMING.getStatus()))
                .max(Comparator.comparing(obj -> obj.getDate("createtime")))
                .orElse(null);
        if (recordDyn != null) {
            dataEvent.setFormatValue(DateUtils.formatTimeUser(recordDyn.getDate("createtime")));
        }
    }

    /**
     * 对当前处理人做格式化
     */
    private void setApproverFormatValue(PackageDataEvent dataEvent) {
        // The handler is shown only while the row is confirming. For other statuses the cell keeps
        // its default, even when approverMap has an entry.
        DynamicObject actEvalObj = dataEvent.getRowData();
        String businessKey = String.valueOf(actEvalObj.getLong("id"));
        String approver = this.approverMap.get(businessKey);
        if (AssessNodeStatusEnum.CONFIRMING.getStatus().equals(actEvalObj.getString("nodestatus"))) {
            dataEvent.setFormatValue(approver);
        }
    }

    /**
     * 设置节点状态字段
     */
    private void setNodeStatusFormatValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        // The stored status is resolved within the confirming node so the list shows that node's
        // text for the status.
        AssessNodeStatusEnum assessNodeStatusEnum = AssessNodeStatusEnum
                .getEnumByIdAndStatus(AssessNodeStatusEnum.CONFIRMING.getNodeId(), actEvalObj.getString("nodestatus"));
        dataEvent.setFormatValue(assessNodeStatusEnum.getText());
    }

    /**
     * 设置操作字段
     */
    private void setOperationFormatValue(PackageDataEvent dataEvent) {
        dataEvent.setFormatValue(ResManager.loadKDString("查看确认记录", "ConfirmingList_0", "opmc-epa-formplugin"));
    }


    /**
     * 操作执行之前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String resultMsg = ListUtils.permCheck();
        if (!HRStringUtils.isEmpty(resultMsg)) {
            this.getView().showErrorNotification(resultMsg);
            args.setCancel(true);
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "viewflowchart":
                viewFlowChartHandle(args);
                break;
            // First pass: the flag is absent, so the confirm box is shown and the operation is
            // cancelled. Second pass: confirmCallBack has set the flag, so the urge runs and the
            // flag is removed for the next round.
            case CONFIRM_URGE:
                String flag = this.getPageCache().get("confirm_urge");
                if (HRStringUtils.equals("confirm_urge", flag)) {
                    confirmUrge();
                    this.getPageCache().remove("confirm_urge");
                } else {
                    this.handleUrgingTpl();
                    args.setCancel(true);

                }
                break;
            // First pass opens the adjustment form and cancels. Second pass, after closedCallBack
            // stored the flag and the form's returnMap as JSON, applies the result and clears both
            // cache entries. confirmUpdateResultBack may still cancel the operation.
            case CONFIRM_UPDATERESULT:
                String update_flag = this.getPageCache().get("confirm_updateresult");
                if (HRStringUtils.equals("confirm_updateresult", update_flag)) {
                    String returnMapStr = this.getPageCache().get("returnMap");
                    Map<String, Object> returnMap = JSON.parseObject(returnMapStr,HashMap.class);
                    confirmUpdateResultBack(returnMap, args);
                    this.getPageCache().remove("confirm_updateresult");
                    this.getPageCache().remove("returnMap");
                } else {
                    showConfirmUpdateResultPage();
                    args.setCancel(true);
                }
                break;
            // Re-confirm and end-confirm run their handlers without cancelling the operation here.
            case "confirm_reconfirm":
                reconfirmHandler();
                break;
            case CONFIRM_ENDCONFIRM:
                showEndConfirmPage();
                break;
            default:
                break;
        }
    }

    /**
     * Allows only one row at a time. A confirming row with no running workflow process also has no
     * chart, so that case is cancelled with a tip.
     */
    private void viewFlowChartHandle(BeforeDoOperationEventArgs args){
        if(this.getSelectedRows().size() != 1){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("仅可查看单条数据流程图。", "ConfirmingList_1", "opmc-epa-formplugin"));
            return;
        }
        DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
        DynamicObject evalObj = evalObjs[0];
        if(AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.getString("nodestatus"))
                && !WorkflowServiceHelper.inProcess(String.valueOf(evalObj.getLong("id")))){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "ConfirmingList_2", "opmc-epa-formplugin"));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "refresh":
                ActManageUtils.refreshConfirmCount(this.getView());
                break;
            default:
                break;
        }
    }


    /**
     * 催办操作弹出确认框
     */
    private void handleUrgingTpl() {
        // With no selection nothing is shown, and since beforeDoOperation has already cancelled,
        // the urge does not run.
        int size = this.getSelectedRows().size();
        if (size > 0) {
            // The message reports the selected count, for example "已选择3人…" for three rows.
            String msg = MessageFormat.format(ResManager.loadKDString("已选择{0}人，发起催办后，对应人员将收到通知。", "ConfirmingList_3", "opmc-epa-formplugin"), size);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_urge", this));
        }
    }


    /**
     * 二次确认回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer continues; any other result leaves the urge unrun.
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals("confirm_urge", callBackId)) {
            // The flag must be set before invokeOperation so the re-entered beforeDoOperation
            // takes the execute branch instead of asking again.
            this.getPageCache().put("confirm_urge", "confirm_urge");
            this.getView().invokeOperation("confirm_urge");
        }
    }

    /**
     * 催办操作
     */
    private void confirmUrge() {
        // Rows are reloaded with their scores and handled in sub-lists of 50. Each row ends either
        // with an error in validateMap or with a reminder or message. batchResponseHandle then
        // reports per-row errors or the success text.
        DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
        // Map<评估对象ID,错误信息>
        Map<Long, String> validateMap = new HashMap<>(16);
        ListUtils.splitBatchHandle(Arrays.asList(evalObjs), 50, subList -> {
            // <实体ID,行DynamicObject>
            Map<Long, DynamicObject> evalObjMap = new HashMap<>(16);
            Set<Long> bussinessKeys = new HashSet<>(16);
            // Confirmed rows and rows not in confirming status are rejected with their own
            // messages. Only confirming rows become business keys. Every row, accepted or not,
            // goes into evalObjMap.
            for (DynamicObject evalObj : subList) {
                long evaObjId = evalObj.getLong("id");
                // 判断节点状态是否为已完成，是-提示：结果确认已完成
                if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
                    validateMap.put(evaObjId, ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4", "opmc-epa-formplugin"));
                } else if (!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.get("nodestatus"))) {
                    // 否再判断节点状态是否为确认中，否-提示：仅支持对状态为"确认中"的绩效结果进行催办
                    validateMap.put(evaObjId, ResManager.loadKDString("仅支持对状态为“确认中”的绩效结果进行催办。", "ConfirmingList_5", "opmc-epa-formplugin"));
                } else
                    bussinessKeys.add(evaObjId);
                evalObjMap.put(evaObjId, evalObj);
            }
            if (!ObjectUtils.isEmpty(bussinessKeys)) {
                // 再查询WF_EXECUTION表
                DataSet wfExecutionSet = HRDBUtil.queryDataSet("ConfirmingList", DBRoute.workflow, generateWFLSQL(bussinessKeys), null);
                Set<Long> processInstanceIdSet = new HashSet<>(16);
                Map<Long, Long> insIdEvaIdMap = new HashMap<>(16);
                try {
                while (wfExecutionSet.hasNext()) {
                    Row row = wfExecutionSet.next();
                    // 流程实例ID
                    processInstanceIdSet.add(row.getLong("FPROCINSTID"));
                    // Each key found in an execution is removed, so after the loop bussinessKeys
                    // holds only rows without workflow executions. Several executions of one
                    // instance collapse to one instance id, and the map keeps the last business
                    // key seen for it.
                    if (bussinessKeys.contains(row.getLong("FBUSINESSKEY"))) {
                        bussinessKeys.remove(row.getLong("FBUSINESSKEY"));
                    }
                    insIdEvaIdMap.put(row.getLong("FPROCINSTID"), row.getLong("FBUSINESSKEY"));
                }
                } finally {
                    wfExecutionSet.close();
                }
                List<Long> processInstanceIdList = new ArrayList<>(processInstanceIdSet);
                if (!ObjectUtils.isEmpty(processInstanceIdList)) {
                    // 调用流程接口WorkflowServiceHelper.taskReminders，传入流程实例ID和催办消息
                    for (Long processInstanceId : processInstanceIdList) {
                        Long evaObjId = insIdEvaIdMap.get(processInstanceId);
                        DynamicObject evalObjDyn = evalObjMap.get(evaObjId);
                        // 消息多语调整
                        String reminderMsgStr = ResManager.loadKDString("{0}中{1}（工号：{2}）的结果请尽快处理。", "ConfirmingList_6", "opmc-epa-formplugin");
                        String activityName = evalObjDyn.getDynamicObject("activity").getLocaleString("name").getLocaleValue();
                        String personName = evalObjDyn.getLocaleString("perffile.name").getLocaleValue();
                        String personNumber = evalObjDyn.getString("perffile.billno");
                        String reminderMsg = MessageFormat.format(reminderMsgStr, activityName,personName ,personNumber);

                        Map<String, Object> result = WorkflowServiceHelper.taskReminders(processInstanceId, new LocaleString(reminderMsg));
                        String showMsg = (String) result.get("showMsg");
                        String successMsg = ResManager.loadKDString("成功", "ConfirmingList_7", "opmc-epa-formplugin");
                        if (showMsg != null && !showMsg.contains(successMsg))
                            validateMap.put(evaObjId, showMsg);
                    }
                }
            }
            // 未启动工作流的发送消息
            if(!ObjectUtils.isEmpty(bussinessKeys)){

                List<Long> personIds = new ArrayList<>(10);
                for (Long bussinessKey : bussinessKeys) {
                    DynamicObject evalObj = evalObjMap.get(bussinessKey);
                    long personId = evalObj.getLong("person.id");
                    personIds.add(personId);
                }
                Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(personIds);
                for (Long bussinessKey : bussinessKeys) {
                    DynamicObject evalObj = evalObjMap.get(bussinessKey);
                    long personId = evalObj.getLong("person.id");
                    Long userId = personIdUserIdMap.get(personId);
                    ListUtils.sendMessageWithUrl(EPA_CONFIRM_URGE,evalObj,Collections.singletonList(userId),ResManager.loadKDString("结果确认-催办", "ConfirmingList_8", "opmc-epa-formplugin"));
                }
            }
        }, subList -> subList.stream().forEach(evalObj -> {
            validateMap.put(((DynamicObject) evalObj).getLong("id"), ResManager.loadKDString("未知异常，请联系管理员。", "ConfirmingList_9", "opmc-epa-formplugin"));
        }));
        ListUtils.batchResponseHandle(this.getView(), validateMap, "confirm_urge", ResManager.loadKDString("催办消息发送成功。", "ConfirmingList_10", "opmc-epa-formplugin"));
    }

    /**
     * 生成"查询WF_EXECUTION表"的SQL
     *
     * @param businessKeys WF_EXECUTION表BUSINESS_KEY条件
     * @return SQL
     */
    private String generateWFLSQL(Set<Long> businessKeys) {
        StringBuilder businessKeysBuffer = new StringBuilder("SELECT FPROCINSTID,FBUSINESSKEY FROM T_WF_EXECUTION WHERE FBUSINESSKEY IN (");
        for (Long businessKey : businessKeys) {
            businessKeysBuffer.append("'").append(String.valueOf(businessKey)).append("'").append(",");
        }
        businessKeysBuffer.deleteCharAt(businessKeysBuffer.length() - 1);
        businessKeysBuffer.append(")");
        return businessKeysBuffer.toString();
    }

    /**
     * 结果调整操作弹出模板
     */
    private void showConfirmUpdateResultPage() {
        // Only one row may be adjusted. The row must be in the to-be-appeal status, and its
        // person's user must be enabled unless ListUtils.isWorkFlow() is true.
        int size = this.getSelectedRows().size();
        if (size != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改结果，请重新选择单条数据。", "ConfirmingList_11", "opmc-epa-formplugin"));
            return;
        } else {
            DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
            DynamicObject evalObj = evalObjs[0];
            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4", "opmc-epa-formplugin"));
                return;
            }
            //不认同状态校验
            if (!AssessNodeStatusEnum.TO_BE_APPEAL.getStatus().equals(evalObj.get("nodestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持修改状态为“不认同”绩效结果。", "ConfirmingList_12", "opmc-epa-formplugin"));
                return;
            }
            Long personId = evalObj.getLong("person.id");
            Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(Collections.singletonList(personId));
            Long userId = personIdUserIdMap.get(personId);
            if(!ListUtils.queryUserIsEnable(userId) && !ListUtils.isWorkFlow()) {
                this.getView().showTipNotification(ResManager.loadKDString("员工已在平台禁用。", "ConfirmingList_13", "opmc-epa-formplugin"));
                return;
            }

            // The modal form gets the row id, the activity and the current confirm-stage score,
            // level and scoring data. Its close is routed back to closedCallBack under the update
            // action id.
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EPA_CONFIRMUPTRESTPL);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("actevalobj", evalObj.getLong("id"));
            showParameter.setCustomParam("activity", activityId);
            showParameter.setCustomParam("sscore", evalObj.get("cfsop"));
            showParameter.setCustomParam("sscoreisnull", evalObj.get("cfsopisnull"));
            showParameter.setCustomParam("levelSeq", evalObj.get("cflop"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "confirm_updateresult"));

            showParameter.setCustomParam("cfloplevel.id", String.valueOf(evalObj.getLong("cfloplevel.id")));
            showParameter.setCustomParam("cfsopscoresystem.id", String.valueOf(evalObj.getLong("cfsopscoresystem.id")));
            showParameter.setCustomParam("cfsopsource", evalObj.getString("cfsopsource"));
            // 年度MP、本期且非校准导入/新增的数据使用绩效结果批量调整模板，并传入sop、lop
            if(ListUtils.isYearMpAndEvalMpAndMpGenWay(activityId,this.getView()) && evalObj.getBoolean("iscurperiod") && !ListUtils.calibImportNotContainEval(evalObj)
                    && !evalObj.getBoolean("iscalibadd")){
                showParameter.setFormId(EPA_CONFIRMUPTRESTPL_MP);
                showParameter.setCustomParam("sop",evalObj.get("sop"));
                showParameter.setCustomParam("lop",evalObj.get("lop"));
            }
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A form closed without Map data yields an empty map, and nothing further happens.
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, Object> returnMap = getReturnMap(returnData);
        if (ObjectUtils.isEmpty(returnMap)) {
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), CONFIRM_UPDATERESULT)) {
            // returnMap goes into the page cache as JSON for the re-invoked operation, while the
            // reason object itself is kept in reasonCache keyed by this page.
            this.getPageCache().put("confirm_updateresult", "confirm_updateresult");
            this.getPageCache().put("returnMap",JSON.toJSONString(returnMap));
            reasonCache.put(this.getView().getPageId(), returnMap.get("reason"));
            this.getView().invokeOperation("confirm_updateresult");
        }
    }

    /**
     * Only Map return data is accepted; null or any other type becomes an immutable empty map.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData == null) {
            return Collections.emptyMap();
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            return result;
        }
        return Collections.emptyMap();
    }

    /**
     * 修改结果回调
     *
     * @param returnMap 返回数据
     */
    private void confirmUpdateResultBack(Map<String, Object> returnMap,BeforeDoOperationEventArgs args) {
        // With no reloaded rows nothing happens. Otherwise only the first selected row is used,
        // matching the single-row rule enforced when the form was opened.
        DynamicObject[] evaluationObjects = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        DynamicObject evalObj = evaluationObjects[0];
        Long personId = evalObj.getLong("person.id");
        Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        // The enabled-user check is repeated at apply time and skipped when ListUtils.isWorkFlow()
        // is true. The same flag is passed on to doStartConfirm.
        boolean isWorkFlow = ListUtils.isWorkFlow();
        if(!ListUtils.queryUserIsEnable(userId) && !isWorkFlow) {
            this.getView().showErrorNotification(ResManager.loadKDString("员工已在平台禁用。", "ConfirmingList_13", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        // Saves the adjusted result, marks the current user as result launcher and restarts
        // confirmation. An unsuccessful OperationResult is turned into a KDBizException so its
        // message reaches the user. Any failure cancels the operation.
        try {
            // 处理部分绩效结果回传数据问题
            dealPartEvalBackResultData(evaluationObjects,returnMap);
            evalObj.set("reslauncher", UserServiceHelper.getCurrentUserId());
            OperationResult operationResult = ListUtils.doStartConfirm(evalObj,isWorkFlow,userId);
            if (!operationResult.isSuccess()) {
                String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
                throw new KDBizException(operationResultErrorMes);
            }
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("启动确认成功。", "ConfirmingList_14", "opmc-epa-formplugin"));
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            args.setCancel(true);
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("启动确认失败", "ConfirmingList_15", "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 处理部分绩效结果回传数据问题
     *
     * @param evaluationObjects 评估对象
     * @param returnMap 回调map
     */
    private void dealPartEvalBackResultData(DynamicObject[] evaluationObjects, Map<String, Object> returnMap) {
        // The MP adjustment form signals itself with the string "true"; that case is handled
        // entirely by isYearMpHandle.
        String fromConfirmUptResultYearMpPlugin = (String) returnMap.get("fromConfirmUptResultYearMpPlugin");
        if(HRStringUtils.equals(fromConfirmUptResultYearMpPlugin,"true")) {
            isYearMpHandle(evaluationObjects,returnMap);
            return;
        }
        // Non-MP path: the form's score and level replace the confirm-stage result and the row is
        // set back to confirming. A score record is written with the cached reason at the
        // confirming node before the object is saved.
        BigDecimal score = (BigDecimal) returnMap.get("score");
        String level = (String) returnMap.get("level");
        Object reason = reasonCache.get(this.getView().getPageId());
        DynamicObject evalObj = evaluationObjects[0];
        ListUtils.updateEvalObj(evalObj, score, level, AssessNodeStatusEnum.CONFIRMING);
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        dyColl.add(evalObj);
        ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = new ObjsetScoreRecordDomainService();
        OBJSET_SCORERECORD_ENTITY_SERVICE.saveEntityByEval(dyColl, score, level, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        ListUtils.saveEvaluationObject(new DynamicObject[]{evalObj});
    }

    /**
     * 处理年度MP结果调整页面按修改类型回传的数据
     *
     * @param evaluationObjects 评估对象
     * @param returnMap 回传数据
     */
    private void isYearMpHandle(DynamicObject[] evaluationObjects, Map<String, Object> returnMap) {
        // modType is a comma-separated list, for example "1,2". Type 1 rewrites sop and lop, and
        // type 2 rewrites the confirm-stage score and level. The list must be present, since it is
        // split without a null check.
        String modType = (String) returnMap.get("modType");
        Object reason = reasonCache.get(this.getView().getPageId());
        Set<String> modTypeSet = Arrays.stream(modType.split(",")).collect(Collectors.toSet());
        DynamicObject evalObj = evaluationObjects[0];
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        dyColl.add(evalObj);
        // Type 1 resets the row to the confirming node and status. Its score record is written at
        // the evaluating node with the reason text prefixed by the result-confirmation label, and
        // an empty reason becomes just the prefix.
        if(modTypeSet.contains("1")){
            BigDecimal sop = (BigDecimal) returnMap.get("sop");
            String lop = (String) returnMap.get("lop");
            evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), sop);
            evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), lop);
            evalObj.set("nodestatus",AssessNodeStatusEnum.CONFIRMING.getStatus());
            evalObj.set("assessnode", AssessNodeStatusEnum.CONFIRMING.getNodeId());
            //理由为多语对象，加上结果确认前缀
            OrmLocaleValue evalReason = (OrmLocaleValue)reason;
            String localValue = ResManager.loadKDString("【结果确认】{0}","ConfirmingList_20",
                    "opmc-epa-formplugin",evalReason.getLocaleValue() == null ? "" :evalReason.getLocaleValue());
            // The prefix is written into the cached reason object itself, so when "2" is also
            // present the type-2 record receives the prefixed reason too.
            evalReason.setLocaleValue(localValue);
            new ObjsetScoreRecordDomainService().saveEntityByEval(dyColl, sop, lop, evalReason, AssessNodeStatusEnum.EVALUATING.getNodeId());
        }
        if(modTypeSet.contains("2")) {
            BigDecimal score = (BigDecimal) returnMap.get("score");
            String level = (String) returnMap.get("level");
            ListUtils.updateEvalObj(evalObj, score, level, AssessNodeStatusEnum.CONFIRMING);
            new ObjsetScoreRecordDomainService().saveEntityByEval(dyColl, score, level, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        }
        // The object is saved once, after all requested changes have been applied.
        ListUtils.saveEvaluationObject(new DynamicObject[]{evalObj});
    }

    /**
     * 列表超链接列点击事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListUtils.billListHyperLinkClick(args, this.getView());
    }



    /**
     * 再次发起操作
     */
    public void reconfirmHandler() {
        DynamicObject[] evaluationObjects = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
        // 业务逻辑校验
        Map<Long, String> validateMap = ListUtils.doStartConfirm(evaluationObjects, evalObj -> {
                    // Only rows at the result-confirm node in the to-be-appeal status may be
                    // started again.
                    if(evalObj.getLong("assessnode.id") == NodeTabMapEnum.RESULT_CONFIRM.getNodeId()
                            && HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TO_BE_APPEAL.getStatus())){
                        return "";
                    }
                    return ResManager.loadKDString("状态为“不认同”的数据才能再次发起确认。", "ConfirmingList_16", "opmc-epa-formplugin");
                },
                evalObj -> ListUtils.updateEvalObj(evalObj, evalObj.getBigDecimal(AssessScoreAbbrEnum.CFSOP.getCode()), evalObj.getString(AssessScoreAbbrEnum.CFLOP.getCode()), AssessNodeStatusEnum.CONFIRMING));
        ListUtils.batchResponseHandle(this.getView(),validateMap,CONFIRM_RECONFIRM,ResManager.loadKDString("再次发起成功", "ConfirmingList_17", "opmc-epa-formplugin"));
        // Refreshes the list so rows whose status changed are shown with their new values.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 页面结束确认操作
     */
    private void showEndConfirmPage() {
        // One row opens the single-person end form, but only for terminated rows. Several rows
        // open the multi-person form with just their ids and no status check here. With no
        // selection nothing opens.
        int size = this.getSelectedRows().size();
        if (size == 1) {
            // 检查单数据状态
            DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(this.getSelectedRows());
            DynamicObject evalObj = evalObjs[0];

            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4", "opmc-epa-formplugin"));
                return;
            }
            //结束确认校验
            if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持结束确认状态为“已终止”结果确认。", "ConfirmingList_19", "opmc-epa-formplugin"));
                return;
            }

            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EPA_CONFIRMENDSINGLETPL);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("actevalobj", evalObj.getLong("id"));
            showParameter.setCustomParam("activity", activityId);
            showParameter.setCustomParam("sscore", evalObj.get("cfsop"));
            showParameter.setCustomParam("sscoreisnull", evalObj.get("cfsopisnull"));
            showParameter.setCustomParam("levelSeq", evalObj.get("cflop"));
            showParameter.setCustomParam("cfloplevel.id", String.valueOf(evalObj.getLong("cfloplevel.id")));
            showParameter.setCustomParam("cfsopscoresystem.id", String.valueOf(evalObj.getLong("cfsopscoresystem.id")));
            showParameter.setCustomParam("cfsopsource", evalObj.getString("cfsopsource"));

            this.getView().showForm(showParameter);
        } else if (size > 1) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Primary keys are converted through their string form, so each must parse as a long.
            Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                    .map(row -> Long.parseLong(row.toString()))
                    .toArray(Long[]::new);
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EPA_CONFIRMENDMULTITPL);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("actevalobj", evalObjectIdList);
            showParameter.setCustomParam("activity", activityId);

            // The multi-person form is opened in edit status.
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }

    }

}
