/*
 * Decides, when a message or workflow task link opens this form, whether the current user may see
 * the evaluation and which evaluation page to embed. preOpenForm first asks any registered
 * extension to verify the request. Without a full pass, it cancels the open when the user's tasks
 * in the batch are gone or all fail the application service's status check. afterBindData rebuilds
 * the same task list through getTaskList and filterExistEvaObjTasks, where getTaskList merges rows
 * per task identity and status bucket via mergeMaps and getAreaIndMap. It then opens the
 * single-evaluation page or the batch page in the actevalobj_evalap container. beforeClosed saves
 * any embedded editable evaluation page inside a transaction before the form closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.IEvaluateObjDetailPreOpenService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.impl.EvaluateObjDetailPreOpenService;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * Edit-form plugin; it holds no state of its own, and the custom parameters of the form show
 * parameter (batchTaskId, mask, status, dealstatus, isFromPlatformTask) carry all input between
 * the hooks.
 */
public class ActEvalObjDetailMsgPlugin extends HRDataBaseEdit {
    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        CommonUtils.setHasRightForPlatformTask(e);
        IEvaluateObjDetailPreOpenService iService = new EvaluateObjDetailPreOpenService();
        // Wraps the default pre-open service in an extension proxy under the verifyPreOpenForm
        // point, so a replacing implementation registered for that point is called instead when
        // present.
        HRPluginProxy<IEvaluateObjDetailPreOpenService> hrPluginProxy = HRPlugInProxyFactory.create(iService,
            IEvaluateObjDetailPreOpenService.class,
            "kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.IEvaluateObjDetailPreOpenService#verifyPreOpenForm",
            null);
        List<Boolean> result = hrPluginProxy.callReplaceIfPresent(
            service -> service.verifyPreOpenForm(parameter));
        // verifyResult is true only when at least one result came back and every one is true; an
        // empty or null list falls through to the built-in task checks below.
        boolean verifyResult = false;
        if (CollectionUtils.isNotEmpty(result)) {
            verifyResult = result.stream().allMatch(obj -> obj);
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        if (!verifyResult) {
            Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
            // Grants the right before any check, so an open that is not cancelled below proceeds
            // with rights; when batchTaskId is absent, no check runs at all.
            parameter.setHasRight(true);
            if (!ObjectUtils.isEmpty(batchTaskIdObj)) {
                Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
                // 显示该用户处在等待、处理中、处理通过、退回状态的任务
                // 优先判断目标结果任务里，是否还有有效待办
                List<Map<String, Object>> taskList = new ArrayList<>(10);
                //判断待办的考核对象是否被删除--刷数据（已删除考核对象，但还存在待办关系）
                List<Map<String, Object>> taskTmpList = getTaskList(batchTaskId);
                // Same filtering as filterExistEvaObjTasks: tasks whose evaluation object id no
                // longer matches a stored record are dropped, so leftover task links for deleted
                // objects count as invalid.
                List<Long> existActevaObjIdList = new ArrayList<>(10);
                if (!CollectionUtils.isEmpty(taskTmpList)){
                    List<Long> actevaObjIdList = taskTmpList.stream().map(task -> Long.parseLong(task.get("actEvaObjId").toString())).collect(Collectors.toList());
                    ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
                    QFilter filter = new QFilter("id","in",actevaObjIdList);
                    DynamicObject[]  actEvaObjDyns=    evaluationObjectEntityService.queryOriginalArray("id",new QFilter[]{filter});
                    if (actEvaObjDyns.length>0){
                        existActevaObjIdList = Arrays.stream(actEvaObjDyns).map(evaobj->evaobj.getLong("id")).collect(Collectors.toList());
                    }
                    for (Map<String, Object>taskMap:taskTmpList){
                        Long actEvaObjId = Long.parseLong(taskMap.get("actEvaObjId").toString());
                        if (existActevaObjIdList.contains(actEvaObjId)){
                            taskList.add(taskMap);
                        }
                    }
                }
                // No live task for this user remains, so the cancel message depends on whether the
                // batch still has expired tasks.
                if (ObjectUtils.isEmpty(taskList)) {
                    // Expired tasks are looked up without the handler filter, so a batch that only
                    // expired gets the shorter "expired" message, while one with no expired tasks
                    // gets the message that also covers "not your task".
                    List<Map<String, Object>> expiredTaskList = getExpiredTaskList(parameter);
                    if (ObjectUtils.isEmpty(expiredTaskList)) {
                        e.setCancelMessage(ResManager.loadKDString("该任务已失效或不属于当前处理人。", "ActEvalObjDetailMsgPlugin_0", "opmc-epa-formplugin", new Object[0]));
                    } else {
                        e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailMsgPlugin_1", "opmc-epa-formplugin", new Object[0]));
                    }
                    e.setCancel(true);
                    return;
                }
                // After merging, each map's taskId is the id of the last row merged into it, so
                // only one id per task identity and status bucket is checked here, not every id in
                // mergeTaskIds.
                List<Long> taskIdList = taskList.stream().map(task -> (Long)task.get("taskId")).collect(Collectors.toList());
                List<Pair<Long, Boolean>> validateResult = APP_SERVICE.checkTaskStatusList(taskIdList);
                // Opening is allowed if any one task passes the status check; the form is
                // cancelled only when every checked task fails.
                boolean validate = validateResult.stream().anyMatch(Pair::getValue);
                if (!validate) {
                    e.setCancel(true);
                    e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailMsgPlugin_1", "opmc-epa-formplugin", new Object[0]));
                }
            }
        }
    }

