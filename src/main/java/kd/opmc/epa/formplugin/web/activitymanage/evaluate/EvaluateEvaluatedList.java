/*
 * Runs the list of evaluation objects that have finished evaluation within one assessment
 * activity, whose id always comes from the "activity" custom parameter of the form. setFilter
 * limits the rows to evaluated objects and records in the page cache whether the evaluated node is
 * the last node. beforeCreateListDataProvider rewrites the level and score values for each page.
 * beforePackageData loads each page's evaluation records and flow text into two maps, which
 * packageData then reads cell by cell. Toolbar operations open modal dialogs whose close callbacks
 * save score changes, refresh the list and recount. The batch update reads the lastNodeFlag that
 * setFilter wrote, so the filter must run before any update callback.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * @description 已评估考核对象.
 */
public class EvaluateEvaluatedList extends EvalObjBaseList {

    /**
     * Flow text per evaluation object id, rebuilt in beforePackageData for the current page and
     * read by setRuFlowInfoValue. On an empty page, or when all rows are selected, it keeps the
     * previous page's contents.
     */
    private Map<Long, String> objFlowInfoMap = new HashMap<>(16);
    /**
     * Evaluation records per evaluation object id, filled alongside objFlowInfoMap and read by
     * setActRecordFormatValue to format the start and end time columns.
     */
    private Map<Long, List<DynamicObject>> actRecordMap = new HashMap<>(16);
    private final static String EPA_NOTPARTICIPATEEVAL = "epa_notparticipateeval";
    //回调标识-修改考评结果
    private final static String UPT_EVAL_RESULT_CLOSE_BACK_BYMODEL = "uptEvalResultCloseBackByModel";
    //回调标识-录入考评结果
    private final static String INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL = "inputEvalResultCloseBackByModel";
    //回调标识-修改考评结果页面
    private final static String MODIFY_EVAL_RESULT_CLOSE_BACK_BYMODEL = "modifyEvalResultCloseBackByModel";

    /**
     * Adds the evaluated-object restriction to the list query and caches the last-node flag that
     * the score update callback depends on.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        //进入当前节点的过滤
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Asks the service whether the EVALUATED node is the last one for this activity. Only
        // item1 of the tuple is used.
        ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();
        // 判断当前节点是否为最后节点
        Tuple<Boolean, Boolean> lastNodeTuple = processExecuteApplicationService.queryIsLastNodeNActEnd(activityId,
            AssessNodeStatusEnum.EVALUATED);
        // The flag is only ever set here and never removed, so once "1" is cached for the page it
        // stays for the page's lifetime.
        if (lastNodeTuple.item1) {
            this.getView().getPageCache().put("lastNodeFlag", "1");
        }
        //查询当前节点规则下的评估对象
        ActEvalObjAdjApplicationService actEvalObjAdjApplicationService = new ActEvalObjAdjApplicationService();
        // The ids come from the adjustment service for this activity, and the id-in filter below
        // makes them the whole visible set.
        List<Long> objIds = actEvalObjAdjApplicationService.queryEvaluatedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);
        //追加评估对象过滤条件
        filterEvent.getQFilters().add(filter);
        // Newest modifications come first, so objects just updated by the score callback, which
        // stamps modifytime, move to the top.
        filterEvent.setOrderBy("modifytime desc");
    }

    /**
     * Guards and prepares operations before they run. Opening the result-entry dialog needs an
     * executing activity, and the reset operation needs the activity and node passed as option
     * variables.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("donothing_inputevalresult".equals(operateKey)) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            // Loads the activity each time the operation is triggered, so the status check
            // reflects the current stored state rather than anything cached on the page.
            DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
            String activityStatus = activityDynObj.getString("activitystatus");
            if (!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("状态为“执行中”的考核活动才能操作此功能。", "EvaluateEvaluatedList_0",
                        "opmc-epa-formplugin", new Object[0]));
                // Cancelling stops the operation here, so the entry dialog opened from
                // afterDoOperation is not reached for non-executing activities.
                args.setCancel(true);
            }
        } else if ("resetevaled".equals(operateKey)) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            // Cast to int, so the nodeindex custom parameter must be present as an Integer when
            // the reset operation is used.
            int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
            // Option variables carry only strings, so the activity id and node index are converted
            // with toString and valueOf for the server-side operation to read.
            op.getOption().setVariableValue("activity", activityId.toString());
            op.getOption().setVariableValue("nodeindex", String.valueOf(nodeIndex));
        }
    }

    /**
     * Routes completed operations. The "donothing_" keys only open dialogs, while refresh and
     * reset update the list and the evaluation counts.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "refresh":
                ActManageUtils.refreshEvaluateCount(this.getView());
                break;
            case "donothing_updateevalresult":
                showUptEvalResultPage();
                break;
            case "donothing_inputevalresult":
                showInputEvalResultPage();
                break;
            case "donothing_modifyevalresult":
                showModifyEvalResultPage();
                break;
            case "resetevaled":
                // Invoking refresh re-enters this method with the "refresh" key, which recounts
                // the evaluations, so reset gets both the list reload and the count update.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 修改考评结果
     */
    private void showModifyEvalResultPage() {
        // Opens the epa_modifyeval dialog for the selected rows. Its close is handled in
        // closedCallBack by the branch that refreshes without reading return data.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys are turned into Long through their string form, so both numeric and string
        // key values parse, provided they hold digits.
        List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(
            Collectors.toList());

        showParameter.setFormId("epa_modifyeval");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
        showParameter.setCloseCallBack(new CloseCallBack(this, MODIFY_EVAL_RESULT_CLOSE_BACK_BYMODEL));
        this.getView().showForm(showParameter);
    }

