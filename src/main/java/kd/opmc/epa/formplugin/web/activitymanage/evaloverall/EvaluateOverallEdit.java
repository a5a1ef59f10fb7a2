/*
 * Form plugin for the evaluation-overall edit page, where the current user works through a batch
 * of evaluation workflow tasks. Each task becomes one row of the "entryentity" grid, holding node
 * scores, the overall score (ose), the level (ole) and the evaluation text (eval). Loading runs
 * preOpenForm → loadCustomControlMetas (dynamic columns) → afterBindData (labels, rows, toolbar,
 * co-task cache); toolbar clicks go through itemClick, and the reject and batch-evaluate dialogs
 * report back through closedCallBack. Most actions re-read task statuses, act only on waiting or
 * processing tasks, then rebuild the grid with initEvalOverlEntry. The page cache carries level,
 * score-range, grade-computation and co-task state between calls.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.IEvaluateOverallPreOpenService;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.impl.EvaluateOverallPreOpenService;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.utils.EvaluteOverallDrawEntryUtil;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationIsNeedCheckServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationUpdateOseServiceImpl;
import kd.opmc.epa.formplugin.web.utils.LevelStatUtils;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * @Desc: 评估结果汇总表单插件（编辑页面）
 */
public class EvaluateOverallEdit extends HRDataBaseEdit implements PagerClickListener, EntryGridBindDataListener {