    // 获取同一批量任务下的处于已失效的任务
    private List<Map<String, Object>> getExpiredTaskList(FormShowParameter parameter) {
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String)batchTaskIdObj);
            // Unlike getTaskList, this filter has no handler condition, so expired tasks of any
            // user in the batch are returned.
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode()));
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            return APP_SERVICE.getBatchTaskList(batchTaskId, taskStatusFilter);
        }
        // A missing batchTaskId yields an empty list, which the caller treats as "no expired
        // tasks".
        return new ArrayList<>(10);
    }

    // 过滤掉考核对象已被删除的待办
    private List<Map<String, Object>> filterExistEvaObjTasks(List<Map<String, Object>> taskTmpList) {
        List<Map<String, Object>> taskList = new ArrayList<>(10);
        // An empty or null input returns an empty list without querying evaluation objects.
        if (CollectionUtils.isEmpty(taskTmpList)) {
            return taskList;
        }
        List<Long> actevaObjIdList = taskTmpList.stream().map(task -> Long.parseLong(task.get("actEvaObjId").toString())).collect(Collectors.toList());
        ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        // Queries only the ids of evaluation objects that still exist; ids that are absent from
        // the result mark tasks to drop.
        DynamicObject[] actEvaObjDyns = evaluationObjectEntityService.queryOriginalArray("id", new QFilter[]{new QFilter("id", "in", actevaObjIdList)});
        List<Long> existActevaObjIdList = Arrays.stream(actEvaObjDyns).map(evaobj -> evaobj.getLong("id")).collect(Collectors.toList());
        for (Map<String, Object> taskMap : taskTmpList) {
            if (existActevaObjIdList.contains(Long.parseLong(taskMap.get("actEvaObjId").toString()))) {
                taskList.add(taskMap);
            }
        }
        return taskList;
    }

    /**
     * 关闭时若评估页面已打开且不是查看状态，则在后台保存评估页面，不显示任务校验提示
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Joins or opens a transaction so that the background save of the embedded page commits or
        // rolls back as one unit when this form closes.
        TXHandle tx = TX.required();
        try{
            // The embedded evaluation page's id is read from this form's page cache under this
            // key; when it is blank, nothing is saved.
            String evalPageId = this.getView().getPageCache().get("epa_actevalobj_eval_page_id");
            if (!HRStringUtils.isBlank(evalPageId)) {
                // 获取评估页面视图
                IFormView evalView = this.getView().getView(evalPageId);
                if (evalView != null) {
                    // 获取评估页面的状态
                    OperationStatus status = evalView.getFormShowParameter().getStatus();
                    // Saves only when the evaluation page has loaded data and was not opened
                    // read-only; saving a page in VIEW status or one that never loaded is skipped.
                    if (evalView.getModel().isDataLoaded() && OperationStatus.VIEW != status) {
                        // These flags tell the evaluation page's save handling that the call is an
                        // internal background save: it runs with rights and without task
                        // validation tips.
                        evalView.getPageCache().put("isInvokeOperation", "true");
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("IS_NOT_SHOW_TASK_VALIDATE_TIPS", "true");
                        option.setVariableValue("BACKEN_SAVE", "true");
                        evalView.invokeOperation("save", option);
                    }
                }
            }
        }catch (Exception exception){
            LOG.error("beforeClosed save EvalPage Fail:", exception);
            // A failed save is logged and the transaction marked for rollback, but the exception
            // is not rethrown, so the form still closes.
            tx.markRollback();
        }finally {
            if (tx != null) {
                tx.close();
            }
        }

    }

    // 获取当前用户在批量任务下的有效子任务，并按任务唯一标识和任务状态合并
    private List<Map<String, Object>> getTaskList(Long batchTaskId) {
        // Only tasks that are waiting, processing, processed or returned, and whose handler is the
        // current user, are fetched; expired and other statuses are excluded.
        QFilter taskStatusFilter = new QFilter("taskstatus", "in", Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()));
        taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
        LOG.info("ActEvalObjDetailMsgPlugin getTaskList current user id：{}", RequestContext.get().getCurrUserId());
        FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
        List<Map<String, Object>> batchTaskList = FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        LOG.info("ActEvalObjDetailMsgPlugin getTaskList taskStatusFilter：{}" , taskStatusFilter.toString());
        // First groups the batch rows by taskUnicode, so rows that belong to the same logical task
        // are merged together.
        Map<String, List<Map<String, Object>>> taskUnicodeMap = batchTaskList.stream().collect(Collectors.groupingBy(obj -> (String)obj.get("taskUnicode")));
        List<Map<String, Object>> mergeTaskList = new ArrayList<>(10);
        for (Map.Entry<String, List<Map<String, Object>>> entry : taskUnicodeMap.entrySet()){
            List<Map<String, Object>> taskUnicodeList = entry.getValue();
            // 按照任务状态分组
            Map<String, List<Map<String, Object>>> taskStatusMap = taskUnicodeList.stream().collect(Collectors.groupingBy(
                obj -> {
                    // Waiting and processing rows share the processing bucket, so a task that has
                    // both yields one merged map; processed and returned rows each form their own
                    // bucket.
                    String taskStatus =(String) obj.get("taskStatus");
                    FlowRuTaskStatusEnum flowRuTaskStatusEnum =  FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
                    // 等待处理和处理中归为处理中一组
                    // 处理通过、退回各自一组
                    switch (flowRuTaskStatusEnum) {
                        case WAITING:
                        case PROCESSING:
                            return FlowRuTaskStatusEnum.PROCESSING.getCode();
                        case PROCESSED:
                            return FlowRuTaskStatusEnum.PROCESSED.getCode();
                        case RETURNED:
                            return FlowRuTaskStatusEnum.RETURNED.getCode();
                    }
                    // Reached only for a status outside the four handled cases; that status code
                    // then forms its own bucket.
                    return taskStatus;
                },
                Collectors.mapping(
                    Function.identity(),
                    Collectors.collectingAndThen(
                        Collectors.toList(),
                        list -> {
                            // 对list按照taskStatus升序排序
                            list.sort(Comparator.comparing(obj -> (String) obj.get("taskStatus")));
                            return list;
                        })
                )));
            // 遍历taskStatusMap 对相同taskStatus的数据进行合并
            for (Map.Entry<String, List<Map<String, Object>>> taskStatusEntry :taskStatusMap.entrySet()){
                // Each bucket collapses into one map. Example: rows taskId 5 then taskId 7 give
                // taskId 7, mergeTaskIds [5, 7] and mergeTaskInds keyed by 5 and 7. The result
                // therefore has one map per taskUnicode and status bucket, in HashMap iteration
                // order.
                Map<String, Object> mergeMap = new HashMap<>(16);
                List<Map<String, Object>> taskStatusList = taskStatusEntry.getValue();
                for (Map<String, Object> tMap : taskStatusList){
                    mergeMap = mergeMaps(mergeMap,tMap);
                }
                mergeTaskList.add(mergeMap);
            }

        }
        return mergeTaskList;
    }

    // 合并两个map，map2的值覆盖map1中相同key的值，并累积taskId和指标信息
    private  Map<String, Object> mergeMaps(Map<String, Object> map1, Map<String, Object> map2) {
        // 创建一个新的map，用于存储合并后的结果
        Map<String, Object> mergedMap = new HashMap<>(map1);
        // The taskId is read once up front because it keys both the mergeTaskIds append and the
        // mergeTaskInds entry for this row.
        Long taskId = (Long) map2.get("taskId");
        for (Map.Entry<String, Object> entry : map2.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // 如果key是taskId，则将map2中的taskId添加到合并结果的mergeTaskIds列表中
            if (HRStringUtils.equals(key, "taskId")){
                // mergedMap is a shallow copy of map1, so this list is the same object held by
                // map1 and is appended to in place.
                List<Long> mTaskIdList = (List<Long>)mergedMap.get("mergeTaskIds");
                if(mTaskIdList == null){
                    mTaskIdList = new ArrayList<>(10);
                }
                mTaskIdList.add(taskId);
                mergedMap.put("mergeTaskIds", mTaskIdList);
            }
            // 如果key是indicatorColl，则将map2中对应的taskId的map添加到合并结果的mergeTaskInds中
            if (HRStringUtils.equals(key, "indicatorColl")){
                Map<Long, Map<Long, List<Long>>> mergeTaskInds =(Map<Long, Map<Long, List<Long>>>) mergedMap.get("mergeTaskInds");
                if(mergeTaskInds == null){
                    mergeTaskInds = new HashMap<>(16);
                }
                // A row whose indicatorColl value is null adds no mergeTaskInds entry, but its
                // null value is still copied over by the put below.
                Map<Long, List<Long>> areaRegIndicaMap = getAreaIndMap(map2);
                if (areaRegIndicaMap != null){
                    mergeTaskInds.put(taskId, areaRegIndicaMap);
                    mergedMap.put("mergeTaskInds", mergeTaskInds);
                }
            }
            // Every key of map2, including taskId and indicatorColl, overwrites map1's value, so
            // plain fields always reflect the last merged row.
            mergedMap.put(key, value);
        }
        return mergedMap;
    }

    // 获取的areaRegIndicaMap中key为指标所选定评估区域，value为对应的指标
    private Map<Long, List<Long>> getAreaIndMap(Map<String, Object> taskMap){
        // Returns null, not an empty map, when the row has no indicator collection, and the caller
        // uses this to skip the entry.
        Map<Long, List<Long>> areaRegIndicaMap = null;
        DynamicObjectCollection indicatorColl =(DynamicObjectCollection) taskMap.get("indicatorColl");
        if (indicatorColl != null){
            areaRegIndicaMap = new HashMap<>(16);
            for (DynamicObject indicatorObj : indicatorColl){
                Long indicatorId = indicatorObj.getLong("indicatorid");
                Long arearegId = indicatorObj.getLong("arearegid");
                // Groups indicator ids by evaluation area. Example: rows (indicator 11, area 1),
                // (12, area 1) and (13, area 2) give {1: [11, 12], 2: [13]}.
                List<Long> indIdList = areaRegIndicaMap.get(arearegId);
                if (indIdList == null){
                    indIdList = new ArrayList<>(10);
                }
                indIdList.add(indicatorId);
                areaRegIndicaMap.put(arearegId, indIdList);
            }
        }
        return areaRegIndicaMap;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // On refresh the whole view is redrawn after the base handling, so the embedded evaluation
        // page is rebuilt from current data.
        if (HRStringUtils.equals("refresh", operateKey)) {
            // 刷新操作时更新视图
            this.getView().updateView();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 流程任务入口目前统一指向信息页面，在该页面统一判断跳转批量页签还是单个评估页签
        // 根据批量任务id，获取该任务的所有子任务
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object batchTaskId = formShowParameter.getCustomParam("batchTaskId");
        // Without batchTaskId nothing is embedded and the form shows only its own bound data.
        if (!ObjectUtils.isEmpty(batchTaskId)) {
            Long aLong = Long.valueOf((String)batchTaskId);
            Collections.singletonList(aLong);
            List<Map<String, Object>> batchTaskDetaiList = filterExistEvaObjTasks(getTaskList(aLong));
            // The list was already checked in preOpenForm, but it is rebuilt here and can be empty
            // if tasks changed between the two hooks; the form then shows a tip and closes itself.
            if (ObjectUtils.isEmpty(batchTaskDetaiList)){
                this.getView().showTipNotification(ResManager.loadKDString("该任务已失效","ActEvalObjDetailMsgPlugin_2",
                    "opmc-epa-formplugin",new Object[0]));
                this.getView().close();
                return;
            }
            // 只有一个子任务，则直接跳转到评价详情页签
            if (batchTaskDetaiList.size() == 1) {
                // 从子任务中取任务id，为空时取0
                Long taskId = batchTaskDetaiList.get(0).get("taskId") == null ? 0L : (Long) batchTaskDetaiList.get(0).get("taskId");
                // 从批量任务详情中根据任务id筛选出对应的任务
                Map<String, Object> selectedTaskMap = batchTaskDetaiList.stream().filter(obj -> taskId.equals((Long)obj.get("taskId"))).findFirst().orElse(null);
                // The taskId defaults to 0 when absent; with one element, the lookup then finds no
                // match, selectedTaskMap is null and no page is opened.
                if (selectedTaskMap != null) {
                    List<Long> mergeTaskIds =(List<Long>) selectedTaskMap.get("mergeTaskIds");
                    Map<Long, Map<Long, List<Long>>> mergeTaskInds =(Map<Long, Map<Long, List<Long>>>) selectedTaskMap.get("mergeTaskInds");

                    //传入具体的任务查询数据
                    BaseShowParameter show = new BaseShowParameter();
                    // Opens the evaluation page for the evaluation object named by actEvaObjId,
                    // passing the last merged taskId as the working task.
                    show.setFormId("epa_actevalobj_eval");
                    show.setPkId(batchTaskDetaiList.get(0).get("actEvaObjId"));
                    show.setCustomParam("taskId", taskId.toString());
                    show.setCustomParam("isCrossEvaluate", batchTaskDetaiList.get(0).get("iscrossevaluate"));
                    // The merged task ids and the per-task area-to-indicator maps are passed as
                    // JSON strings, because custom parameters are carried as serializable values.
                    show.setCustomParam("mergeTaskIds", JSON.toJSONString(mergeTaskIds));
                    show.setCustomParam("mergeTaskInds", JSON.toJSONString(mergeTaskInds));
                    //传递主任务及协同任务标识
                    show.setCustomParam("hosttask",batchTaskDetaiList.get(0).get("hosttask"));
                    show.setCustomParam("iscotask",batchTaskDetaiList.get(0).get("iscotask"));
                    // Both branches embed their page in the same actevalobj_evalap container of
                    // this form.
                    show.getOpenStyle().setShowType(ShowType.InContainer);
                    show.getOpenStyle().setTargetKey("actevalobj_evalap");
                    show.setHasRight(true);
                    // showForm adds the status parameter and the platform-task right before
                    // showing.
                    showForm(show);
                }
                //如果是批量处理状态
            }else {
                // Two or more merged tasks open the batch evaluation page, which receives the
                // batch id and re-queries its tasks itself.
                FormShowParameter show = new FormShowParameter();
                //增加批量处理任务用
                show.setFormId("epa_actevalobj_eval_multi");
                // The mask parameter arrives as a string and is passed on as a Long under maskId;
                // it is omitted when empty.
                Object mask = formShowParameter.getCustomParam("mask");
                if (!ObjectUtils.isEmpty(mask)){
                    Long maskId = Long.valueOf((String)mask);
                    show.setCustomParam("maskId",maskId);
                }
                show.setCustomParam("batchTaskId", batchTaskId);
                show.getOpenStyle().setShowType(ShowType.InContainer);
                show.getOpenStyle().setTargetKey("actevalobj_evalap");
                show.setHasRight(true);
                showForm(show);
            }
        }
    }

    private void showForm(FormShowParameter showParameter) {
        // Forwards this form's status parameter to the child page by default.
        showParameter.setCustomParam("status", getView().getFormShowParameter().getCustomParam("status"));
        String isFromPlatformTask = (String) getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        // For an open coming from the platform task list, the child page's status comes from
        // dealstatus instead and replaces the value set above.
        if ("1".equals(isFromPlatformTask)) {
            showParameter.setCustomParam("status", getView().getFormShowParameter().getCustomParam("dealstatus"));
        }
        // Called last, after the status parameters are set, with both this form's and the child's
        // show parameters.
        CommonUtils.setHasRightForPlatformTask(getView().getFormShowParameter(), showParameter);
        getView().showForm(showParameter);
    }

}