    /**
     * 录入考评结果
     */
    private void showInputEvalResultPage() {
        // Opens the result-entry dialog for the whole activity. It passes the node index instead
        // of selected rows, so no selection is needed.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_enterevalresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("nodeindex", nodeIndex);
        showParameter.setCloseCallBack(new CloseCallBack(this, INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL));
        this.getView().showForm(showParameter);
    }

    /**
     * 修改考评结果操作
     */
    private void showUptEvalResultPage() {
        // Builds the same epa_modifyeval dialog, with the same parameters and callback id, as
        // showModifyEvalResultPage.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(
            Collectors.toList());

        showParameter.setFormId("epa_modifyeval");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
        showParameter.setCloseCallBack(new CloseCallBack(this, MODIFY_EVAL_RESULT_CLOSE_BACK_BYMODEL));
        this.getView().showForm(showParameter);
    }

    /**
     * Runs once per page before cells are packaged. It batches two lookups for all row ids so
     * packageData can answer each cell from memory.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        // 查询当前页评估对象下所有评估记录
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // When every row is selected the lookups are skipped, and the maps keep whatever the last
        // loaded page put in them.
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
        if (!pageData.isEmpty() && !selectedAllRows) {
            // Ids are taken from the page rows, so only records for the objects being shown are
            // queried.
            List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
            // The map returned by the service replaces the field outright, so entries from earlier
            // pages do not build up.
            actRecordMap = activityEvaluationObjectApplicationService.queryActRecordByActObjIds(actObjIds);
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            objFlowInfoMap = actEvalObjManageApplicationService.getObjFlowInfo(actObjIds);
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // Only dynamic text columns are filled here. Other sources and unknown column keys keep
        // the value the framework already packaged.
        Object source = evt.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;

            String key = columnDesc.getKey();
            switch (key) {
                // The end time column shows the record's endtime, and the start time column below
                // shows the record's createtime.
                case "assessendtime":
                    setActRecordFormatValue("endtime", evt);
                    break;
                case "assessstarttime":
                    setActRecordFormatValue("createtime", evt);
                    break;
                case "ruflowinfo":
                    setRuFlowInfoValue(evt);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置评估记录信息
     * @param key 开始时间或完成时间
     * @param dataEvent dataEvent
     */
    private void setActRecordFormatValue(String key, PackageDataEvent dataEvent) {

        // Looks up this row's records by id. Rows whose ids were not loaded in beforePackageData
        // find nothing and stay blank.
        DynamicObject actEvalObj = dataEvent.getRowData();
        List<DynamicObject> actRecords = actRecordMap.get(actEvalObj.getLong("id"));
        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }
        // Picks the first record at the EVALUATING node whose node status is EVALUATED. If several
        // match, the list order from the service decides which date is shown.
        actRecords.stream()
            //评估Id
            .filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.EVALUATING.getNodeId())
            //评估状态
            .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.EVALUATED.getStatus())).findFirst()
            .ifPresent(record -> dataEvent.setFormatValue(OpmcDateUtils.formatTimeUser(record.getDate(key))));
    }

    /**
     * 流程信息字段赋值
     * @param dataEvent 数据
     */
    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        // Fills the flow info cell from objFlowInfoMap. A null row, a null or zero id, or empty
        // text leaves the cell untouched.
        DynamicObject actEvalObj = dataEvent.getRowData();
        if (actEvalObj != null) {
            Long objId = actEvalObj.getLong("id");
            if (objId == null || objId == 0) {
                return;
            }
            String ruFlowInfo = objFlowInfoMap.get(objId);
            if (!HRStringUtils.isEmpty(ruFlowInfo)) {
                dataEvent.setFormatValue(ruFlowInfo);
            }
        }
    }

    /**
     * 查询列表时动态转换等级和分数精度
     * 
     * @param args args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Follows activity, then assess form id, then the assess form, to read the summary
        // performance level, the decimal precision and the rounding type used to display rows.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activityDy = assessActivityEntityService.queryAssessFormByActivity(activityId);
        Long assessFormId = activityDy.getLong("assessform_id");
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.queryAssessFormByPk(assessFormId);
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        String numAccuracy = assessForm.getString("numaccuracy");
        String scaleType = assessForm.getString("scaletype");

        // With a summary performance level, rows get both level-name translation and score
        // rounding. Without one, only the score is rounded.
        if (sumperflevel != null) {
            Long sumPerfLevelId = (Long) sumperflevel.getPkValue();
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject sumPerfLevel = assessActivityApplicationService.queryPerfLevelById(sumPerfLevelId);
            DynamicObjectCollection levelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
            Map<String, String> levelMap = new HashMap<>(16);
            // Keys are entry seq values as strings, because the list row stores lop as the seq.
            // For example, lop "2" is shown as the levelname of the entry with seq 2.
            for (DynamicObject dy : levelEntry) {
                int seq = dy.getInt("seq");
                levelMap.put(String.valueOf(seq), dy.getString("levelname"));
            }
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // Rewrites each fetched page in memory for display after the normal query. The
                    // stored objects are not changed by this provider.
                    DynamicObjectCollection rows = super.getData(start, limit);
                    if (rows.isEmpty()) {
                        return rows;
                    }
                    for (DynamicObject row : rows) {
                        String lop = row.getString("lop");
                        row.set("lop", levelMap.get(lop));
                        BigDecimal sop = row.getBigDecimal("sop");
                        // Rounds sop to numaccuracy places with the rounding mode mapped from
                        // scaletype. For example, numaccuracy "2" turns 85.456 into 85.46 under a
                        // half-up mode.
                        sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                        row.set("sop", sop);
                    }
                    return rows;
                }
            });
        } else {
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    DynamicObjectCollection rows = super.getData(start, limit);
                    if (rows.isEmpty()) {
                        return rows;
                    }
                    for (DynamicObject row : rows) {
                        BigDecimal sop = row.getBigDecimal("sop");
                        // Same rounding as in the level branch, applied when lop stays as stored.
                        sop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                        row.set("sop", sop);
                    }
                    return rows;
                }
            });
        }
    }

    /**
     * 弹窗回调
     *
     * @param closedCallBackEvent event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //修改考评结果时回调.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), MODIFY_EVAL_RESULT_CLOSE_BACK_BYMODEL)) {
            // The modify dialog does its own saving, so this branch only reloads the list and
            // recounts, whatever the dialog returns.
            this.getView().invokeOperation("refresh");
            ActManageUtils.refreshEvaluateCount(this.getView());
            return;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        // A close without data, or with non-map data, ends handling here, so the update branch
        // below runs only when a map was returned.
        Map<String, Object> returnMap = getReturnMap(returnData);
        if (returnMap == null) {
            return;
        }

        //修改考评结果操作回调.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), UPT_EVAL_RESULT_CLOSE_BACK_BYMODEL)) {
            uptEvalResultBack(returnMap);
            return;
        }

        //录入考评结果操作回调.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), INPUT_EVAL_RESULT_CLOSE_BACK_BYMODEL)) {
            return;
        }
    }

    /**
     * 修改考评结果操作回调
     * 
     * @param returnMap returnMap
     */
    private void uptEvalResultBack(Map<String, Object> returnMap) {
        // 先获取该用户 该节点 下的“评估结束”评估对象信息(可批量修改)
        DynamicObject[] evaluationObjects = getEvalObjsWithScore();
        // Re-reads the selected objects with their scores, so the checks below use stored values
        // rather than what the list shows. An empty result skips both the message and the refresh.
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        List<String> failMessage = new ArrayList<>(16);
        // The helper fills failMessage with one line per rejected object and returns how many were
        // rejected.
        int notSuitCount = dealPartEvalBackResultData(evaluationObjects, returnMap, failMessage);
        if (notSuitCount == 0) {
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("修改成功", "EvaluateEvaluatedList_1", "opmc-epa-formplugin", new Object[0]));
        } else {
            // The title reports total, succeeded and failed. For example, 5 selected with 2
            // rejected gives total 5, success 3 and failure 2, with the failure lines joined by
            // newlines as the body.
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条", "EvaluateEvaluatedList_2", "opmc-epa-business", new Object[] {}),evaluationObjects.length,
                evaluationObjects.length - notSuitCount, notSuitCount);
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            this.getView().showMessage(String.valueOf(message.item1), String.valueOf(message.item2), MessageTypes.Default);
        }
        // The list is refreshed and recounted after both full and partial success.
        this.getView().invokeOperation("refresh");
        ActManageUtils.refreshEvaluateCount(this.getView());
    }

    /**
     * 处理部分评估的回调数据
     * 
     * @param evaluationObjects evaluationObjects
     * @param returnMap returnMap
     * @param failMessage 失败信息
     * @return 失败条数
     */
    private int dealPartEvalBackResultData(DynamicObject[] evaluationObjects, Map<String, Object> returnMap, List<String> failMessage) {
        // Applies the dialog's score, level and reason to each eligible object, writes a score
        // record for the updated ones, saves the batch and returns the number rejected.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activityDy = assessActivityEntityService.queryActivityPAssessNode(activityId);
        // Supplies the score system and summary level ids that are written to fsopscoresystem and
        // floplevel on each updated object.
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);
        int allSize = evaluationObjects.length;
        int successSize = allSize;
        // The return map must carry score as BigDecimal, level as String and reason as
        // OrmLocaleValue, otherwise these casts throw.
        BigDecimal score = (BigDecimal)returnMap.get("score");
        String level = (String)returnMap.get("level");
        OrmLocaleValue reason = (OrmLocaleValue)returnMap.get("reason");

        // One timestamp is shared by every object changed in this call.
        Date date = new Date();
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // Written by setFilter. It is "1" only when the evaluated node was found to be the last
        // node.
        String lastNodeFlag = this.getView().getPageCache().get("lastNodeFlag");
        for (int index = 0; index < evaluationObjects.length; index++) {
            DynamicObject evalObj = evaluationObjects[index];
            // 判断在评估完成的最后节点，绩效结果是否已经归档。
            boolean evalCompletedLastNode = HRStringUtils.isNotEmpty(lastNodeFlag) && HRStringUtils.equals(lastNodeFlag, "1")
                && HRStringUtils.equals(evalObj.getString("assessstaus"), AssessNodeStatusEnum.EVALUATED.getStatus());
            // On the last node, an object whose result sync status is archived is rejected and
            // counted as a failure.
            if (evalCompletedLastNode
                && HRStringUtils.equals(evalObj.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
                failMessage.add(MessageFormat.format(
                    ResManager.loadKDString("{0} ({1}) ：绩效结果已归档，不支持修改。", "EvaluateEvaluatedList_3", "opmc-epa-business", new Object[] {}),
                    evalObj.getString("person.name"), evalObj.getString("person.number")));
                successSize--;
                continue;
            }

            // 评估对象已不在评估完成节点
            if (!evalCompletedLastNode && !(evalObj.getLong("assessnode.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()
                && HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.EVALUATED.getStatus())
                && HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus()))) {

                failMessage.add(MessageFormat.format(
                    ResManager.loadKDString("{0} ({1}) : 评估对象已不在评估完成", "EvaluateEvaluatedList_4", "opmc-epa-business", new Object[] {}),
                    evalObj.getString("person.name"), evalObj.getString("person.number")));
                successSize--;
                continue;
            }
            // The same score and level are written to three pairs of fields. The source fields
            // record that sop comes from msoac and fsop comes from sop.
            evalObj.set(AssessScoreAbbrEnum.MSOAC.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.MLOAC.getCode(), level);
            evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
            evalObj.set("sopsource", AssessScoreAbbrEnum.MSOAC.getCode());
            evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);

            evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
            evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
            // Copies the performance file's sourcevid into perffilev at the time of the change.
            evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));

            long userId = UserServiceHelper.getCurrentUserId();
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);
            // Only objects that passed both checks are collected for the score record.
            dyColl.add(evalObj);
        }
        // 增加评估轨迹
        ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
        // The score record covers only the updated objects and is stamped with the EVALUATED node
        // id.
        objsetScoreRecordDomainService.saveEntityByEval(dyColl, score, level, reason, AssessNodeStatusEnum.EVALUATED.getNodeId());
        // 批量保存下
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        // Saves the whole array, including rejected objects, which this loop left unchanged.
        activityEvaluationObjectEntityService.save(evaluationObjects);
        // Gives the rejected count. For example, 5 objects with 3 updated gives 5 - 3 = 2.
        return allSize - successSize;
    }

    private DynamicObject[] getEvalObjsWithScore() {
        // 获取选中行
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Parses primary keys through their string form into a Long array, as the dialog openers
        // do, before querying objects with their score fields.
        Long[] evalObjectIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return activityEvaluationObjectDomainService.queryEvalObjWithScoreById(Arrays.asList(evalObjectIds));
    }

    /**
     * Treats null or any non-Map value as no data. A Map is cast without checking its key or value
     * types.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        // 判空
        if (returnData == null) {
            return null;
        }
        // 判断类型
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            return result;
        }
        return null;
    }

    /**
     * 超链接事件
     *
     * @param args args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        // Clicking either person name column or the performance file name column opens the detail
        // view. Other hyperlinks keep the default behavior.
        switch (fieldName) {
            case "person_name":
            case "person.name":
            case "perffile_name":
                //点击评估对象列，进入考评详情界面.
                args.setCancel(true);
                showEvalDetailForm();
                break;
            default:
                break;
        }
    }



    // 展示考评详情界面
    private void showEvalDetailForm() {
        Object pkId = this.getFocusRowPkId();
        // 判断是否参与过流程。如果当前流程走不到，那么没有评估记录，增加提示，不能打开界面
        ProcessExecuteApplicationService processExecuteApplicationService = new ProcessExecuteApplicationService();

        // A false result means the object has no evaluation records, so a tip is shown and no form
        // opens.
        boolean isShow = processExecuteApplicationService.checkEvalFinishType(pkId, true);
        if (!isShow) {
            this.getView().showTipNotification(ResManager.loadKDString("当前评估对象未参与评估流程，没有评估记录。", "EvaluateEvaluatedList_5", "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // 打开考评详情页面
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_actevalobj_evalres");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        // 设置标识
        baseShowParameter.setPageId(this.getView().getPageId() + this.getFocusRowPkId().toString());
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 自定义汇总控制
     *
     * @param args args
     */
    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Turns custom summing off before the parent handler runs, and the parent may still act on
        // the event.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }
}