    /**
     * Key of the toolbar control; registerListener attaches the item-click listener to it, so
     * every button below reaches itemClick.
     */
    private static final String TOOLBAR = "toolbarap";
    /**
     * Toolbar item keys matched in itemClick; EXPAND, COLLAPSE, SYNCSCORE and CLOSE also serve as
     * control keys when initToolBar and expandEvalNodes show or hide buttons.
     */
    private static final String SUBMIT = "submit";
    private static final String REJECT = "reject";
    private static final String SAVE = "save";
    private static final String BATCHEVAL = "batcheval";
    private static final String VIEWWF = "viewwf";
    private static final String REFRESH = "refresh";
    private static final String CLOSE = "close";
    private static final String EXPAND = "expand";
    private static final String COLLAPSE = "collapse";
    private static final String SYNCSCORE = "syncscore";
    /**
     * Number of node score columns that expandEvalNodes shows or hides, from node1 to node18;
     * columns with a higher index are not toggled.
     */
    private static final int MAX_NODES = 18;
    /**
     * Keys of the three header labels that initActivityInfo fills with the activity name, the
     * period and the assessment scope name.
     */
    private static final String ACAP = "acap";
    private static final String PERIODAP = "periodap";
    private static final String SCHEMEAP = "schemeap";
    /**
     * Action ids given to CloseCallBack when the reject and batch-evaluate dialogs open;
     * closedCallBack switches on them to handle each dialog's returned data.
     */
    private static final String EPA_EVALOVERALL_REJECT = "epa_evaloverall_reject";
    private static final String EPA_EVALOVERALL_EVAL = "epa_evaloverall_eval";
    /**
     * Operation key handled in afterDoOperation, which opens the detail form for the grid's
     * current row.
     */
    private static final String DETAIL = "detail";
    /**
     * Action id that closedCallBack accepts and deliberately leaves without any handling.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * Keys of the failure map read by showBatchForm, each holding a list of per-row messages; only
     * submitTask fills the must-input list, so showBatchForm checks that entry for null.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    private static final String FAIL_MUSTINPUT_KEY = "mustinput";

    /**
     * Logger used only by genHostTaskRecord, whose failures are logged rather than thrown.
     */
    private static final Log LOG = LogFactory.getLog(EvaluateOverallEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        // 给editview设置有权限
        CommonUtils.setHasRightForPlatformTask(e);
        // The default service is wrapped in a plugin proxy, so a registered replacement for
        // verifyPreOpenForm can take over. verifyResult becomes true only when the proxy returns a
        // non-empty list of all-true answers; a null or empty list leaves it false and falls
        // through to the built-in checks.
        IEvaluateOverallPreOpenService iService = new EvaluateOverallPreOpenService();
        HRPluginProxy<IEvaluateOverallPreOpenService> hrPluginProxy = HRPlugInProxyFactory
                .create(iService, IEvaluateOverallPreOpenService.class,
                        "kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.IEvaluateOverallPreOpenService#verifyPreOpenForm", null);
        List<Boolean> result = hrPluginProxy.callReplaceIfPresent(given_0 -> given_0.verifyPreOpenForm(parameter));
        boolean verifyResult = false;
        if (CollectionUtils.isNotEmpty(result)) {
            verifyResult = result.stream().allMatch(obj -> obj);
        }
        if (!verifyResult) {
            List<Map<String, Object>> taskList = getTaskList(parameter);
            // Right is granted before the checks below, so the form is treated as permitted
            // whenever it is not cancelled.
            parameter.setHasRight(true);
            // An empty task list always cancels opening. The expired-task query only picks which
            // message is shown: one text when no expired tasks exist in the batch either, another
            // when expired ones do.
            if (ObjectUtils.isEmpty(taskList)) {
                List<Map<String, Object>> expiredTaskList = getExpiredTaskList(parameter);
                if (ObjectUtils.isEmpty(expiredTaskList)) {
                    e.setCancelMessage(ResManager.loadKDString("任务已失效。", "EvaluateOverallEdit_16", "opmc-epa-formplugin", new Object[0]));
                } else {
                    e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateOverallEdit_1", "opmc-epa-formplugin", new Object[0]));
                }
                e.setCancel(true);
                return;
            }
            // Every active task is checked, and the page stays open if any one passes; for example
            // checks returning false, true, false let it open, while three false results cancel
            // it.
            List<Long> taskIdList = taskList.stream().map(task -> (Long) task.get("taskId")).collect(Collectors.toList());
            List<Boolean> validateAllList = new ArrayList<>(10);
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            for (Long tid : taskIdList) {
                Pair<Boolean, String> checkResult = APP_SERVICE.checkTaskInfo(tid);
                validateAllList.add(checkResult.getKey());
            }
            if (!validateAllList.contains(Boolean.TRUE)) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateOverallEdit_48", "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR);
        EntryGrid grid = this.getControl("entryentity");
        grid.addDataBindListener(this);
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        initCellFontColorAndEditable();
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        initCellFontColorAndEditable();
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        if (!taskList.isEmpty()) {
            Long taskId = (Long) taskList.get(0).get("taskId");
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            // 获取维度名称和标识
            List<Map<String, Object>> personInfoFields = APP_SERVICE.queryOverallPersonInfoFields(taskId);
            // 节点名称标识维度
            List<Map<String, Object>> evalObjNodeFields = APP_SERVICE.queryEvalObjNodes(taskList);

            List<Map<String, Object>> sumConfFields = APP_SERVICE.querySumConf(taskId);

            // 判断是否展示业绩等级
            boolean isShowLevel = false;
            // The level column counts as shown only when a summary configuration entry has the id
            // "ole"; the flag is stored in the custom params and read again by propertyChanged
            // when the level changes.
            for (Map<String, Object> sumConfField : sumConfFields) {
                if ("ole".equals(sumConfField.get("id"))) {
                    isShowLevel = true;
                    break;
                }
            }
            parameter.getCustomParams().put("isShowLevel", isShowLevel);

            // 合并所有维度信息
            List<Map<String, Object>> entryFields =
                    EvaluteOverallDrawEntryUtil.assembleToListFields(evalObjNodeFields, sumConfFields);
            // Node fields and summary fields are merged first, so one call draws the person
            // columns, node columns and summary columns together.
            EvaluteOverallDrawEntryUtil.drawDynamicEntry(e, personInfoFields, entryFields);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 获取传入的任务ID
        List<Map<String, Object>> taskList = getTaskList(parameter);

        // Only the first change in the change set is used, together with the grid's current row,
        // so the handler assumes a single-row edit.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        int currentRow = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowObj = entries.get(currentRow);
        if (HRStringUtils.equals("ose", name)) {

            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
            Long taskId = rowObj.getLong("flowrutask.id");

            // Clearing ose gives a null new value, which skips calOle, so no range check or level
            // recalculation happens for an emptied score.
            if (!HRObjectUtils.isEmpty(newValue)) {
                Long actEvalObjId = rowObj.getLong("actevalobj.id");
                calOle(taskId, actEvalObjId, newValue, oldValue, currentRow);
            }

        } else if (HRStringUtils.equals("ole", name)) {

            boolean isShowLevel = (boolean) this.getView().getFormShowParameter().getCustomParam("isShowLevel");
            if (isShowLevel) {

                // The statistics are refreshed only when the cached sumperflevel value is
                // non-zero; the new and old level strings let LevelStatUtils move one count from
                // the old level to the new one.
                Long sumperflevel = Long.valueOf(this.getPageCache().get("sumperflevel"));
                if (sumperflevel != 0) {
                    String newValue = (String) changeData.getNewValue();
                    String oldValue = (String) changeData.getOldValue();

                    LevelStatUtils.refreshLevelStat(this.getView(), newValue, oldValue);
                }
            }
        }

        changeTaskStatus(rowObj, currentRow);
        
        // 保存当前行数据
        int currentIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        dyObjs.add(dynamicObjects.get(currentIndex));
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        APP_SERVICE.saveSumRecord(dyObjs);
    }

    /**
     * Moves a waiting task to processing on the first edit of its row. The server is updated
     * through processTask before the model's taskstatus cell is set, so the grid shows the new
     * status without a reload; rows in any other status, or with a null row object, are left
     * unchanged.
     */
    private void changeTaskStatus(DynamicObject rowObj, int currentRow) {
        if (rowObj != null) {
            Object taskstatus = rowObj.get("taskstatus");
            if (!HRObjectUtils.isEmpty(taskstatus)
                    && HRStringUtils.equals(taskstatus.toString(), FlowRuTaskStatusEnum.WAITING.getCode())) {
                // 更新状态更新为处理中
                Long taskId = rowObj.getLong("flowrutask.id");
                ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
                APP_SERVICE.processTask(Collections.singletonList(taskId));

                this.getModel().setValue("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode(), currentRow);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取工具栏按钮key
        String key = evt.getItemKey();
        switch (key) {
            case SUBMIT:
                submitTask();
                break;
            case REJECT:
                rejectTask();
                break;
            case SAVE:
                saveSumAreaRecord();
                break;
            case BATCHEVAL:
                batchEval();
                break;
            case VIEWWF:
                viewWF();
                break;
            case CLOSE:
                this.getView().close();
                break;
            case EXPAND:
                expandEvalNodes(true);
                break;
            case COLLAPSE:
                expandEvalNodes(false);
                break;
            case SYNCSCORE:
                // 同上一节点
                syncPrevNodeScore();
                break;
            default:
                break;

        }
    }

    /**
     * Copies each selected row's score from the previous node column into ose and, when grade
     * computation applies, recalculates its level. Only waiting or processing rows are changed and
     * saved; other statuses are collected as failures and reported. Successful rows are then moved
     * to processing, and the grid is rebuilt from the server.
     */
    private void syncPrevNodeScore() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        if (!taskList.isEmpty()) {
            EntryGrid grid = this.getControl("entryentity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            // 取当前分录中的任务
            List<Long> taskIdList = entity.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
            if (taskObjs != null && taskObjs.length > 0) {
                long taskId = taskObjs[0].getLong("id");
                NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
                Boolean isgradecompute = roleConfig.getIsgradecompute();
                long scoreSystemId = 0L;
                DynamicObject sumPerfLevel = null;
                // When grade computation is on, a score system and a level definition are loaded
                // only if the assess form has both set; otherwise scoreSystemId stays 0 and levels
                // are not recalculated below.
                if (isgradecompute) {
                    DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
                    if (assessForm.getDynamicObject("scoresystem") != null && assessForm.getDynamicObject("sumperflevel") != null) {
                        // 获取计分体系ID和业绩等级
                        scoreSystemId = assessForm.getLong("scoresystem.id");
                        long sumPerfLevelId = assessForm.getLong("sumperflevel.id");
                        sumPerfLevel = APP_SERVICE.queryPerfLevelById(sumPerfLevelId);
                    }
                }

                // The node index picks the source column: a task on the node with index 3 copies
                // from the "node2" column.
                long nodeIndex = taskObjs[0].getInt("flowrunode.index");
                // Maps task id to grid row; for duplicate task ids the last row wins.
                Map<Long, DynamicObject> taskMap = entity.stream()
                        .collect(Collectors.toMap(x -> x.getLong("flowrutask.id"), Function.identity(), (v1, v2) -> v2));

                DynamicObject[] objs = grid.getEntryData().getDataEntitys();
                int[] selectRows = grid.getSelectRows();
                // An empty selection stops the action with a tip before anything is changed.
                if (selectRows == null || selectRows.length <= 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "EvaluateOverallEdit_0", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection dyObjs = new DynamicObjectCollection();
                List<String> processedList = new ArrayList<>(10);
                List<String> returnedList = new ArrayList<>(10);
                List<String> expiredList = new ArrayList<>(10);
                for (int selectRow : selectRows) {
                    DynamicObject rowObj = objs[selectRow];
                    DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                    Long selectTaskId = flowrutask.getLong("id");
                    String name = rowObj.getString("name");
                    String number = rowObj.getString("number");

                    // Status here comes from the row's own taskstatus value as loaded in the grid,
                    // not from a fresh server query as in the other batch actions.
                    DynamicObject task = taskMap.get(selectTaskId);
                    String taskStatusStr = task.getString("taskstatus");
                    FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                    // Processed, returned and expired rows each collect the same message naming
                    // the person; rows whose status matches none of the listed values are neither
                    // changed nor reported.
                    if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                        processedList.add(ResManager.loadKDString("{0}（{1}）：状态为“待评估、评估中”的任务才能“同上一节点”操作。",
                                "EvaluateOverallEdit_58", "opmc-epa-formplugin", new Object[]{name, number}));
                    } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                        returnedList.add(ResManager.loadKDString("{0}（{1}）：状态为“待评估、评估中”的任务才能“同上一节点”操作。",
                                "EvaluateOverallEdit_58", "opmc-epa-formplugin", new Object[]{name, number}));
                    } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {
                        expiredList.add(ResManager.loadKDString("{0}（{1}）：状态为“待评估、评估中”的任务才能“同上一节点”操作。",
                                "EvaluateOverallEdit_58", "opmc-epa-formplugin", new Object[]{name, number}));
                    } else if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                        // 设置ose值为上一节点得分
                        BigDecimal prevNodeScore = rowObj.getBigDecimal("node" + (nodeIndex - 1));
                        rowObj.set("ose", prevNodeScore);
                        // 业绩等级不为空，且开启了业绩计算,则重新计算
                        if (isgradecompute && scoreSystemId != 0 && sumPerfLevel != null) {
                            String ole = calcLevel(prevNodeScore, sumPerfLevel, scoreSystemId);
                            rowObj.set("ole", ole);
                        }
                        dyObjs.add(rowObj);
                    }
                }

                // When no row failed, all changed rows are saved together and a success notice
                // appears.
                if (processedList.isEmpty() && returnedList.isEmpty() && expiredList.isEmpty()) {
                    APP_SERVICE.saveSumRecord(dyObjs);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluateOverallEdit_3", "opmc-epa-formplugin", new Object[0]));
                } else {
                    // A single selected row that fails, or a selection in which every row is
                    // processed or every row is returned, gets one error message and ends without
                    // saving or reloading.
                    if (selectRows.length == 1) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("状态为“待评估、评估中”的任务才能“同上一节点”操作。", "EvaluateOverallEdit_59", "opmc-epa-formplugin", new Object[0]));
                        return;
                    } else if (selectRows.length == processedList.size() || selectRows.length == returnedList.size()) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("状态为“待评估、评估中”的任务才能“同上一节点”操作。", "EvaluateOverallEdit_59", "opmc-epa-formplugin", new Object[0]));
                        return;
                    } else {
                        // Mixed outcome: the summary dialog lists the failures and shows a success
                        // count of selected minus failed rows, for example 5 selected with 2
                        // processed gives 3, and those rows are saved only if that count is
                        // non-zero.
                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size();
                        showBatchForm(selectRows.length, success, failMap,
                                ResManager.loadKDString("同上一节点", "EvaluateOverallEdit_60", "opmc-epa-formplugin", new Object[0]));
                        if (success != 0) {
                            APP_SERVICE.saveSumRecord(dyObjs);
                        }
                    }
                }

                // Saved rows are marked as being processed on the server, and the entry is rebuilt
                // so statuses and values match the stored records.
                List<Long> successTaskIdList = dyObjs.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
                APP_SERVICE.processTask(successTaskIdList);
                List<Map<String, Object>> entryTaskIdList = getTaskList(getView().getFormShowParameter());
                initEvalOverlEntry(entryTaskIdList, false);
            }
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 计算业绩等级
     *
     * @param ose           OSE
     * @param sumPerfLevel  业绩等级
     * @param scoreSystemId 计分体系
     * @return 业绩等级
     */
    private String calcLevel(BigDecimal ose, DynamicObject sumPerfLevel, long scoreSystemId) {
        // Finds the score-map entry for the given score system; when none exists the result is an
        // empty level.
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        if (scoreMapDy == null) {
            return "";
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // A level score map of "20" gives an empty level without looking at any score bands.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            return "";
        } else {
            DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
            // Score bands are checked in stored order, and the seq of the first band that matches
            // is returned, so overlapping bands resolve to the earlier one.
            for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
                BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
                String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
                String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
                BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
                // 计算大于/大于等于的情形
                boolean maxCompare = true;
                // A null or zero maximum means no upper bound. Operation "10" requires the score
                // to be strictly below the maximum and "20" allows it to be equal; any other code
                // leaves the bound open.
                if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                    if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                        maxCompare = maxScore.compareTo(ose) > 0;
                    } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                        maxCompare = maxScore.compareTo(ose) >= 0;
                    }
                }

                // 计算小于/小于等于的情形
                boolean minCompare = true;
                // The lower bound follows the same rule: null or zero means no bound. With
                // minscore 80 using "20" and maxscore 90 using "10", a score of 85 matches because
                // 85 ≥ 80 and 85 < 90, while 90 fails and moves on to the next band.
                if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                    if (HRStringUtils.equals(scoreMinOperation, "10")) {
                        minCompare = ose.compareTo(minScore) > 0;
                    } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                        minCompare = ose.compareTo(minScore) >= 0;
                    }
                }

                if (maxCompare && minCompare) {
                    return scoreLevelMap.getString("seq");
                }
            }
        }
        // Reached when no band matched; the caller then stores an empty level.
        return "";
    }

    /**
     * Shows or hides node1 through node18 together and swaps the two buttons so only the one that
     * reverses the current state is visible.
     */
    private void expandEvalNodes(boolean isExpand) {

        for (int i = 0; i < MAX_NODES; i++) {
            this.getView().setVisible(isExpand, "node" + (i + 1));
        }

        if (isExpand) {
            this.getView().setVisible(false, EXPAND);
            this.getView().setVisible(true, COLLAPSE);
        } else {
            this.getView().setVisible(true, EXPAND);
            this.getView().setVisible(false, COLLAPSE);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.freezeEntryCol();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        if (!taskList.isEmpty()) {
            LevelStatUtils.initLevelStatFlex(getView(), ((Long) taskList.get(0).get("taskId")));
            initActivityInfo(taskList);
            initEvalOverlEntry(taskList, true);
            initToolBar(taskList);
            cacheCoTaskMap(taskList);
        }
    }

    /**
     * Caches co-task data for genHostTaskRecord. Only the first task's iscotask value decides
     * whether the page is a co-task page; for such pages a map from each task id to its host task
     * id is stored as JSON, with the last entry winning for duplicate task ids.
     */
    private void cacheCoTaskMap(List<Map<String, Object>> taskList) {
        if (taskList != null && taskList.size() > 0) {
            Object isCotask = taskList.get(0).get("iscotask");
            if (isCotask != null && HRStringUtils.equals(isCotask.toString(), "true")) {
                this.getPageCache().put("iscotask", "true");
                Map<Long, Long> coTaskMap = taskList.stream()
                    .collect(Collectors.toMap(task -> (Long) task.get("taskId"), task -> (Long) task.get("hosttask"), (v1, v2) -> v2));
                if (coTaskMap != null) {
                    this.getPageCache().put("coTaskMap", JSON.toJSONString(coTaskMap));
                }
            }
        }
    }

    private void freezeEntryCol() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.setColumnProperty("name", "isFixed", true);
            entryGrid.setColumnProperty("number", "isFixed", true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        String cacheKey = this.getPageCache().get("cacheKey");
        if (HRStringUtils.isNotEmpty(cacheKey)) {
            IHRAppCache cache = HRAppCache.get("epa");
            cache.remove(cacheKey);
            cache.remove(cacheKey + "pageId");
            this.getPageCache().remove(cacheKey);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        switch (actionId) {
            case EPA_EVALOVERALL_EVAL:
                // The batch-evaluate dialog returns one ose, ole and eval that are written to
                // every eligible selected row; a missing ole is stored as an empty string.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    BigDecimal ose = (BigDecimal) data.get("ose");
                    String ole = (String) data.get("ole");
                    if (HRStringUtils.isEmpty(ole)) {
                        ole = "";
                    }
                    String eval = (String) data.get("eval");

                    EntryGrid grid = (EntryGrid) this.getControl("entryentity");
                    DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                    int[] selectRows = grid.getSelectRows();
                    DynamicObjectCollection dyObjs = new DynamicObjectCollection();
                    List<String> processedList = new ArrayList<>(10);
                    List<String> returnedList = new ArrayList<>(10);
                    List<String> expiredList = new ArrayList<>(10);
                    List<Long> selectedTaskIdList = new ArrayList<>(10);
                    for (int selectRow : selectRows) {
                        DynamicObject rowObj = entity.get(selectRow);
                        DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                        selectedTaskIdList.add(flowrutask.getLong("id"));

                    }
                    // Statuses are fetched fresh for the selected task ids, so a task changed
                    // elsewhere since the grid loaded is judged by its current state.
                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                    for (int row : selectRows) {
                        DynamicObject evalSumObj = entity.get(row);
                        String name = evalSumObj.getString("name");
                        String number = evalSumObj.getString("number");

                        Long tId = evalSumObj.getLong("flowrutask.id");
                        String taskStatusStr = taskStatusMap.get(tId);
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                        if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {

                            processedList.add(ResManager.loadKDString("{0}（{1}）：任务已评估，不支持批量评估。",
                                    "EvaluateOverallEdit_25", "opmc-epa-formplugin", new Object[]{name, number}));

                        } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {

                            returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已退回，不支持批量评估。",
                                    "EvaluateOverallEdit_26", "opmc-epa-formplugin", new Object[]{name, number}));

                        } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {

                            expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持批量评估。",
                                    "EvaluateOverallEdit_27", "opmc-epa-formplugin", new Object[]{name, number}));

                        } else if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus)
                                || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                            evalSumObj.set("ose", ose);
                            evalSumObj.set("ole", ole);
                            evalSumObj.set("eval", eval);
                            dyObjs.add(evalSumObj);
                        }
                    }
                    // With any failure, the summary dialog opens and eligible rows are saved only
                    // when the success count is non-zero; without failures, all rows are saved and
                    // a success notice appears.
                    if (!returnedList.isEmpty() || !processedList.isEmpty() || !expiredList.isEmpty()) {

                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size();
                        showBatchForm(selectRows.length, success, failMap,
                                ResManager.loadKDString("批量评估", "EvaluateOverallEdit_30", "opmc-epa-formplugin", new Object[0]));
                        if (success != 0) {
                            APP_SERVICE.saveSumRecord(dyObjs);
                        }

                    } else {

                        APP_SERVICE.saveSumRecord(dyObjs);
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("保存成功。", "EvaluateOverallEdit_3", "opmc-epa-formplugin", new Object[0]));

                    }
                    // Rows that received values are moved to processing on the server before the
                    // grid is rebuilt.
                    List<Long> taskIdList = dyObjs.stream().map(obj -> obj.getLong("flowrutask.id")).collect(Collectors.toList());
                    APP_SERVICE.processTask(taskIdList);
                    List<Map<String, Object>> entryTaskIdList = getTaskList(getView().getFormShowParameter());
                    initEvalOverlEntry(entryTaskIdList, false);
                }
                break;
            case EPA_EVALOVERALL_REJECT:
                // The reject dialog returns a reason that is attached to every rollback. Unlike
                // batch evaluation, every status other than processed, returned and expired is
                // accepted here, including a status that is missing from the map.
                if (!HRObjectUtils.isEmpty(returnData)) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    List<Long> taskIdList = new ArrayList<>(10);
                    String reason = (String) data.get("reason");

                    EntryGrid grid = (EntryGrid) this.getControl("entryentity");
                    DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                    int[] selectRows = grid.getSelectRows();
                    List<String> processedList = new ArrayList<>(10);
                    List<String> returnedList = new ArrayList<>(10);
                    List<String> expiredList = new ArrayList<>(10);
                    List<Long> selectedTaskIdList = new ArrayList<>(10);
                    for (int selectRow : selectRows) {
                        DynamicObject rowObj = entity.get(selectRow);
                        DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                        selectedTaskIdList.add(flowrutask.getLong("id"));

                    }
                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                    for (int row : selectRows) {
                        DynamicObject dynamicObject = entity.get(row);
                        Long tId = dynamicObject.getLong("flowrutask.id");
                        String taskStatusStr = taskStatusMap.get(tId);
                        String name = dynamicObject.getString("name");
                        String number = dynamicObject.getString("number");
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                        if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {

                            processedList.add(ResManager.loadKDString("{0}（{1}）：任务已评估，不支持退回。",
                                    "EvaluateOverallEdit_8", "opmc-epa-formplugin", new Object[]{name, number}));

                        } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {

                            returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已退回。",
                                    "EvaluateOverallEdit_9", "opmc-epa-formplugin", new Object[]{name, number}));

                        } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {

                            expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持退回。",
                                    "EvaluateOverallEdit_15", "opmc-epa-formplugin", new Object[]{name, number}));

                        } else {
                            taskIdList.add(dynamicObject.getLong("flowrutask.id"));
                        }
                    }

                    String successMsg = ResManager.loadKDString("退回成功。",
                            "EvaluateOverallEdit_11", "opmc-epa-formplugin", new Object[0]);
                    // The rollback runs only when the success count is non-zero; the grid is
                    // rebuilt in both paths, and the success notice appears only when no row
                    // failed.
                    if (!returnedList.isEmpty() || !processedList.isEmpty() || !expiredList.isEmpty()) {
                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size();
                        showBatchForm(selectRows.length, success, failMap,
                                ResManager.loadKDString("批量退回。", "EvaluateOverallEdit_29", "opmc-epa-formplugin", new Object[0]));
                        if (success != 0) {
                            List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                            APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                        }
                        List<Map<String, Object>> entryTaskIdList = getTaskList(getView().getFormShowParameter());
                        initEvalOverlEntry(entryTaskIdList, false);
                    } else {
                        List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                        APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                        List<Map<String, Object>> entryTaskIdList = getTaskList(getView().getFormShowParameter());
                        initEvalOverlEntry(entryTaskIdList, false);
                        getView().showSuccessNotification(successMsg);
                    }
                }
                break;
            case SUBMIT_TASK_CLOSE_BACK:
            default:
                break;
        }
    }

    /**
     * Builds one rollback parameter per task, taking the running process and node ids from the
     * task record loaded in a single query. The type is fixed to "2", merging is off, and the
     * dialog's reason is copied to each one; the list keeps the order of the given task ids.
     */
    private List<RollbackParamBo> assembleRollbackParam(List<Long> taskIdList, String reason) {
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            DynamicObject taskObj = taskMap.get(taskId);
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(taskObj.getLong("flowruproc.id"));
            rollbackParamBo.setRuNodeId(taskObj.getLong("flowrunode.id"));
            rollbackParamBo.setRollbackType("2");
            rollbackParamBo.setMergeTask(false);
            rollbackParamBo.setRuTaskId(taskId);
            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }
        return rollbackParamBoList;
    }

    /**
     * Opens the batch-evaluate dialog for the selected rows. It is all-or-nothing: if any selected
     * task is processed, returned or expired after a fresh status query, an error is shown, the
     * grid is rebuilt and no dialog opens. The task ids and evaluation object ids go to the dialog
     * as JSON, and its result returns through closedCallBack.
     */
    private void batchEval() {
        // 校验是否选择了数据
        Boolean checkFlag = this.checkValidate();
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        if (checkFlag) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            int[] selectRows = grid.getSelectRows();
            List<Long> taskIdList = new ArrayList<>(10);
            List<Long> actEvalObjIdList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long taskId = flowrutask.getLong("id");
                taskIdList.add(taskId);

                DynamicObject actevalobj = rowObj.getDynamicObject("actevalobj");
                Long actEvalObjId = actevalobj.getLong("id");
                actEvalObjIdList.add(actEvalObjId);
            }

            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
            Boolean invalidFlag = Boolean.FALSE;
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                String taskStatusStr = taskStatusMap.get(tId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)
                        || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
                        || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {

                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能批量评估。",
                            "EvaluateOverallEdit_32", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;

                }
            }

            // Rebuilding the grid after a failed check brings the stale statuses in the view up to
            // date with the server.
            if (invalidFlag) {
                List<Map<String, Object>> taskList = getTaskList(getView().getFormShowParameter());
                initEvalOverlEntry(taskList, false);
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_batcheval");
            // 弹窗打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
            showParameter.setCustomParam("actEvalObjIdList", JSON.toJSONString(actEvalObjIdList));
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALOVERALL_EVAL));
            showParameter.setHasRight(true);
            // The modal dialog is opened at a fixed size of 580 by 354 pixels, and the
            // platform-task right of this page is passed on to it.
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("580px");
            styleCss.setHeight("354px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), showParameter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the reject dialog for the selected rows after the same all-or-nothing status check as
     * batch evaluation. Only the task ids go to the dialog; the rollback itself happens in
     * closedCallBack once the reason returns.
     */
    private void rejectTask() {
        // 校验是否选择了数据
        Boolean checkFlag = this.checkValidate();
        if (checkFlag) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            int[] selectRows = grid.getSelectRows();
            List<Long> taskIdList = new ArrayList<>(10);
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long taskId = flowrutask.getLong("id");
                taskIdList.add(taskId);
            }
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
            Boolean invalidFlag = Boolean.FALSE;
            for (int selectRow : selectRows) {
                DynamicObject rowObj = entity.get(selectRow);
                DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
                Long tId = flowrutask.getLong("id");
                String taskStatusStr = taskStatusMap.get(tId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

                if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)
                        || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
                        || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {

                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回。",
                            "EvaluateOverallEdit_31", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                }

            }
            if (invalidFlag) {
                List<Map<String, Object>> entryTaskIdList = getTaskList(getView().getFormShowParameter());
                initEvalOverlEntry(entryTaskIdList, false);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_batchreject");
            // 弹窗打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
            showParameter.setCloseCallBack(new CloseCallBack(this, EPA_EVALOVERALL_REJECT));
            showParameter.setHasRight(true);
            CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), showParameter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Saves the selected rows' ose, ole and eval without submitting them. Statuses are looked up
     * among all of the user's tasks in the batch; a selected row whose task is missing from that
     * map, or is processed, returned or expired, stops the whole save at that row. The grid is
     * always rebuilt from the server afterwards.
     */
    private void saveSumAreaRecord() {
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        int[] selectRows = grid.getSelectRows();
        List<Map<String, Object>> taskList = getTaskList(getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        Boolean invalidFlag = Boolean.FALSE;
        for (int selectRow : selectRows) {
            DynamicObject rowObj = entity.get(selectRow);
            DynamicObject task = rowObj.getDynamicObject("flowrutask");
            Long tId = task.getLong("id");
            String taskStatusStr = taskStatusMap.get(tId);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
            if (taskStatus == null || FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)
                    || FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)
                    || FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {

                this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能保存。",
                        "EvaluateOverallEdit_46", "opmc-epa-formplugin", new Object[0]));
                invalidFlag = Boolean.TRUE;
                break;
            }
            dyObjs.add(rowObj);
        }

        if (!invalidFlag) {
            // 保存记录
            if (dyObjs.size() > 0) {
                APP_SERVICE.saveSumRecord(dyObjs);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "EvaluateOverallEdit_50", "opmc-epa-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "EvaluateOverallEdit_0", "opmc-epa-formplugin", new Object[0]));
            }
        }
        // 刷新加载
        initEvalOverlEntry(taskList, false);
    }

    /**
     * Returns false and shows a tip when no grid row is selected; callers use it as a guard before
     * acting on selectRows.
     */
    private Boolean checkValidate() {
        boolean checkFlag = true;
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            checkFlag = false;
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "EvaluateOverallEdit_0", "opmc-epa-formplugin", new Object[0]));
        }
        return checkFlag;
    }

    /**
     * Saves and submits the selected rows. The required-field rules and custom field names come
     * from the task in the first grid row and apply to every row. Any processed, returned or
     * expired selection aborts the whole submit; otherwise rows missing required fields are
     * skipped and reported, and the rest are saved, mirrored to host tasks and submitted.
     */
    private void submitTask() {
        Boolean checkFlag = this.checkValidate();
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        if (!checkFlag) {
            return;
        }

        // The configuration is read from grid row 0 rather than from a selected row.
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        Long firstTaskId = entity.get(0).getLong("flowrutask.id");
        // 查询取值,关注字段ose,ole，eval是否必填
        Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(firstTaskId);
        Map<String, String> sumCustNameMap = APP_SERVICE.querySumCustNameMap(firstTaskId);
        Boolean oseMustInput = mustInputMap.get("ose");
        Boolean oleMustInput = mustInputMap.get("ole");
        Boolean evalMustInput = mustInputMap.get("eval");

        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        List<Long> selectedTaskIdList = new ArrayList<>(10);
        for (int selectRow : selectRows) {
            DynamicObject rowObj = entity.get(selectRow);
            DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
            selectedTaskIdList.add(flowrutask.getLong("id"));

        }
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        List<Long> taskIdList = new ArrayList<>(10);
        // 存储批量提交失败的内容
        Map<String, Object> failMap = new HashMap<>(16);
        List<String> processedList = new ArrayList<>(10);
        List<String> returnedList = new ArrayList<>(10);
        List<String> expiredList = new ArrayList<>(10);
        //必录校验不通过列表
        List<String> mustInputInvalidList = new ArrayList<>(10);
        for (int selectRow : selectRows) {
            DynamicObject rowObj = entity.get(selectRow);
            DynamicObject flowrutask = rowObj.getDynamicObject("flowrutask");
            Long tId = flowrutask.getLong("id");
            String taskStatusStr = taskStatusMap.get(tId);
            String name = rowObj.getString("name");
            String number = rowObj.getString("number");
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);

            if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {

                processedList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持提交。",
                        "EvaluateOverallEdit_22", "opmc-epa-formplugin", new Object[]{name, number}));

            } else if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {

                returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已退回，不支持提交。",
                        "EvaluateOverallEdit_23", "opmc-epa-formplugin", new Object[]{name, number}));

            } else if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus)) {

                expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持提交。",
                        "EvaluateOverallEdit_24", "opmc-epa-formplugin", new Object[]{name, number}));

            } else {

                // A field counts as missing only when its value is empty, it is flagged as
                // required, and a custom field name exists to report; a field with no configured
                // name is never enforced.
                List<String> mustInputErrorList = new ArrayList<>(10);
                //ose校验
                BigDecimal ose = rowObj.getBigDecimal("ose");
                String oseFiledName = sumCustNameMap.get("ose");
                if (HRObjectUtils.isEmpty(ose) && oseMustInput != null && oseMustInput && !HRStringUtils.isEmpty(oseFiledName)) {
                    mustInputErrorList.add(oseFiledName);
                }
                //ole校验
                String ole = rowObj.getString("ole");
                String oleFieldName = sumCustNameMap.get("ole");
                if (HRObjectUtils.isEmpty(ole) && oleMustInput != null && oleMustInput && !HRStringUtils.isEmpty(oleFieldName)) {
                    mustInputErrorList.add(oleFieldName);
                }
                //eval校验
                String eval = rowObj.getString("eval");
                String evalFieldName = sumCustNameMap.get("eval");
                if (HRObjectUtils.isEmpty(eval) && evalMustInput != null && evalMustInput && !HRStringUtils.isEmpty(evalFieldName)) {
                    mustInputErrorList.add(evalFieldName);
                }

                //有校验不通过的字段，记录并跳过当前行
                if (mustInputErrorList.size() == 1) {
                    mustInputInvalidList.add(ResManager.loadKDString("请填写字段“{0}”、“{1}”、“{2}”。",
                            "EvaluateOverallEdit_10", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0)}));
                    continue;
                } else if (mustInputErrorList.size() == 2) {
                    mustInputInvalidList.add(ResManager.loadKDString("请填写字段：“{0}”、“{1}”、“ {2}”、“{3}”。",
                            "EvaluateOverallEdit_17", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0),mustInputErrorList.get(1)}));
                    continue;
                } else if (mustInputErrorList.size() == 3) {
                    mustInputInvalidList.add(ResManager.loadKDString("请填写字段：“{0}”、“{1}”、“{2}”、“{3}”、“{4}”。",
                            "EvaluateOverallEdit_18", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0),mustInputErrorList.get(1),mustInputErrorList.get(2)}));
                    continue;
                }

                dyObjs.add(rowObj);
                Long taskId = flowrutask.getLong("id");
                taskIdList.add(taskId);
            }
        }
        // This check runs after the loop, so a single ineligible row cancels the submit for every
        // selected row, including rows that passed.
        if (!processedList.isEmpty() || !returnedList.isEmpty() || !expiredList.isEmpty()) {

            this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能提交。",
                    "EvaluateOverallEdit_47", "opmc-epa-formplugin", new Object[0]));
            List<Map<String, Object>> entryTaskIdList = getTaskList(getView().getFormShowParameter());
            initEvalOverlEntry(entryTaskIdList, false);
            return;

        }
        // 保存数据
        APP_SERVICE.saveSumRecord(dyObjs);

        // 生成宿主任务处理记录
        genHostTaskRecord(taskIdList, dyObjs);

        // 保存之后再提交
        if (!taskIdList.isEmpty()) {
            APP_SERVICE.submitTask(taskIdList);
        }

        failMap.put(FAIL_PROCESSED_KEY, processedList);
        failMap.put(FAIL_RETURNED_KEY, returnedList);
        failMap.put(FAIL_EXPIRED_KEY, expiredList);
        failMap.put(FAIL_MUSTINPUT_KEY, mustInputInvalidList);
        // Full success only when every selected row was submitted. For example 5 selected with 2
        // missing required fields saves and submits 3, and the summary dialog shows total 5,
        // success 3 and the two must-input messages.
        if (selectRows.length == taskIdList.size()) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("提交成功。", "EvaluateOverallEdit_4", "opmc-epa-formplugin", new Object[0]));
        } else {
            showBatchForm(selectRows.length, taskIdList.size(), failMap,
                    ResManager.loadKDString("存在必填项未填写。", "EvaluateOverallEdit_28", "opmc-epa-formplugin", new Object[0]));
        }
        List<Map<String, Object>> entryTaskIdList = getTaskList(getView().getFormShowParameter());
        initEvalOverlEntry(entryTaskIdList, false);
    }

    /**
     * 生成宿主任务处理记录
     *
     * @param taskIdList taskIdList
     * @param dyObjs     汇总表数据
     */
    private void genHostTaskRecord(List<Long> taskIdList, DynamicObjectCollection dyObjs) {
        try {
            // Applies only to pages marked as co-task pages by cacheCoTaskMap; elsewhere nothing
            // is written.
            String iscotask = this.getPageCache().get("iscotask");
            if (HRStringUtils.equals(iscotask, "true")) {
                String coTaskMapStr = this.getPageCache().get("coTaskMap");
                if (coTaskMapStr != null) {
                    Map<Long, Long> coTaskMap = JSON.parseObject(coTaskMapStr, Map.class);
                    // Host task ids are collected only for submitted tasks that have a host, and
                    // their task records are loaded in one query.
                    List<Long> hostTaskIdList = new ArrayList<>(10);
                    for (Long taskId : taskIdList) {
                        Long hostTaskId = coTaskMap.get(taskId);
                        if (hostTaskId != null) {
                            hostTaskIdList.add(hostTaskId);
                        }
                    }

                    DynamicObject[] dynamicObjects = new ActEvalObjOverallApplicationService().queryTaskByIds(hostTaskIdList);
                    // 重新生成，不包含主键
                    CloneUtils cloneUtils = new CloneUtils(false, true);

                    DynamicObjectCollection hostDyObjs = new DynamicObjectCollection();
                    // Each saved row is cloned, and the clone's task reference is pointed at its
                    // host task: process, node and role are copied from the host task record and
                    // the id is replaced by the host id. Rows without a host are left out, and the
                    // clones are saved as extra summary records.
                    for (DynamicObject dyObj : dyObjs) {
                        DynamicObject hostDyObj = (DynamicObject) cloneUtils.clone(dyObj);
                        // 宿主任务
                        DynamicObject flowrutask = hostDyObj.getDynamicObject("flowrutask");
                        Long taskId = flowrutask.getLong("id");
                        Long hostTaskId = coTaskMap.get(taskId);
                        if (hostTaskId != null) {
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                if (hostTaskId.equals(dynamicObject.getPkValue())) {
                                    flowrutask.set("flowruproc", dynamicObject.getDynamicObject("flowruproc"));
                                    flowrutask.set("flowrunode", dynamicObject.getDynamicObject("flowrunode"));
                                    flowrutask.set("flowrurole", dynamicObject.getDynamicObject("flowrurole"));
                                }
                            }
                            flowrutask.set("id", hostTaskId);
                            hostDyObj.set("flowrutask", flowrutask);
                            hostDyObjs.add(hostDyObj);
                        }
                    }
                    new ActEvalObjOverallApplicationService().saveSumRecord(hostDyObjs);
                }
            }
        } catch (Exception e) {
            LOG.error("coTaskIdList:{},genHostTaskRecord error：{}", taskIdList, e);
        }
    }

    /**
     * Reports a partly failed batch. When every row failed for the same reason (all returned, all
     * processed, all missing required fields, or all expired, checked in that order) a single
     * error notice replaces the dialog. Otherwise a modal dialog shows the total, the success
     * count and every failure message, listed as processed, expired, returned, then must-input.
     */
    private void showBatchForm(int total, int success, Map<String, Object> failMap, String caption) {
        List<String> processedList = (List) failMap.get(FAIL_PROCESSED_KEY);
        List<String> expiredList = (List) failMap.get(FAIL_EXPIRED_KEY);
        List<String> returnedList = (List) failMap.get(FAIL_RETURNED_KEY);
        List<String> mustInputInvalidList = (List) failMap.get(FAIL_MUSTINPUT_KEY);
        // Failure messages are merged in processed, expired, returned order; for example a total
        // of 4 with 2 returned and 1 expired opens the dialog with success 1 and those 3 messages.
        List<String> failList = Stream.of(processedList, expiredList, returnedList).flatMap(Collection::stream).collect(Collectors.toList());

        if (total == returnedList.size()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("任务已退回。", "EvaluateOverallEdit_2", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        if (total == processedList.size()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("任务已评估。", "EvaluateOverallEdit_51", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        if (mustInputInvalidList != null && !mustInputInvalidList.isEmpty()) {
            if (total == mustInputInvalidList.size()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请填写必填项。", "EvaluateOverallEdit_14", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            failList.addAll(mustInputInvalidList);
        }
        if (total == expiredList.size()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("任务已失效。", "EvaluateOverallEdit_52", "opmc-epa-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("total", total);
        formShowParameter.setCustomParam("success", success);
        formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("epa_evaloverall_batchmsg");
        formShowParameter.setCaption(caption);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("460px");
        styleCss.setHeight("294px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the workflow process view for exactly one selected row. The status is looked up among
     * the user's current tasks; an expired task, or one no longer in that list, shows an error and
     * the grid is rebuilt instead.
     */
    private void viewWF() {
        List<Map<String, Object>> taskList = getTaskList(getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "EvaluateOverallEdit_53", "opmc-epa-formplugin", new Object[0]));
        } else if (selectRows.length > 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。", "EvaluateOverallEdit_7", "opmc-epa-formplugin", new Object[0]));
        } else {
            DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            Long taskId = entries.get(selectRows[0]).getLong("flowrutask.id");
            String taskStatusStr = taskStatusMap.get(taskId);
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
            if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || taskStatus == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("任务已失效。", "EvaluateOverallEdit_54", "opmc-epa-formplugin", new Object[0]));
                initEvalOverlEntry(taskList, false);
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            // 设置参数
            DynamicObject evalflowinsObj = APP_SERVICE.queryFlowRuProcByTaskId(taskId);
            formShowParameter.setCustomParam("evalflowinsId", evalflowinsObj.getLong("id"));
            formShowParameter.setCustomParam("taskId", taskId);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("epa_workflow_proc");
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("600");
            styleCss.setHeight("600");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Loads the current user's tasks of the batch named by the batchTaskId custom parameter, which
     * must be a numeric string. Waiting, processing, processed and returned tasks are included;
     * when the status parameter is "done" only processed and returned ones are. Without the
     * parameter the list is empty, which makes preOpenForm cancel and the loaders skip their work.
     */
    private List<Map<String, Object>> getTaskList(FormShowParameter parameter) {
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            List<String> taskStatus = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSED.getCode(),
                    FlowRuTaskStatusEnum.RETURNED.getCode());
            String pageResource = (String) parameter.getCustomParam("status");
            if (HRStringUtils.equals("done", pageResource)) {
                taskStatus = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),
                        FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", taskStatus);
            // The handler filter limits the result to tasks assigned to the logged-in user.
            taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
            FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
            return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        }
        return new ArrayList<>(10);
    }

    /**
     * Loads only expired tasks of the same batch, without the handler filter; preOpenForm uses it
     * only to choose between its two cancel messages.
     */
    private List<Map<String, Object>> getExpiredTaskList(FormShowParameter parameter) {
        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if (batchTaskIdObj != null) {
            Long batchTaskId = Long.parseLong((String) batchTaskIdObj);
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode()));
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            return APP_SERVICE.getBatchTaskList(batchTaskId, taskStatusFilter);
        }

        return new ArrayList<>(10);
    }

    /**
     * Fills the header labels from the activity of the first task: name, period, and the
     * assessment scope name reached through the execute scheme.
     */
    private void initActivityInfo(List<Map<String, Object>> taskList) {

        Long taskId = (Long) taskList.get(0).get("taskId");
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        DynamicObject activityObj = APP_SERVICE.queryActivityByTaskId(taskId);
        String activityName = activityObj.getString("name");
        Label acap = (Label) this.getView().getControl(ACAP);
        acap.setText(activityName);

        String activityPeriod = activityObj.getString("period");
        Label periodap = (Label) this.getView().getControl(PERIODAP);
        periodap.setText(activityPeriod);

        DynamicObject assessscopeObj = activityObj.getDynamicObject("executescheme.assessscope");
        Label schemeap = (Label) this.getView().getControl(SCHEMEAP);
        schemeap.setText(assessscopeObj.getString("name"));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        List<Map<String, Object>> taskList = getTaskList(getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
        String key = eventArgs.getOperateKey();
        switch (key) {
            case DETAIL:
                // 获取当前行
                int selectedRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject dyObj = this.getModel().getEntryRowEntity("entryentity", selectedRow);
                Long actEvalObjId = dyObj.getLong("actevalobj.id");
                Long taskId = dyObj.getLong("flowrutask.id");
                String taskStatusStr = taskStatusMap.get(taskId);
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatusStr);
                if (FlowRuTaskStatusEnum.EXPIRED.equals(taskStatus) || taskStatus == null) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("任务已失效。", "EvaluateOverallEdit_55", "opmc-epa-formplugin", new Object[0]));
                    initEvalOverlEntry(taskList, false);
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("epa_evalmulti_detail");
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.setHasRight(true);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("flowrutask", taskId);
                formShowParameter.setCustomParam("actevalobj", actEvalObjId);
                // The batch id is passed on so the detail form can resolve tasks of the same
                // batch.
                formShowParameter.setCustomParam("batchTaskId", this.getView().getFormShowParameter().getCustomParam("batchTaskId"));
                CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
                this.getView().showForm(formShowParameter);
                break;
            case REFRESH:
                initEvalOverlEntry(taskList, false);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the whole entry from the server. An empty task list clears the grid. Otherwise
     * evaluation objects, performance files, summary records and node results are loaded in bulk
     * and mapped by id, then assembleData turns them into one record per task. isInit marks the
     * first load from afterBindData.
     */
    private void initEvalOverlEntry(List<Map<String, Object>> taskList, Boolean isInit) {
        if (taskList == null || taskList.size() == 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }

        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        List<Long> actEvalObjIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("actEvaObjId")).collect(Collectors.toList());
        DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvalObjIdList);
        Map<Long, DynamicObject> actEvalObjMap =
                Arrays.asList(actEvalObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        List<Long> perffilesIdList =
                Arrays.asList(actEvalObjs).stream().map(actEvalObj -> actEvalObj.getLong("perffile.id")).collect(Collectors.toList());
        DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
        Map<Long, DynamicObject> perffilesMap =
                Arrays.asList(perffiles).stream().collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long) taskinfo.get("taskId")).collect(Collectors.toList());
        // Maps each task id to its evaluation object through the actEvaObjId in the task info; if
        // two tasks share an id, the last one wins.
        Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream()
                .collect(Collectors.toMap(x -> (Long) x.get("taskId"), y -> actEvalObjMap.get(((Long) y.get("actEvaObjId"))), (v1, v2) -> v2));
        DynamicObject[] actEvalObjSumRecord = APP_SERVICE.queryEvalObjSumRecordByTaskId(taskIdList);
        // Node results are keyed by process id, each holding one score per node in node order.
        Map<Long, List<BigDecimal>> ndrMap = APP_SERVICE.queryObjNodeResRecordByTaskIdList(taskIdList);
        List<LinkedHashMap<String, Object>> recordList =
                assembleData(taskIdList, taskActEvalObjMap, perffilesMap, actEvalObjSumRecord, ndrMap);
        // 按任务状态和编号排序

        recordList = recordList.stream().sorted(Comparator.comparing((LinkedHashMap<String, Object> obj) -> obj.get("taskstatus").toString())
                .thenComparing(obj -> obj.get("number").toString())).collect(Collectors.toList());

        // On a refresh an empty record list clears the grid instead of adding rows.
        if (!isInit && recordList.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            getView().updateView("entryentity");
            return;
        }

        // Rows are added first and the status colours applied afterwards, because the styles are
        // set by row index over the model's rows.
        addEntryRowAndSetInitData(recordList);
        initCellFontColorAndEditable();
    }

    /**
     * Turns tasks into grid records in two passes: tasks without a summary record first, then
     * tasks that have one. Every record must hold the same keys in the same order, because
     * addEntryRowAndSetInitData takes the field list from the first record and the values of each
     * record by position. Level counts are gathered along the way and pushed to the statistics
     * panel.
     */
    private List<LinkedHashMap<String, Object>> assembleData(
            List<Long> taskIdList,
            Map<Long, DynamicObject> taskActEvalObjMap,
            Map<Long, DynamicObject> perffilesMap,
            DynamicObject[] actEvalObjSumRecord,
            Map<Long, List<BigDecimal>> ndrMap) {
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // Task records supply the rollback flag, status, process id and node id for each task,
        // every map keeping the last value for a duplicate id.
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, Boolean> isRollBackedMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), (y -> y.getBoolean("isrollbacked")), (v1, v2) -> v2));
        Map<Long, String> taskStatusMap = Arrays.asList(taskObjs).stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), (y -> y.getString("taskstatus")), (v1, v2) -> v2));
        Map<Long, Long> taskProcMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), (y -> y.getLong("flowruproc.id")), (v1, v2) -> v2));
        Map<Long, Long> taskNodeMap = Arrays.asList(taskObjs).stream().collect(Collectors.toMap(x -> x.getLong("id"), (y -> y.getLong("flowrunode.id")), (v1, v2) -> v2));
        List<Long> sumAreaTaskIdList =
                Arrays.asList(actEvalObjSumRecord).stream().map(sumRecord -> sumRecord.getLong("flowrutask.id")).collect(Collectors.toList());

        List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
        Map<String, Integer> levelStatMap = new HashMap<>(8);
        LinkedHashMap<String, Object> record;
        DynamicObject actEvalObj;
        Long flowruprocId;

        // ----- step1,把没有生成汇总区记录的行的信息保存到 recordList中
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            flowruprocId = taskProcMap.get(taskId);
            if (sumAreaTaskIdList.contains(taskId)) {
                continue;
            }
            record = new LinkedHashMap<>(16);
            actEvalObj = taskActEvalObjMap.get(taskId);
            record.put("actevalobj", actEvalObj.getLong("id"));
            record.put("perffile", actEvalObj.getLong("perffile.id"));
            record.put("flowrutask", taskId);
            record.put("name", actEvalObj.getString("perffile.name"));
            record.put("number", actEvalObj.getString("person.number"));
            record.put("adminorg", actEvalObj.getString("perffile.adminOrg.name"));
            record.put("position", actEvalObj.getString("perffile.position.name"));
            record.put("job", actEvalObj.getString("perffile.job.name"));
            record.put("joblevel", actEvalObj.getString("perffile.joblevel.name"));
            record.put("jobseq", actEvalObj.getString("perffile.jobseq.name"));
            record.put("adminorgbd", actEvalObj.getLong("perffile.adminOrg.id"));
            record.put("positionbd", actEvalObj.getLong("perffile.position.id"));
            record.put("jobbd", actEvalObj.getLong("perffile.job.id"));
            DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffile.id"));
            record.put("adminorgst", perffile.getString("adminOrg.sortcode"));
            record.put("positionindex", perffile.getString("position.index"));
            record.put("person", perffile.getLong("depemp.person.id"));

            // Node scores become node1, node2 and so on in list order, so a process with three
            // node results fills node1 to node3.
            List<BigDecimal> ndrList = ndrMap.get(flowruprocId);
            if (!HRObjectUtils.isEmpty(ndrList)) {
                for (int j = 0; j < ndrList.size(); j++) {
                    BigDecimal sont = ndrList.get(j);
                    String nodeKey = "node" + (j + 1);
                    record.put(nodeKey, sont);
                }
            }
            // A sumareains of 0 and a null ose mark a row that has no stored summary record yet.
            record.put("sumareains", 0L);
            BigDecimal initOse = null;
            record.put("ose", initOse);
            record.put("ole", "");
            record.put("eval", "");
            // 是否是跨级评估，如果跨级评估则不取值
            Long preOleTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextGrade(taskId);
            if (preOleTaskId != null && preOleTaskId != 0) {
                DynamicObject preTaskObj = APP_SERVICE.queryTaskInfo(preOleTaskId);
                boolean isCrossEvaluate = preTaskObj.getBoolean("iscrossevaluate");
                DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(preOleTaskId);
                if (!isCrossEvaluate && sumAreaEvalRecord != null && !HRStringUtils
                        .equals("$$NOTNEEDCARRY$$", sumAreaEvalRecord.getString("ole"))) {
                    record.put("ole", sumAreaEvalRecord.getString("ole"));
                }
            }
            Long preEvalTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);
            if (preEvalTaskId != null && preEvalTaskId != 0) {
                DynamicObject preTaskObj = APP_SERVICE.queryTaskInfo(preEvalTaskId);
                boolean isCrossEvaluate = preTaskObj.getBoolean("iscrossevaluate");
                DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(preEvalTaskId);
                if (!isCrossEvaluate && sumAreaEvalRecord != null && !HRStringUtils
                        .equals("$$NOTNEEDCARRY$$", sumAreaEvalRecord.getString("eval"))) {
                    record.put("eval", sumAreaEvalRecord.getString("eval"));
                }
            }
            // 设置任务状态
            record.put("taskstatus", taskStatusMap.get(taskId));
            // 统计各业绩等级数量
            String oleStr = (String) record.get("ole");
            Integer levelStat = levelStatMap.get(oleStr);
            if (levelStat == null) {
                levelStat = 0;
            }
            levelStat++;
            levelStatMap.put(oleStr, levelStat);
            recordList.add(record);
        }

        // -----step2,已生成汇总区记录的行，需要根据taskid取到对应的考评对象
        for (int i = 0; i < actEvalObjSumRecord.length; i++) {
            record = new LinkedHashMap<>(16);
            DynamicObject sumRecordObj = actEvalObjSumRecord[i];
            Long taskId = sumRecordObj.getLong("flowrutask.id");
            flowruprocId = taskProcMap.get(taskId);
            Long actEvalObjId = sumRecordObj.getLong("actevalobj");
            actEvalObj = taskActEvalObjMap.get(taskId);
            record.put("actevalobj", actEvalObjId);
            record.put("perffile", actEvalObj.get("perffile.id"));
            record.put("flowrutask", taskId);
            record.put("name", actEvalObj.getString("perffile.name"));
            record.put("number", actEvalObj.getString("perffile.billno"));
            record.put("adminorg", actEvalObj.getString("perffile.adminOrg.name"));
            record.put("position", actEvalObj.getString("perffile.position.name"));
            record.put("job", actEvalObj.getString("perffile.job.name"));
            record.put("joblevel", actEvalObj.getString("perffile.joblevel.name"));
            record.put("jobseq", actEvalObj.getString("perffile.jobseq.name"));
            record.put("adminorgbd", actEvalObj.getLong("perffile.adminOrg.id"));
            record.put("positionbd", actEvalObj.getLong("perffile.position.id"));
            record.put("jobbd", actEvalObj.getLong("perffile.job.id"));
            DynamicObject perffile = perffilesMap.get(actEvalObj.getLong("perffile.id"));
            record.put("adminorgst", perffile.getString("adminOrg.sortcode"));
            record.put("positionindex", perffile.getString("position.index"));
            record.put("person", perffile.getLong("depemp.person.id"));
            List<BigDecimal> ndrList = ndrMap.get(flowruprocId);
            if (!HRObjectUtils.isEmpty(ndrList)) {
                for (int j = 0; j < ndrList.size(); j++) {
                    BigDecimal sont = ndrList.get(j);
                    String nodeKey = "node" + (j + 1);
                    record.put(nodeKey, sont);
                }
            }
            record.put("sumareains", sumRecordObj.getLong("id"));
            record.put("ose", sumRecordObj.getBigDecimal("ose"));
            record.put("ole", sumRecordObj.get("ole"));
            record.put("eval", sumRecordObj.getString("eval"));
            record.put("taskstatus", taskStatusMap.get(taskId));
            boolean isrollbacked = isRollBackedMap.get(taskId);
            // 待评估任务：若是回退，不取值，若是跨级评估，不取值
            String taskStatus = taskStatusMap.get(taskId);
            // Only waiting tasks with a stored record pick up level and evaluation from the
            // previous role, and only if the task was not rolled back, so a returned task keeps
            // its own saved values.
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                sumRecordObj.getDate("modifytime");
                // ole eval 取"同上一角色"汇总区记录
                Long preOleTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextGrade(taskId);
                if (preOleTaskId != null && preOleTaskId != 0) {
                    // 上一任务是否是跨级评估
                    DynamicObject preTaskObj = APP_SERVICE.queryTaskInfo(preOleTaskId);
                    boolean isCrossEvaluate = preTaskObj.getBoolean("iscrossevaluate");

                    DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(preOleTaskId);
                    if (!isrollbacked && !isCrossEvaluate && sumAreaEvalRecord != null
                            && !HRStringUtils.equals("$$NOTNEEDCARRY$$", sumAreaEvalRecord.getString("ole"))) {
                        record.put("ole", sumAreaEvalRecord.getString("ole"));
                    }
                }

                Long preEvalTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);
                if (preEvalTaskId != null && preEvalTaskId != 0) {
                    // 上一任务是否是跨级评估
                    DynamicObject preTaskObj = APP_SERVICE.queryTaskInfo(preEvalTaskId);
                    boolean isCrossEvaluate = preTaskObj.getBoolean("iscrossevaluate");

                    DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(preEvalTaskId);
                    if (!isrollbacked && !isCrossEvaluate && sumAreaEvalRecord != null
                            && !HRStringUtils.equals("$$NOTNEEDCARRY$$", sumAreaEvalRecord.getString("eval"))) {
                        record.put("eval", sumAreaEvalRecord.getString("eval"));
                    }
                }

            }
            recordList.add(record);

            // 统计各业绩等级数量
            String oleStr = (String) record.get("ole");
            Integer levelStat = levelStatMap.get(oleStr);
            if (levelStat == null) {
                levelStat = 0;
            }
            levelStat++;
            levelStatMap.put(oleStr, levelStat);
        }
        // The total row count is added last, after every record is counted by level, then the
        // statistics panel is filled.
        levelStatMap.put("total", recordList.size());
        LevelStatUtils.initLevelStat(getView(), null, levelStatMap);
        return recordList;

    }

    /**
     * Loads the records into the entry in one batch. The first record's keys define the fields and
     * each record contributes its values in insertion order, which is why assembleData keeps one
     * key order. The existing rows are deleted first, the new rows are created between beginInit
     * and endInit, and the view is refreshed.
     */
    private void addEntryRowAndSetInitData(List<LinkedHashMap<String, Object>> recordList) {
        // 批量加行到dycol，然后赋值,先取出任意一行获取字段
        TableValueSetter vs = new TableValueSetter();
        for (Map.Entry<String, Object> record : recordList.get(0).entrySet()) {
            vs.addField(record.getKey());
        }
        for (LinkedHashMap<String, Object> recordMap : recordList) {
            vs.addRow(recordMap.values().toArray());
        }

        int count = vs.getCount();
        if (count > 0) {

            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");

        }
    }

    /**
     * Sets toolbar and column visibility from the first task. For a cross evaluation, the reject
     * button and the ose, ole and eval fields are hidden. On the first node there is no earlier
     * node, so reject, expand, collapse and sync are hidden; on later nodes the node columns start
     * expanded, so only collapse and sync show.
     */
    private void initToolBar(List<Map<String, Object>> taskList) {

        Long taskId = (Long) taskList.get(0).get("taskId");
        boolean isCrossOver = (Boolean) taskList.get(0).get("iscrossevaluate");
        if (isCrossOver) {
            getView().setVisible(Boolean.FALSE, (String[]) new String[]{"reject", "ose", "ole", "eval"});
        } else {
            ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
            // 判断是否是第一个节点
            Boolean isfirstNode = APP_SERVICE.isFirstNode(taskId);
            if (isfirstNode) {
                getView().setVisible(Boolean.FALSE, (String[]) new String[]{"reject", COLLAPSE, EXPAND, SYNCSCORE});
            } else {
                // 不是第一个节点
                this.getView().setVisible(false, EXPAND);
                this.getView().setVisible(true, COLLAPSE);
                getView().setVisible(true, SYNCSCORE);
            }
        }
        // 判断是否是从工作平台打开的，隐藏关闭按钮
        String isFromPlatformTask = (String) (this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask"));
        // A value of "1" marks opening from the platform task, and the close button is then
        // hidden.
        if("1".equals(isFromPlatformTask)){
            getView().setVisible(false, CLOSE);
        }
    }

    /**
     * Rebuilds the style of the status cell for every row and sends the whole list to the grid,
     * replacing the earlier styles. Waiting and processing rows are only coloured; processed and
     * returned rows get their own colours and also lock ose, ole and eval so finished tasks cannot
     * be edited. Rows with an unknown status get neither.
     */
    private void initCellFontColorAndEditable() {
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        List<CellStyle> cellStyles = new ArrayList<>(10);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject rowObj = entity.get(i);
            FlowRuTaskStatusEnum taskStatus =
                    FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(rowObj.getString("taskstatus"));
            if (FlowRuTaskStatusEnum.WAITING.equals(taskStatus)
                    || FlowRuTaskStatusEnum.PROCESSING.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#FF5F1F");
                cellStyles.add(cellStyle);
            }
            if (FlowRuTaskStatusEnum.PROCESSED.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#1BA854");
                cellStyles.add(cellStyle);
                this.getView().setEnable(Boolean.FALSE, i, (String[]) new String[]{"ose", "ole", "eval"});
            }
            if (FlowRuTaskStatusEnum.RETURNED.equals(taskStatus)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("taskstatus");
                cellStyle.setRow(i);
                cellStyle.setForeColor("#FB2323");
                cellStyles.add(cellStyle);
                this.getView().setEnable(Boolean.FALSE, i, (String[]) new String[]{"ose", "ole", "eval"});
            }
        }
        grid.setCellStyle(cellStyles);
    }

    /**
     * Checks a newly entered ose against the allowed score range and then derives the level. The
     * range is fetched once per assess form and cached as strings under formId_min and formId_max.
     * Extension points may turn off the range check or replace the score, and the level is
     * computed only when the node's role configuration enables grade computation.
     */
    private void calOle(Long taskId, Long actEvalObjId, BigDecimal newValue, BigDecimal oldValue, int currentRow) {
        ActEvalObjOverallApplicationService APP_SERVICE = new ActEvalObjOverallApplicationService();
        // 获取assessform
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        Long assessFormId = assessForm.getLong("id");// 拼接key
        // 从缓存获取最大值和最小值,没拿到，在去赋值
        String minScoreStr = this.getPageCache().get(assessFormId + "_min");
        String maxScoreStr = this.getPageCache().get(assessFormId + "_max");
        BigDecimal maxScore;
        BigDecimal minScore;
        // Only the max key is tested for a cache hit; both values are fetched through the
        // evaluation object and cached together, so later edits on rows with the same assess form
        // reuse them.
        if (HRStringUtils.isEmpty(maxScoreStr)) {
            Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
            maxScore = scoreRangeMap.get("maxscore");
            minScore = scoreRangeMap.get("minscore");
            this.getPageCache().put(assessFormId + "_max", String.valueOf(maxScore));
            this.getPageCache().put(assessFormId + "_min", String.valueOf(minScore));
        } else {
            minScore = new BigDecimal(minScoreStr);
            maxScore = new BigDecimal(maxScoreStr);
        }
        BigDecimal ose = newValue;
        // 最大值和最小值扩展点
        Boolean isNeedCheckOse = true;
        ISumAreaEvaluationIsNeedCheckOseService iCheckService = new SumAreaEvaluationIsNeedCheckServiceImpl();
        HRPluginProxy<ISumAreaEvaluationIsNeedCheckOseService> hrCheckPluginProxy = HRPlugInProxyFactory
                .create(iCheckService, ISumAreaEvaluationIsNeedCheckOseService.class,
                        "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService#isNeedCheckOse", null);
        // The first result of a replacing plugin decides whether the range is enforced; with no
        // plugin the check stays on.
        List<Boolean> result = hrCheckPluginProxy.callReplaceIfPresent(given_0 -> given_0.isNeedCheckOse(getView()));
        if (result != null && result.size() > 0) {
            isNeedCheckOse = result.get(0);
        }

        if(isNeedCheckOse){
            // An out-of-range score is clamped and the method stops without computing a level. For
            // a range of 0~100, entering 120 shows a tip and sets ose to 100 on the same row.
            if (newValue.compareTo(minScore) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvaluateOverallEdit_57", "opmc-epa-formplugin", new Object[]{minScore, maxScore, minScore}));
                this.getModel().setValue("ose", minScore, currentRow);
                return;
            } else if (newValue.compareTo(maxScore) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvaluateOverallEdit_57", "opmc-epa-formplugin", new Object[]{minScore, maxScore, maxScore}));
                this.getModel().setValue("ose", maxScore, currentRow);
                return;
            }
        }



        // ose评分值修改扩展点
        ISumAreaEvaluationUpdateOseService iService = new SumAreaEvaluationUpdateOseServiceImpl();
        HRPluginProxy<ISumAreaEvaluationUpdateOseService> hrPluginProxy = HRPlugInProxyFactory
                .create(iService, ISumAreaEvaluationUpdateOseService.class,
                        "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService#updateOse", null);
        BigDecimal finalTotalScoreVal = ose;
        // A replacing plugin may return a different score, which is written back to the row and
        // used for the level below.
        List<BigDecimal> ret = hrPluginProxy.callReplaceIfPresent(given_0 -> given_0.updateOse(this.getView(), finalTotalScoreVal));
        if (ret != null && ret.size() > 0) {
            ose = ret.get(0);
            this.getModel().setValue("ose", ose, currentRow);
        }
        // 更新ose后重算ole
        // 节点是否需要计算业绩等级
        String isgradecomputeStr = this.getPageCache().get("isgradecompute");
        if (HRStringUtils.isEmpty(isgradecomputeStr)) {
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            if (isgradecompute) {
                this.getPageCache().put("isgradecompute", "true");
                String ole = APP_SERVICE.calculateLevel(assessFormId, ose);
                if (HRStringUtils.isNotEmpty(ole)) {
                    this.getModel().setValue("ole", ole, currentRow);
                }
            } else {
                this.getPageCache().put("isgradecompute", "false");
            }

        }else if(HRStringUtils.equals(isgradecomputeStr, "true")){
            String ole = APP_SERVICE.calculateLevel(assessFormId, ose);
            if (HRStringUtils.isNotEmpty(ole)) {
                this.getModel().setValue("ole", ole, currentRow);
            }
        }
    }
}
