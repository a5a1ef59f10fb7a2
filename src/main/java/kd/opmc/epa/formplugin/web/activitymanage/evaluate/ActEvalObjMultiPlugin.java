/*
 * Runs a batch evaluation page. A left-hand "person cart" entry lists the current user's
 * evaluation tasks in one batch, and the selected person's evaluation form is embedded in a
 * container beside it. On bind, it loads the batch's task details and merges tasks that share a
 * task-unicode and status bucket. It caches assessment-form settings and display permissions in
 * the page cache, fills the cart rows and opens the first person. Filter and order sub-forms,
 * embedded in custom controls, feed refreshBatchPersonCart, which re-queries, filters, sorts and
 * rebuilds the cart; it remembers the last applied choices so a cancel can restore them. Batch
 * submit runs as a realtime background job, and batch reject opens a reason dialog; both report
 * per-person results through close callbacks. Most shared state sits in string page-cache keys
 * such as "taskId", "children_page", "filter_page", "order_page" and the parent view's "is_batch",
 * so the order of calls matters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.process.ActivityJobForm;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * Registers itself as click listener on the "cardentryinfolap" card container in registerListener,
 * so clicking a cart card reaches click() with that key and switches the embedded person form.
 */
public class ActEvalObjMultiPlugin extends HRDataBaseEdit implements RowClickEventListener {
    /**
     * Page-cache key under which showSingPerson stores the page id of the embedded single-person
     * form. invokeSaveOp and isHideChildrenSubmit later read it back to reach that child view.
     */
    private static final String CHILDREN_PAGE = "children_page";
    private static final String CHILDREN_OBJ_ID = "children_objid";
    private static final String HAVE_FILTER_AP = "havefilterap";
    private static final String BTN_CANCEL = "btncancel";
    private static final String SELECT_CHECK_AP = "selectcheckap";
    private static final String BATCH_AP = "batchap";
    private static final String BATCH = "batch";
    private static final String BTN_BATCH = "btnbatch";
    private static final String CANCE = "cance";
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    private static final String ORDERCONTROLAP = "ordercontrolap";
    private static final String ADMINORG = "adminorg";
    private static final String POSITION = "position";
    private static final String PERSON = "person";
    private static final String PERSONId = "personId";
    private static final String EVALSTATUS = "evalstatus";
    private static final String ORDERWAY = "orderway";
    private static final String ORDERSORT = "ordersort";
    private static final String REFRESH_ENTRY = "refresh_entry";
    private static final String REFRESH = "refresh";
    private static final String APP_ID = "epa";
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * Same class name that batchSubmitTask hands to the scheduler as the realtime job's task
     * class.
     */
    private static final String SUBMIT_TASK_CLAZZ = "kd.opmc.epa.business.task.SubmitBatchEvalObjTask";
    private static final String EPA_BATCHREJECT = "epa_batchreject";
    private static final String TASK_ID_LIST = "taskIdList";
    private static final String EPA_EVALOBJ_REJECT = "epa_evalobj_reject";
    /**
     * Flag set to "true" around the refreshes that follow submit, reject and order confirmation.
     * When such a refresh finds no rows, it resets the filters and rebuilds instead of only
     * showing the filter form's no-data state.
     */
    private static final String ISEMPTYPAGE = "isEmptyPage";
    private static final String SINGLEPERSONAP = "singlepersonap";
    private static final String PREVORDERWAY = "prevOrderway";
    private static final String PREVORDERSORT = "prevOrdersort";
    private static final String PREVADMINORG = "prevAdminorg";
    private static final String PREVPOSITION = "prevPosition";
    private static final String PREVPERSON = "prevPerson";
    private static final String PREVEVALSTATUS = "prevEvalstatus";
    private static final String BUTTONAP = "buttonap";
    /**
     * Keys of the per-category failure message lists that closedCallBack builds for rejects and
     * that showBatchForm concatenates into one failure list.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    private static final String OSE = "ose";
    private static final String OLE = "ole";
    private static final String IS_SHOW_ASSESSSTATUS = "isshowassessstatus";
    private static final String IS_SHOW_OSE = "isshowose";
    private static final String IS_SHOW_OLE = "isshowole";
    private static final String ASSESSSTATUSLAP = "assessstatuslap";
    private static final String OSEAP = "oseap";
    private static final String OLEAP = "oleap";
    private static final String IS_DISPLAYOSE_BYPERM = "isDisplayOseByPerm";
    private static final String IS_DISPLAYOLE_BYPERM = "isDisplayOleByPerm";
    private static final String IS_CROSSEVALUATE = "iscrossevaluate";
    private static final String LEVEL_DIST = "leveldist";
    private static final String LEVEL_DIST_PANEL = "leveldistpanel";
    private static final String EVAL_COUNT = "evalcount";
    private static final String EVAL_TOTAL = "evaltotal";
    private static final String IS_SHOW_LEVELDIST = "isShowLevelDist";
    private static final String LEVEL_DIST_LABEL = "leveldistlabel";
    private static final String VECTORAP = "vectorap";
    private static final String LEVEL_DIST_CONTAINER = "leveldistcontainer";
    /**
     * Highest suffix of the "levelcontainer" controls. setLevelDistSummary hides containers from
     * the first unused slot up to 19, so the level distribution panel holds at most twenty rows.
     */
    private static final int LEVEL_MAX = 19;
    private static final String PERSON_CONTAINER = "personcontainer";
    /**
     * Logs the cases where a cart row cannot be matched to its evaluation object or a clicked task
     * no longer exists; in both cases the code carries on silently for the user.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjMultiPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        // Order matters here. initPersonCart fills the cache keys ("isDisplayOleByPerm", "orgId",
        // "positionId", "personId", "sumperflevel") that setLevelDist and showFilterFrom read
        // right after it.
        super.afterBindData(e);
        // The "show left panel" button starts hidden because the left cart panel starts open;
        // click() toggles the pair later.
        this.getView().setVisible(Boolean.FALSE, new String[]{"showleft"});
        // true makes initPersonCart also seed the filter id lists and the "prev*" snapshot that
        // rollBackPrev restores on filter cancel.
        this.initPersonCart(true);
        // Runs once during bind, so the level-distribution panel state is set before the user
        // first clicks the level toggle.
        this.setLevelDist();
        this.showFilterFrom();
        this.showOrderForm();
    }

    /**
     * Builds the cart from scratch for the batch id passed in the show parameter. It merges raw
     * tasks (getTaskList), caches form settings and permissions, decides whether only open tasks
     * or all tasks are listed, then writes one row per merged task and opens the first row's
     * person form.
     */
    private void initPersonCart(boolean isInit) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String batchTaskId = (String)formShowParameter.getCustomParam("batchTaskId");
        // The batch id arrives as a string custom parameter. A missing or non-numeric value makes
        // Long.valueOf throw before any data is loaded.
        Long aLong = Long.valueOf(batchTaskId);
        List<Map<String, Object>> allbatchTaskDetaiList = this.getTaskList(aLong);
        // An empty task list means the current user has no task of the allowed statuses left in
        // this batch, so the page shows a tip and closes itself.
        if (ObjectUtils.isEmpty(allbatchTaskDetaiList)) {
            getView().showTipNotification(ResManager.loadKDString("该任务已失效", "ActEvalObjMultiPlugin_0", "opmc-epa-formplugin"));
            this.getView().close();
        } else {
            // These are the representative task ids of the merged groups; the summary-area records
            // for all rows are fetched in one query with them.
            List<Long> taskIds = allbatchTaskDetaiList.stream().map(allbatchTask -> (Long)allbatchTask.get("taskId"))
                .collect(Collectors.toList());

            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
            if (allbatchTaskDetaiList.size() > 0) {
                // Both caches must be filled before the row loop, because setOseAndOle reads
                // "ruleid", "perfLevelItems", "numaccuracy", "scaletype" and the two
                // display-permission flags from the page cache.
                this.setAssessformCache(allbatchTaskDetaiList);
                this.setOseAndOleDisplayCache(allbatchTaskDetaiList);
            }

            if (isInit) {
                // Only the first load seeds the filter id lists and the previous-choice snapshot;
                // later refreshes keep what the user has applied.
                this.setInitCache(allbatchTaskDetaiList);
            }

            // Batch-selection controls start hidden; they appear only after the "batch" operation
            // switches the cart into batch mode.
            this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel", "selectcheckap", "batchap"});
            List<Long> actEvaObjId = allbatchTaskDetaiList.stream().map(map -> (Long)map.get("actEvaObjId"))
                .collect(Collectors.toList());
            ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
            DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
                "id,perffile,perffile.adminorg,perffile.position,affiliateadminorg,person,empposrel,empposrel.position,empposrel.job", new QFilter[]{
                    new QFilter("id", "in", actEvaObjId)});


            // Attaches each task's person number so the sorts below can use it as a tie-breaker. A
            // task whose object has no match or no number gets "", which sorts before any real
            // number.
            for (int i = 0; i < allbatchTaskDetaiList.size(); i++) {
                Long id = (Long)allbatchTaskDetaiList.get(i).get("actEvaObjId");
                String personNum = "";
                for (int j = 0; j < dynamicObjects.length; j++) {
                    if (dynamicObjects[j].getLong("id") == id.longValue()
                        && dynamicObjects[j].get("person.number") != null) {
                        personNum = dynamicObjects[j].get("person.number").toString();
                    }
                }
                allbatchTaskDetaiList.get(i).put("personNum", personNum);
            }

            // Codes of the two open statuses. Only tasks still waiting or being processed are
            // listed by default, ordered by numeric status code and then by person number.
            List<String> processingCode = Arrays
                .asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode());
            List<Map<String, Object>> batchTaskDetaiList = allbatchTaskDetaiList.stream()
                .sorted(Comparator.comparing((Map<String, Object> o1) -> Integer.parseInt(o1.get("taskStatus").toString()))
                    .thenComparing(o1 -> o1.get("personNum").toString()))
                .filter(s -> processingCode.contains(s.get("taskStatus").toString())).collect(Collectors.toList());
            // If the user has no open task left, the cart falls back to every merged task. It
            // records "isShowAll", clears the remembered status filter and hides the batch button
            // and the "filter applied" marker, since there is nothing to submit.
            if (ObjectUtils.isEmpty(batchTaskDetaiList)) {
                batchTaskDetaiList = allbatchTaskDetaiList.stream()
                    .sorted(Comparator.comparing((Map<String, Object> o1) -> Integer.parseInt(o1.get("taskStatus").toString()))
                        .thenComparing(o1 -> o1.get("personNum").toString()))
                    .collect(Collectors.toList());
                this.getPageCache().put("isShowAll", "true");
                this.getPageCache().put("prevEvalstatus", null);
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnbatch", "havefilterap"});
            } else {
                this.getPageCache().put("isShowAll", "false");
                // Remembers the default status filter values "20,30"; setTaskStatus maps these to
                // the waiting and processing status codes when a refresh applies them.
                this.getPageCache().put("prevEvalstatus", "20,30");
                this.getView().setVisible(Boolean.TRUE, new String[]{"btnbatch"});
            }

            // Indexes the queried evaluation objects by id so each row lookup below is a hash hit
            // instead of another array scan.
            Map<Long, DynamicObject> actEvalObjMaps = new HashMap(16);
            Arrays.asList(dynamicObjects).stream().forEach(obj -> actEvalObjMaps.put(obj.getLong("id"), obj));
            this.getView().setVisible(Boolean.TRUE, new String[]{"personcartentity"});
            IDataModel model = this.getModel();
            // The old rows are deleted and exactly one new row per task is created up front; the
            // loop then fills them by position.
            model.deleteEntryData("personcartentity");
            // Moves the task whose evaluation object matches the "maskId" parameter to the top, so
            // selectPerson(0) below opens that person first.
            batchTaskDetaiList = this.getMovedBatchTaskList(batchTaskDetaiList);
            model.batchCreateNewEntryRow("personcartentity", batchTaskDetaiList.size());
            // Advances only when a row is actually written. Tasks whose evaluation object was not
            // returned by the query are skipped without leaving a gap among the filled rows.
            int curIndex = 0;

            for (int index = 0; index < batchTaskDetaiList.size(); index++) {
                Map<String, Object> batchMap = (Map)batchTaskDetaiList.get(index);
                if (batchMap != null) {
                    // Every row overwrites the same cache key, so the last non-null value seen
                    // wins; setOseAndOle only shows scores when it reads "false".
                    Object iscrossevaluate = batchMap.get("iscrossevaluate");
                    if (iscrossevaluate != null) {
                        this.getPageCache().put("iscrossevaluate", iscrossevaluate.toString());
                    }

                    Long taskId = (Long)batchMap.get("taskId");
                    DynamicObject actEvaLObj = actEvalObjMaps.get(batchTaskDetaiList.get(index).get("actEvaObjId"));
                    if (actEvaLObj == null) {
                        LOG.info("actEvalObjMaps:{} ,batchTaskDetaiList:{}", actEvalObjMaps, batchTaskDetaiList);
                    } else {
                        // The merged task ids are stored on the row as one comma-joined string,
                        // for example "101,102". rejectTask, submitTask and the reject callback
                        // split it back into longs.
                        List<Long> mergeTaskIdList = (List)batchTaskDetaiList.get(index).get("mergeTaskIds");
                        String mergeTaskIds = (String)mergeTaskIdList.stream().map(obj -> obj.toString())
                            .collect(Collectors.joining(","));
                        model.setValue("person", actEvaLObj.getLong("person.id"), curIndex);
                        model.setValue("personnamelab", actEvaLObj.getString("perffile.name"), curIndex);
                        long objId = actEvaLObj.getLong("id");
                        model.setValue("evalobj", objId, curIndex);
                        model.setValue("taskid", taskId, curIndex);
                        String taskStatusStr = (String)batchMap.get("taskStatus");
                        String taskStatus = this.getAssessStatus(taskStatusStr);
                        model.setValue("status", taskStatusStr, curIndex);
                        model.setValue("mergetaskids", mergeTaskIds, curIndex);
                        model.setValue("headsculpture",
                            HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvaLObj.getString("person.headsculpture"))), curIndex);
                        // Rows of tasks flagged as rolled back get their status, score and level
                        // from the summary-area record. Other rows show only the status label.
                        boolean isRollBacked = (boolean)(Boolean)batchTaskDetaiList.get(index).get("isrollbacked");
                        if (isRollBacked) {
                            this.setOseAndOle(sumAreaEvalRecordObjs, taskId, model, curIndex);
                        } else {
                            model.setValue("isshowassessstatus", "1", curIndex);
                        }

                        model.setValue("assessstatuslab", taskStatus, curIndex);
                        ++curIndex;
                    }
                }
            }

            // Pushes the rebuilt entry to the client, leaves batch mode unchecked on every row and
            // opens the first row's evaluation form.
            this.getView().updateView("personcartentity");
            this.setBatch("0");
            this.selectPerson(0);
        }
    }

    /**
     * Reorders the list in place when the "maskId" parameter names one of its evaluation objects.
     * Example: maskId matching the object at index 2 of [a, b, c] gives [c, a, b]. No match or a
     * match already at index 0 leaves the list unchanged, and if several entries match, the last
     * one is moved.
     */
    private List<Map<String, Object>> getMovedBatchTaskList(List<Map<String, Object>> batchTaskDetaiList) {
        int movedRow = 0;
        Long maskId = 0L;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object mask = formShowParameter.getCustomParam("maskId");
        if (!HRObjectUtils.isEmpty(mask)) {
            maskId = (Long)mask;
            Map<String, Object> moveToFirstTask = null;

            for (int index = 0; index < batchTaskDetaiList.size(); ++index) {
                Map<String, Object> batchTaskMap = (Map)batchTaskDetaiList.get(index);
                Long actEvaObjId = (Long)batchTaskMap.get("actEvaObjId");
                if (maskId.equals(actEvaObjId)) {
                    moveToFirstTask = batchTaskMap;
                    movedRow = index;
                }
            }

            // A movedRow of 0 covers both "not found" and "already first", so neither case touches
            // the list.
            if (movedRow != 0) {
                batchTaskDetaiList.remove(movedRow);
                batchTaskDetaiList.add(0, moveToFirstTask);
            }
        }

        return batchTaskDetaiList;
    }

    /**
     * Fills one cart row's status label, overall score ("ose") and overall level ("ole") from the
     * summary-area record whose task id equals taskId. It starts from "show status, hide score and
     * level" and switches to showing a score or level only when the form settings, the record and
     * the permissions all allow it.
     */
    private void setOseAndOle(DynamicObject[] sumAreaEvalRecordObjs, Long taskId, IDataModel model, int index) {
        model.setValue("isshowassessstatus", "1", index);
        model.setValue("isshowose", "0", index);
        model.setValue("isshowole", "0", index);
        if (!HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) && sumAreaEvalRecordObjs.length > 0) {
            IPageCache pageCache = this.getPageCache();
            // Without a cached assessment-form id there are no precision or level settings to
            // format with, so the row keeps the defaults set above.
            if (pageCache.get("ruleid") == null) {
                return;
            }

            String perfLevelItemsStr = pageCache.get("perfLevelItems");
            List<ComboItem> perfLevelItems = null;
            if (perfLevelItemsStr != null) {
                perfLevelItems = JSON.parseArray(perfLevelItemsStr, ComboItem.class);
            }

            String numAccuracy = pageCache.get("numaccuracy");
            String scaleType = pageCache.get("scaletype");
            String iscrossevaluate = pageCache.get("iscrossevaluate");

            for (int i = 0; i < sumAreaEvalRecordObjs.length; i++) {
                DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[i];
                long sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getLong("flowrutask.id");
                // The boxed task id is unboxed here, so this is a numeric comparison of the two
                // ids.
                if (taskId == sumAreaEvalRecordTaskId) {
                    String taskstatus = sumAreaEvalRecordObj.getString("flowrutask.taskstatus");
                    String taskStatusStr = this.getAssessStatus(taskstatus);
                    model.setValue("status", taskstatus, index);
                    model.setValue("assessstatuslab", taskStatusStr, index);
                    // Tasks that are neither waiting, processing nor processed (for example
                    // returned or expired) show only their status label, even when a record with
                    // scores exists.
                    if (!HRStringUtils.equals(taskstatus, FlowRuTaskStatusEnum.WAITING.getCode()) && !HRStringUtils
                        .equals(taskstatus, FlowRuTaskStatusEnum.PROCESSING.getCode()) && !HRStringUtils
                        .equals(taskstatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                        model.setValue("isshowose", "0", index);
                        model.setValue("isshowole", "0", index);
                        model.setValue("isshowassessstatus", "1", index);
                    } else {
                        BigDecimal ose = sumAreaEvalRecordObj.getBigDecimal("ose");
                        if (ose != null) {
                            // Rounds the score to the cached number of decimals using the cached
                            // rounding code. Example: numaccuracy "2" turns 87.456 into 87.46 when
                            // that code rounds half up. Both cache values must be numeric strings
                            // or parseInt throws.
                            model.setValue("ose", ose.setScale(Integer.parseInt(numAccuracy), Integer.parseInt(scaleType)),
                                index);
                            String isDisplayOseByPrem = (String)pageCache.get("isDisplayOseByPerm");
                            // A score is shown instead of the status only when the permission flag
                            // is "true" and the cached cross-evaluation flag is exactly "false"; a
                            // missing flag keeps the score hidden.
                            if (!HRObjectUtils.isEmpty(ose) && HRStringUtils.equals(isDisplayOseByPrem, "true") && HRStringUtils
                                .equals(iscrossevaluate, "false")) {
                                model.setValue("isshowose", "1", index);
                                model.setValue("isshowassessstatus", "0", index);
                            }
                        }

                        String ole = sumAreaEvalRecordObj.getString("ole");
                        if (HRStringUtils.isNotEmpty(ole)) {
                            String oleShowText = this.getOleShowText(perfLevelItems, ole);
                            if (oleShowText != null) {
                                // The level text is prefixed with "/ " so it reads as a suffix
                                // after the score, such as "87.46 / Good". A level value with no
                                // matching caption leaves the field unset.
                                model.setValue("ole", "/ " + oleShowText, index);
                            }

                            String isDisplayOleByPrem = (String)pageCache.get("isDisplayOleByPerm");
                            if (!HRStringUtils.isEmpty(ole) && HRStringUtils.equals(isDisplayOleByPrem, "true") && HRStringUtils
                                .equals(iscrossevaluate, "false")) {
                                model.setValue("isshowole", "1", index);
                                model.setValue("isshowassessstatus", "0", index);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Loads the assessment form through the activity of the first task only, so every row of the
     * batch shares the settings cached from it.
     */
    private DynamicObject getAssessformDy(List<Map<String, Object>> allbatchTaskDetaiList) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        Long activityId = (Long)allbatchTaskDetaiList.get(0).get("activity");
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        Long assessFormId = activityObj.getLong("assessform.id");
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        return assessformDy;
    }

    /**
     * Caches the assessment form's id as "ruleid", its level items, decimal precision (default "2"
     * when unset), rounding code, summary configuration and summary performance-level id.
     * setOseAndOle, setLevelDistSummary and getOleOrderMaps read these later.
     */
    private void setAssessformCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        DynamicObject assessFormDy = this.getAssessformDy(allbatchTaskDetaiList);
        Object rule = assessFormDy.getPkValue();
        if (rule != null) {
            Long ruleId = (Long)rule;
            this.getPageCache().put("ruleid", ruleId.toString());
            this.setPerfLevelItemsCache(ruleId);
        }

        String numAccuracy = assessFormDy.getString("numaccuracy") == null ? "2" : assessFormDy.getString("numaccuracy");
        this.getPageCache().put("numaccuracy", numAccuracy);
        String scaleTypeStr = assessFormDy.getString("scaletype");
        // Converts the stored scale type into the integer rounding code that setOseAndOle passes
        // to BigDecimal.setScale.
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        this.getPageCache().put("scaletype", String.valueOf(scaleType));
        this.getPageCache().put("sumconf", assessFormDy.getString("sumconf"));
        this.getPageCache().put("sumperflevel", assessFormDy.getString("sumperflevel.id"));
    }

    /**
     * Stores the rule's level items as JSON; setOseAndOle parses them back into ComboItem objects
     * to turn an "ole" value into its caption.
     */
    private void setPerfLevelItemsCache(Long ruleId) {
        if (ruleId != null) {
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
            this.getPageCache().put("perfLevelItems", JSON.toJSONString(perfLevelItems));
        }
    }

    /**
     * Reads the overall-score and overall-level field permissions of the first task and caches
     * each as the string "true" or "false". A missing or empty permission map counts as "false".
     * The level flag also decides whether the level distribution panel exists at all.
     */
    private void setOseAndOleDisplayCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        Long taskId = (Long)allbatchTaskDetaiList.get(0).get("taskId");
        ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE = new ActEvalObjOverallApplicationService();
        Map<String, Object> permissionMap = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.querySumPermMap(taskId);
        IPageCache pageCache = this.getView().getPageCache();
        Map<String, Boolean> oseMap = (Map)permissionMap.get("ose");
        if (oseMap != null && !oseMap.isEmpty()) {
            Boolean oleDisplayItem = (Boolean)oseMap.get("fielddisplayitem");
            if (oleDisplayItem) {
                pageCache.put("isDisplayOseByPerm", "true");
            } else {
                pageCache.put("isDisplayOseByPerm", "false");
            }
        } else {
            pageCache.put("isDisplayOseByPerm", "false");
        }

        Map<String, Boolean> oleMap = (Map)permissionMap.get("ole");
        if (oleMap != null && !oleMap.isEmpty()) {
            Boolean oleDisplayItem = (Boolean)oleMap.get("fielddisplayitem");
            if (oleDisplayItem) {
                pageCache.put("isDisplayOleByPerm", "true");
            } else {
                pageCache.put("isDisplayOleByPerm", "false");
            }
        } else {
            pageCache.put("isDisplayOleByPerm", "false");
        }

    }

    /**
     * Returns the localized caption of the first level item whose value equals ole. It returns
     * null when the list is null, nothing matches or the match has no caption; callers treat null
     * as "no text".
     */
    private String getOleShowText(List<ComboItem> perfLevelItems, String ole) {
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {
                if (perfLevelItem == null) {
                    continue;
                }

                String perfLevelItemValue = perfLevelItem.getValue();
                if (ole != null && ole.equals(perfLevelItemValue)) {
                    LocaleString caption = perfLevelItem.getCaption();
                    if (caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Loads the current user's tasks for the batch and merges them. Raw tasks are grouped by
     * "taskUnicode", and within each group by a status bucket. Each bucket becomes one map
     * carrying the last task's fields plus "mergeTaskIds" and "mergeTaskInds". Side effects: the
     * representative ids go into "taskListCache" and the indicator ids per representative task
     * into "taskIndscache".
     */
    private List<Map<String, Object>> getTaskList(Long batchTaskId) {
        List<String> taskStatusFilter = null;
        // Pages opened with status "done" list only processed and returned tasks. Any other status
        // also includes waiting and processing ones.
        if ("done".equals(this.getPageResource())) {
            taskStatusFilter = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
        } else {
            taskStatusFilter = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
        }

        QFilter qFilter = new QFilter("taskstatus", "in", taskStatusFilter);
        // Restricts the query to tasks handled by the logged-in user, so another handler's tasks
        // in the same batch never appear.
        qFilter.and("handler", "=", RequestContext.get().getCurrUserId());
        List<Map<String, Object>> batchTaskList = (new FlowRuSecondDomainService()).getBatchTaskDetails(batchTaskId, qFilter);
        Map<String, List<Map<String, Object>>> taskUnicodeMap = (Map)batchTaskList.stream()
            .collect(Collectors.groupingBy(obj -> obj.get("taskUnicode")));
        List<Map<String, Object>> mergeTaskList = new ArrayList(10);

        for (Map.Entry<String, List<Map<String, Object>>> entry : taskUnicodeMap.entrySet()) {
            // Example: tasks 1 (waiting), 2 (processing) and 3 (processed) sharing one unicode
            // form two buckets, {1, 2} and {3}, and so two cart rows.
            List<Map<String, Object>> taskUnicodeList = (List)entry.getValue();
            // waiting and processing tasks are merged into one group
            Map<String, List<Map<String, Object>>> taskStatusMap = taskUnicodeList.stream()
                .collect(Collectors.groupingBy((obj) -> {
                    String taskStatus = (String)obj.get("taskStatus");
                    FlowRuTaskStatusEnum flowRuTaskStatusEnum = FlowRuTaskStatusEnum
                        .getFlowRuTaskStatusByCode(taskStatus);
                    switch (flowRuTaskStatusEnum) {
                        case WAITING:
                        case PROCESSING:
                            return FlowRuTaskStatusEnum.PROCESSING.getCode();
                        case PROCESSED:
                            return FlowRuTaskStatusEnum.PROCESSED.getCode();
                        case RETURNED:
                            return FlowRuTaskStatusEnum.RETURNED.getCode();
                        default:
                            return taskStatus;
                    }
                }, Collectors.mapping(Function.identity(), Collectors.collectingAndThen(Collectors.toList(), (list) -> {
                    list.sort(Comparator.comparing((obj) -> {
                        return (String)obj.get("taskStatus");
                    }));
                    return list;
                }))));

            for (Map.Entry<String, List<Map<String, Object>>> taskStatusEntry : taskStatusMap.entrySet()) {
                Map<String, Object> mergeMap = new HashMap(16);
                List<Map<String, Object>> taskStatusList = (List)taskStatusEntry.getValue();

                for (Map<String, Object> tMap : taskStatusList) {
                    // Folds the bucket left to right, starting from an empty map.
                    mergeMap = this.mergeMaps(mergeMap, tMap);
                }

                mergeTaskList.add(mergeMap);
            }
        }

        // Representative id of each merged row, that is, the last task merged into it.
        List<Long> batchTaskIdList = (List)mergeTaskList.stream().map(obj -> obj.get("taskId"))
            .collect(Collectors.toList());
        Map<Long, List<Long>> indsMap = new HashMap(16);

        // Flattens, for each merged row, the indicator ids of all its merged tasks across all
        // areas under the row's representative task id. Example: tasks 1 {A:[10, 11]} and 2
        // {B:[12]} merged as row 2 give {2: [10, 11, 12]}; the order follows HashMap iteration.
        for (Map<String, Object> mergeMap : mergeTaskList) {
            Long taskId = (Long) mergeMap.get("taskId");
            Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map) mergeMap.get("mergeTaskInds");
            for (Map.Entry<Long, Map<Long, List<Long>>> entry : mergeTaskInds.entrySet()) {
                List<Long> indsList = (List) indsMap.get(taskId);
                if (indsList == null) {
                    indsList = entry.getValue().values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                } else {
                    List<Long> mergeIndsList = entry.getValue().values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                    indsList.addAll(mergeIndsList);
                }

                indsMap.put(taskId, indsList);
            }
        }

        // When no row has indicators the cache key is not rewritten, so an earlier value stays in
        // place.
        if (!indsMap.isEmpty()) {
            this.getPageCache().put("taskIndscache", JSON.toJSONString(indsMap));
        }

        this.getPageCache().put("taskListCache", JSON.toJSONString(batchTaskIdList));
        return mergeTaskList;
    }

    /**
     * Returns a new map that copies map1 and then every entry of map2, so map2's values win on
     * shared keys. Along the way it appends map2's task id to "mergeTaskIds" and records map2's
     * area-to-indicator map under that task id in "mergeTaskInds". The copy is shallow: the
     * accumulated list and map objects are carried forward and extended, not duplicated.
     */
    private Map<String, Object> mergeMaps(Map<String, Object> map1, Map<String, Object> map2) {
        Map<String, Object> mergedMap = new HashMap(map1);
        Long taskId = (Long)map2.get("taskId");

        for (Map.Entry<String, Object> entry : map2.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (HRStringUtils.equals(key, "taskId")) {
                List<Long> mTaskIdList = (List) mergedMap.get("mergeTaskIds");
                if (mTaskIdList == null) {
                    mTaskIdList = new ArrayList(10);
                }

                mTaskIdList.add(taskId);
                mergedMap.put("mergeTaskIds", mTaskIdList);
            }

            if (HRStringUtils.equals(key, "indicatorColl")) {
                Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map) mergedMap.get("mergeTaskInds");
                if (mergeTaskInds == null) {
                    mergeTaskInds = new HashMap(16);
                }

                Map<Long, List<Long>> areaRegIndicaMap = this.getAreaIndMap(map2);
                // A task without an "indicatorColl" value adds nothing to "mergeTaskInds", and the
                // key is created only once some task has indicators.
                if (areaRegIndicaMap != null) {
                    mergeTaskInds.put(taskId, areaRegIndicaMap);
                    mergedMap.put("mergeTaskInds", mergeTaskInds);
                }
            }

            mergedMap.put(key, value);
        }

        return mergedMap;
    }

    /**
     * Groups a task's indicator ids by area id. Example: rows (ind 10, area A), (ind 11, area A),
     * (ind 12, area B) give {A: [10, 11], B: [12]}. Duplicate pairs are kept, and a task without
     * the collection returns null.
     */
    private Map<Long, List<Long>> getAreaIndMap(Map<String, Object> taskMap) {
        Map<Long, List<Long>> areaRegIndicaMap = null;
        DynamicObjectCollection indicatorColl = (DynamicObjectCollection)taskMap.get("indicatorColl");
        if (indicatorColl != null) {
            areaRegIndicaMap = new HashMap(16);

            for (DynamicObject indicatorObj : indicatorColl) {
                Long indicatorId = indicatorObj.getLong("indicatorid");
                Long arearegId = indicatorObj.getLong("arearegid");
                List<Long> indIdList = (List) areaRegIndicaMap.get(arearegId);
                if (indIdList == null) {
                    indIdList = new ArrayList(10);
                }

                indIdList.add(indicatorId);
                areaRegIndicaMap.put(arearegId, indIdList);
            }
        }

        return areaRegIndicaMap;
    }

    /**
     * Seeds the filter id lists and the snapshot that rollBackPrev restores. The initial snapshot
     * is order way "40" (sort by status in getEvaObjMapsOrder), order sort "10" (not reversed), no
     * org, position or person filter, and status filter "20,30".
     */
    private void setInitCache(List<Map<String, Object>> allbatchTaskDetaiList) {
        IPageCache pageCache = this.getPageCache();
        this.setFilterCache(allbatchTaskDetaiList, pageCache);
        pageCache.put("prevOrderway", "40");
        pageCache.put("prevOrdersort", "10");
        pageCache.put("prevAdminorg", null);
        pageCache.put("prevPosition", null);
        pageCache.put("prevPerson", null);
        pageCache.put("prevEvalstatus", "20,30");
    }

    /**
     * Collects the admin org, position and person ids of the given tasks' evaluation objects.
     * showFilterFrom and refreshFilter limit the filter form's choices to these ids. Tasks without
     * a matching object add nothing, and ids are added once per task, so duplicates are possible.
     */
    private void setFilterCache(List<Map<String, Object>> allbatchTaskDetaiList, IPageCache pageCache) {
        List<Long> orgId = new ArrayList(16);
        List<Long> positionId = new ArrayList(16);
        List<Long> personId = new ArrayList(16);
        List<Long> actEvaObjIds = allbatchTaskDetaiList.stream().map(map -> (Long)map.get("actEvaObjId"))
            .collect(Collectors.toList());
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = new ActivityEvaluationObjectEntityService();
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
            "id,perffile,perffile.adminorg,perffile.position,affiliateadminorg,person,empposrel,empposrel.position,empposrel.job", new QFilter[]{
                new QFilter("id", "in", actEvaObjIds)});

        for (int index = 0; index < allbatchTaskDetaiList.size(); ++index) {
            Map<String, Object> batchMap = (Map)allbatchTaskDetaiList.get(index);
            if (batchMap != null) {
                Long actEvaObjId = (Long)batchMap.get("actEvaObjId");
                DynamicObject actEvaLObj = (DynamicObject) Arrays.stream(dynamicObjects).filter((dynamicObject) -> {
                    return dynamicObject.getLong("id") == actEvaObjId.longValue();
                }).findFirst().orElse(null);
                if (actEvaLObj != null) {
                    if (actEvaLObj.get("perffile.adminorg") != null) {
                        orgId.add(actEvaLObj.getLong("perffile.adminorg.id"));
                    }

                    if (actEvaLObj.get("perffile.position") != null) {
                        positionId.add(actEvaLObj.getLong("perffile.position.id"));
                    }

                    if (actEvaLObj.get("person.id") != null) {
                        personId.add(actEvaLObj.getLong("person.id"));
                    }
                }
            }
        }

        // Stored as JSON arrays; readers parse them back with fastjson into Long lists.
        pageCache.put("orgId", SerializationUtils.toJsonString(orgId));
        pageCache.put("positionId", SerializationUtils.toJsonString(positionId));
        pageCache.put("personId", SerializationUtils.toJsonString(personId));
    }

    /**
     * Opens the filter sub-form inside "customcontrolap", passing the cached id lists as custom
     * parameters. A missing or empty cache value leaves that parameter out.
     */
    private void showFilterFrom() {
        IPageCache pageCache = this.getPageCache();
        FormShowParameter showParameter = new FormShowParameter();
        String orgIdStr = (String)pageCache.get("orgId");
        if (!StringUtils.isEmpty(orgIdStr)) {
            List<Long> orgIds = (List<Long>) JSONObject.parseArray(orgIdStr, Long.class);
            showParameter.setCustomParam("orgId", orgIds);
        }

        String positionIdStr = (String)pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = (List<Long>) JSONObject.parseArray(positionIdStr, Long.class);
            showParameter.setCustomParam("positionId", positionIds);
        }

        String personIdStr = (String)pageCache.get("personId");
        if (!StringUtils.isEmpty(personIdStr)) {
            List<Long> personIds = (List<Long>) JSONObject.parseArray(personIdStr, Long.class);
            showParameter.setCustomParam("personId", personIds);
        }

        String affIdsStr = (String)pageCache.get("affiliateadminorg");
        if (!StringUtils.isEmpty(affIdsStr)) {
            List<Long> Ids = (List<Long>) JSONObject.parseArray(affIdsStr, Long.class);
            showParameter.setCustomParam("affiliateadminorg", Ids);
        }

        // The new form's page id is cached under "filter_page"; every later read or write of the
        // filter fields goes through getView with that id.
        this.showCustomForm(showParameter, "epa_evalobj_batchfilter", "customcontrolap", "filter_page");
    }

    private void showOrderForm() {
        FormShowParameter showParameter = new FormShowParameter();
        this.showCustomForm(showParameter, "epa_evalobj_order", "ordercontrolap", "order_page");
    }

    /**
     * Shared opener for the embedded filter and order forms. Each opens in-container in the given
     * custom control and gets an element id made of control key plus this page id, so two open
     * pages do not clash. The current page status is forwarded, and the child page id is cached
     * under pageCacheKey for later lookups.
     */
    private void showCustomForm(FormShowParameter showParameter, String formId, String customcontrolKey,
        String pageCacheKey) {
        showParameter.setFormId(formId);
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(customcontrolKey);
        Map<String, String> customParams = new HashMap(16);
        customParams.put("elementId", customcontrolKey + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("status", this.getPageResource());
        this.getView().showForm(showParameter);
        this.getView().getPageCache().put(pageCacheKey, showParameter.getPageId());
    }

    /**
     * Maps a task status code to its localized label. An empty code or a status outside the five
     * handled ones yields "", which leaves the row label blank.
     */
    private String getAssessStatus(String taskStatus) {
        if (HRStringUtils.isNotEmpty(taskStatus)) {
            FlowRuTaskStatusEnum flowRuTaskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
            switch (flowRuTaskStatusEnum) {
                case WAITING:
                    return ResManager.loadKDString("待评估", "ActEvalObjMultiPlugin_1", "opmc-epa-formplugin");
                case PROCESSING:
                    return ResManager.loadKDString("评估中", "ActEvalObjMultiPlugin_2", "opmc-epa-formplugin");
                case PROCESSED:
                    return ResManager.loadKDString("已评估", "ActEvalObjMultiPlugin_3", "opmc-epa-formplugin");
                case EXPIRED:
                    return ResManager.loadKDString("已失效", "ActEvalObjMultiPlugin_4", "opmc-epa-formplugin");
                case RETURNED:
                    return ResManager.loadKDString("已退回", "ActEvalObjMultiPlugin_5", "opmc-epa-formplugin");
                default:
                    break;
            }
        }

        return "";
    }

    /**
     * Writes the same "batchselect" value ("1" in batch mode, "0" otherwise) to every cart row and
     * refreshes the grid.
     */
    private void setBatch(String value) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");

        for (int index = 0; index < entryEntity.size(); ++index) {
            model.setValue("batchselect", value, index);
        }

        this.getView().updateView("personcartentity");
    }

    /**
     * Opens the evaluation form for the given cart row. It remembers the row for updateOseAndOle
     * and clears per-area cache entries left by the previous person. The task is re-read from the
     * database, so its current status decides what happens, not the possibly stale row value.
     */
    private void selectPerson(int row) {
        this.getPageCache().put("selectedRowNum", String.valueOf(row));
        this.removeCacheArea();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");
        long taskId = ((DynamicObject)entryEntity.get(row)).getLong("taskid");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject taskInfo = APP_SERVICE.queryTaskInfo(taskId);
        String taskstatusStr = taskInfo.getString("taskstatus");
        // A current status of "60" shows a tip naming the person and rebuilds the whole cart
        // instead of opening the form; the rebuild selects the first remaining row itself.
        if (HRStringUtils.equals(taskstatusStr, "60")) {
            this.getView().showTipNotification(ResManager.loadKDString("{0}评估任务已失效", "ActEvalObjMultiPlugin_6", "opmc-epa-formplugin",
                new Object[]{((DynamicObject)entryEntity.get(row)).getString("evalobj.perffile.name")}));
            this.refreshBatchPersonCart();
        } else {
            // A waiting task is shown with the literal code "30" once opened, so the row label and
            // status change as soon as the person is selected.
            if (HRStringUtils.equals(taskstatusStr, FlowRuTaskStatusEnum.WAITING.getCode())) {
                taskstatusStr = "30";
            }

            // Clears every row's highlight before marking the chosen one, so exactly one row
            // carries "select" = "1".
            for (int index = 0; index < entryEntity.size(); ++index) {
                model.setValue("select", "0", index);
            }

            model.setValue("select", "1", row);
            String taskstatus = this.getAssessStatus(taskstatusStr);
            model.setValue("status", taskstatusStr, row);
            model.setValue("assessstatuslab", taskstatus, row);
            this.showSingPerson(((DynamicObject)entryEntity.get(row)).getLong("evalobj.id"),
                ((DynamicObject)entryEntity.get(row)).getString("taskid"));
            this.getView().updateView("personcartentity");
        }
    }

    /**
     * Writes null for the three fixed area keys and for every key starting with "NORMAREAMUST_",
     * "CUSTAREAMUST_" or "isAllImportIndicators_" in the map returned by getAll(). This drops
     * state the previous person's form left in the page cache.
     */
    private void removeCacheArea() {
        List<String> cacheAreaKeys = this.getCacheAreaKeys();
        Map<String, String> allPageCache = this.getPageCache().getAll();
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String normAreaKey = (String) pageCacheEntry.getKey();
                if (HRStringUtils.isNotEmpty(normAreaKey) && (cacheAreaKeys.contains(normAreaKey) || normAreaKey
                    .startsWith("NORMAREAMUST_") || normAreaKey.startsWith("CUSTAREAMUST_") || normAreaKey
                    .startsWith("isAllImportIndicators_"))) {
                    allPageCache.put(normAreaKey, null);
                }
            }
        }
    }

    /**
     * Builds and opens the single-person evaluation form in "singlepersonap" for the evaluation
     * object id. It re-runs getTaskList to find the merged row for taskId and passes that row's
     * host task, co-task flag, cross-evaluation flag, merged task ids and merged indicators as
     * parameters. Afterwards it records the child page, object and task in the page cache and
     * hides the child's buttons when batch mode is on.
     */
    private void showSingPerson(Long id, String taskId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setPkId(id);
        baseShowParameter.setCustomParam("taskId", taskId);
        // Batch mode lives in the parent view's page cache, so it survives rebuilds of this page's
        // cart.
        String isBatch = (String)this.getView().getParentView().getPageCache().get("is_batch");
        baseShowParameter.setCustomParam("is_batch", isBatch);
        baseShowParameter.setFormId("epa_actevalobj_eval");
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey("singlepersonap");
        baseShowParameter.setHasRight(true);
        String batchTaskId = (String)this.getView().getFormShowParameter().getCustomParam("batchTaskId");
        Long aLong = 0L;
        // A blank batch id falls back to 0, which loads no tasks, so the form opens without the
        // merged-task parameters.
        if (!HRStringUtils.isBlank(batchTaskId)) {
            aLong = Long.valueOf(batchTaskId);
        }

        List<Map<String, Object>> batchTaskDetaiList = this.getTaskList(aLong);
        if (batchTaskDetaiList != null) {
            Long taskIdLong;
            if (!HRStringUtils.isBlank(taskId)) {
                taskIdLong = Long.valueOf(taskId);
            } else {
                taskIdLong = 0L;
            }

            Map<String, Object> selectedTaskMap = batchTaskDetaiList.stream()
                .filter((obj) -> {
                    return taskIdLong.equals((Long) obj.get("taskId"));
                })
                .findFirst().orElse(null);
            if (selectedTaskMap != null) {
                List<Long> mergeTaskIds = (List) selectedTaskMap.get("mergeTaskIds");
                Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map) selectedTaskMap.get("mergeTaskInds");
                baseShowParameter.setCustomParam("taskId", taskId);

                for (Map<String, Object> batchTaskDetail : batchTaskDetaiList) {
                    Long detailTaskId = batchTaskDetail.get("taskId") == null ? 0L : (Long) batchTaskDetail.get("taskId");
                    // The merged map is found again by comparing the string form of each task id
                    // with taskId; for the matching entry all extra parameters are set.
                    if (detailTaskId.toString().equals(taskId)) {
                        baseShowParameter.setCustomParam("hosttask", batchTaskDetail.get("hosttask"));
                        baseShowParameter.setCustomParam("iscotask", batchTaskDetail.get("iscotask"));
                        baseShowParameter.setCustomParam("isCrossEvaluate", batchTaskDetail.get("iscrossevaluate"));
                        baseShowParameter.setCustomParam("mergeTaskIds", JSON.toJSONString(mergeTaskIds));
                        baseShowParameter.setCustomParam("mergeTaskInds", JSON.toJSONString(mergeTaskInds));
                    }
                }
            }
        }

        this.getView().showForm(baseShowParameter);
        IPageCache pageCache = this.getPageCache();
        // From here on "taskId" in the page cache is the task shown in the embedded form. click,
        // beforeDoOperation, invokeSaveOp, submitTask and updateOseAndOle all read this key.
        pageCache.put("children_page", baseShowParameter.getPageId());
        pageCache.put("children_objid", String.valueOf(id));
        pageCache.put("taskId", taskId);
        // The child form is already open at this point, so its button panel can be hidden or shown
        // to match batch mode.
        this.isHideChildrenSubmit();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container cardEntrySelect = (Container)this.getView().getControl("cardentryinfolap");
        // The card container's clicks arrive in click() with key "cardentryinfolap", alongside the
        // other registered controls.
        cardEntrySelect.addClickListener(this);
        this.addClickListeners(new String[]{"closeleft", "showleft", "closeleftvector", "showleftvector", "selectallap",
            "selectcheckap", "assessstatuslap", "oseap", "oleap", "leveldist", "leveldistlabel", "vectorap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IPageCache pageCache = this.getPageCache();
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "cardentryinfolap":
            case "assessstatuslap":
            case "oseap":
            case "oleap": {
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("personcartentity");
                // Uses the grid's current selection; only the first selected row counts, and no
                // selection means the click does nothing.
                int[] rows = entryGrid.getSelectRows();
                if (rows.length > 0) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("personcartentity");
                    Long taskId = ((DynamicObject)entryEntity.get(rows[0])).getLong("taskid");
                    ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                    DynamicObject currTaskObj = APP_SERVICE.queryTaskInfo(taskId);
                    // The row's task may have been deleted since the cart was built; the click is
                    // logged and ignored.
                    if (currTaskObj == null) {
                        LOG.info("clickedTaskId:{}", taskId);
                        return;
                    }

                    String currTaskStatus = currTaskObj.getString("taskstatus");
                    // The task shown before this click. This assumes showSingPerson has run, which
                    // initPersonCart guarantees by selecting row 0.
                    String preTaskIdStr = (String)this.getPageCache().get("taskId");
                    DynamicObject preTaskObj = APP_SERVICE.queryTaskInfo(Long.valueOf(preTaskIdStr));
                    String prevTaskStatus = preTaskObj.getString("taskstatus");
                    String currTaskIdStr = String.valueOf(taskId);
                    // Clicking the task already shown does nothing. Switching first saves the
                    // previous person's form through invokeSaveOp, so edits are not lost.
                    if (!currTaskIdStr.equals(preTaskIdStr)) {
                        this.canCelSplitPage();
                        this.invokeSaveOp();
                        String filterPage = (String)pageCache.get("filter_page");
                        Object evalStatusObj = null;
                        if (HRStringUtils.isNotEmpty(filterPage)) {
                            IFormView filterView = this.getView().getView(filterPage);
                            evalStatusObj = filterView.getModel().getValue("evalstatus");
                        }

                        String evalStatusStr = "";
                        String[] evalStatusArr = new String[0];
                        // If the clicked task has expired, the whole cart is rebuilt and no form
                        // is opened for it.
                        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(currTaskStatus)) {
                            this.refreshBatchPersonCart();
                            return;
                        }

                        // If the task being left has expired, the cart is rebuilt and the clicked
                        // task is found again by id, because its row index may have moved. If the
                        // rebuild dropped it, nothing is opened.
                        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(prevTaskStatus)) {
                            this.refreshBatchPersonCart();
                            entryEntity = this.getModel().getEntryEntity("personcartentity");
                            Optional<DynamicObject> selectOptional = entryEntity.stream().filter((obj) -> {
                                return taskId.equals(obj.getLong("taskid"));
                            }).findFirst();
                            int newIndex = (Integer)selectOptional.map(entryEntity::indexOf).orElse(-1);
                            if (newIndex != -1) {
                                this.selectPerson(newIndex);
                            }

                            return;
                        }

                        // The filter form's status values are compared directly with the task
                        // status codes. A clicked task outside them rebuilds the cart. A previous
                        // task outside them rebuilds and reselects the clicked task by id.
                        if (evalStatusObj != null) {
                            evalStatusStr = evalStatusObj.toString();
                            evalStatusArr = evalStatusStr.split(",");
                            if (!Arrays.asList(evalStatusArr).contains(currTaskStatus)) {
                                this.refreshBatchPersonCart();
                                return;
                            }

                            if (!Arrays.asList(evalStatusArr).contains(prevTaskStatus)) {
                                this.refreshBatchPersonCart();
                                entryEntity = this.getModel().getEntryEntity("personcartentity");
                                Optional<DynamicObject> selectOptional = entryEntity.stream().filter((obj) -> {
                                    return taskId.equals(obj.getLong("taskid"));
                                }).findFirst();
                                int newIndex = (Integer)selectOptional.map(entryEntity::indexOf).orElse(-1);
                                if (newIndex != -1) {
                                    this.selectPerson(newIndex);
                                }

                                return;
                            }
                        }

                        // Called twice on purpose. The first call still sees the old "taskId" and
                        // "selectedRowNum" and refreshes the row just left with its saved score.
                        // selectPerson then moves both keys, and the second call refreshes the
                        // newly opened row.
                        this.updateOseAndOle();
                        this.selectPerson(rows[0]);
                        this.updateOseAndOle();
                        this.setLevelDistSummary();
                        this.getView().updateView("personcartentity");
                    }
                }
                break;
            }
            case "closeleft":
            case "closeleftvector":
                // Collapsing hides the left panel and its close button and shows the "show left"
                // button; the next case does the reverse.
                this.getView().setVisible(Boolean.FALSE, new String[]{"leftap", "closeleft"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"showleft"});
                break;
            case "showleft":
            case "showleftvector":
                this.getView().setVisible(Boolean.TRUE, new String[]{"leftap", "closeleft"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"showleft"});
                break;
            case "selectallap":
                this.canCelSplitPage();
                // Copies the header "selectall" value to every row checkbox.
                this.selectAll();
                break;
            case "selectcheckap":
                this.canCelSplitPage();
                // Recomputes the header checkbox from the row checkboxes after one of them was
                // toggled.
                this.isSelectAll();
                break;
            case "leveldist":
            case "leveldistlabel":
            case "vectorap":
                // Each click on the level header, label or arrow flips the distribution panel and
                // recomputes its figures.
                this.setLevelDist();
                break;
            default:
                break;
        }

    }

    /**
     * Visibility must run first; it flips "isShowLevelDist" and decides whether the panel is
     * present at all, while the summary fills the labels.
     */
    private void setLevelDist() {
        this.setLevelDistVisible();
        this.setLevelDistSummary();
    }

    /**
     * With level permission, each call flips the panel. A cached "false" opens it and stores
     * "true". Anything else, including no value on first bind, collapses it and stores "false", so
     * the page starts collapsed. Without permission the whole container is hidden and the person
     * container gets a 50px top margin instead.
     */
    private void setLevelDistVisible() {
        IPageCache pageCache = this.getView().getPageCache();
        String isShowLevelDist = (String)pageCache.get("isShowLevelDist");
        String isDisplayOle = (String)pageCache.get("isDisplayOleByPerm");
        if (StringUtils.isNotEmpty(isDisplayOle) && isDisplayOle.equals("true")) {
            Vector vector = (Vector)this.getView().getControl("vectorap");
            if (StringUtils.isNotEmpty(isShowLevelDist) && isShowLevelDist.equals("false")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"leveldistpanel"});
                pageCache.put("isShowLevelDist", "true");
                vector.setFontClass("kdfont kdfont-shouqi7");
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"leveldistpanel"});
                pageCache.put("isShowLevelDist", "false");
                vector.setFontClass("kdfont kdfont-zhankai4");
            }

            this.getView().setVisible(Boolean.TRUE, new String[]{"leveldistcontainer"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"leveldistcontainer"});
            Map<String, Object> propsMap = new HashMap(16);
            Map<String, Object> s = new HashMap();
            Map<String, Object> m = new HashMap();
            m.put("t", "50px");
            s.put("m", m);
            propsMap.put("s", s);
            // Props path s.m.t sets the person container's top margin through control metadata,
            // taking the space the hidden container no longer uses.
            this.getView().updateControlMetadata("personcontainer", propsMap);
        }

        this.getView().updateView("leveldistcontainer");
    }

    /**
     * Fills the level distribution panel when level display is permitted. The total is the number
     * of merged tasks from a fresh getTaskList, and each level's count is the number of summary
     * records carrying that level value. Levels come from the cached summary performance level,
     * one label slot per level in HashMap iteration order, and unused slots up to 19 are hidden.
     */
    private void setLevelDistSummary() {
        IFormView formView = this.getView();
        IPageCache pageCache = this.getView().getPageCache();
        String isDisplayOle = (String)pageCache.get("isDisplayOleByPerm");
        if (StringUtils.isNotEmpty(isDisplayOle) && isDisplayOle.equals("true")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String batchTaskIdStr = (String)formShowParameter.getCustomParam("batchTaskId");
            Long batchTaskId = Long.valueOf(batchTaskIdStr);
            List<Map<String, Object>> allbatchTaskDetaiList = this.getTaskList(batchTaskId);
            List<Long> batchTaskIdList = (List)allbatchTaskDetaiList.stream().map((obj) -> {
                return obj.get("taskId");
            }).collect(Collectors.toList());
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject[] sumAreaRecords = APP_SERVICE.querySumAreaEvalRecordByTaskIds(batchTaskIdList);
            // Counts merged rows, not raw tasks, so a row merging two tasks counts once in the
            // total.
            int evalTotal = batchTaskIdList.size();
            if (evalTotal > 0) {
                Label evaltotalLabel = (Label)this.getControl("evaltotal");
                evaltotalLabel.setText(String.valueOf(evalTotal));
                long evalCount = 0L;
                Map<String, Long> levelDistMap = new HashMap(16);
                if (sumAreaRecords != null && sumAreaRecords.length > 0) {
                    // Counts records per "ole" value. Example: records with levels A, A, B give
                    // {A: 2, B: 1}.
                    levelDistMap = Arrays.stream(sumAreaRecords)
                        .collect(Collectors.groupingBy((obj) -> {
                            return obj.getString("ole");
                        }, Collectors.counting()));
                }

                String sumperflevel = (String)pageCache.get("sumperflevel");
                Map<String, String> perfLevelMap = new HashMap(16);
                if (!HRStringUtils.isEmpty(sumperflevel)) {
                    List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel(Long.valueOf(sumperflevel));
                    if (perfLevelItems != null && perfLevelItems.size() > 0) {
                        for (int i = 0; i < perfLevelItems.size(); ++i) {
                            ComboItem perfLevelItem = (ComboItem)perfLevelItems.get(i);
                            // Maps each level's value to its localized caption; values present in
                            // records but missing here are not displayed or counted.
                            perfLevelMap.put(perfLevelItem.getValue(), perfLevelItem.getCaption().getLocaleValue());
                        }
                    }
                }

                int seq = 0;

                for (Map.Entry<String, String> entry : perfLevelMap.entrySet()) {
                    String levelKey = (String) entry.getKey();
                    String levelName = (String) entry.getValue();
                    // Example: 4 tasks, counts {A: 2, B: 1} and levels A, B, C give A 2 (50%), B 1
                    // (25%), C 0 (0%), and an evaluated count of 3.
                    long count = levelDistMap.get(levelKey) == null ? 0L : (Long) levelDistMap.get(levelKey);
                    evalCount += count;
                    // The form must define controls "level0", "levelcount0", "percent0" and
                    // "levelcontainer0" onwards; seq picks the slot for each level.
                    Label level = (Label) formView.getControl("level" + seq);
                    level.setText(levelName);
                    Label levelCount = (Label) formView.getControl("levelcount" + seq);
                    levelCount.setText(String.valueOf(count));
                    Label percent = (Label) formView.getControl("percent" + seq);
                    String percentText = this.formatBigDecimalPercent(count, evalTotal);
                    percent.setText(percentText);
                    formView.setVisible(true, new String[]{"levelcontainer" + seq});
                    ++seq;
                }

                Label evalcountLabel = (Label) formView.getControl("evalcount");
                evalcountLabel.setText(String.valueOf(evalCount));

                // Hides the unused slots from the first free index through 19.
                for (int i = seq; i <= 19; ++i) {
                    formView.setVisible(false, new String[]{"levelcontainer" + i});
                }
            }
        }

    }

    /**
     * Returns count as a share of evalTotal with one decimal, rounded half up. A whole result
     * drops the ".0". Examples: 1 of 3 gives "33.3%", 2 of 4 gives "50%", 0 gives "0%". The caller
     * only calls it with evalTotal above 0.
     */
    private String formatBigDecimalPercent(long count, int evalTotal) {
        if (count == 0L) {
            return "0%";
        } else {
            BigDecimal roundedNumber = (new BigDecimal(count)).multiply(new BigDecimal(100))
                .divide(new BigDecimal(evalTotal), 1, RoundingMode.HALF_UP);
            // The divide always yields scale 1, so this test is true exactly when the decimal
            // digit is 0 and the integer form should be printed.
            return roundedNumber.scale() > 0 && roundedNumber.stripTrailingZeros().scale() <= 0
                ? roundedNumber.toBigInteger() + "%" : roundedNumber + "%";
        }
    }

    /**
     * Re-reads the summary record of the task cached under "taskId" and writes it into the cart
     * row cached as "selectedRowNum" (row 0 if none). Nothing changes unless exactly one record
     * comes back.
     */
    private void updateOseAndOle() {
        IDataModel model = this.getModel();
        String selectedRowNumStr = (String)this.getPageCache().get("selectedRowNum");
        int selectedRowNum = selectedRowNumStr == null ? 0 : Integer.parseInt(selectedRowNumStr);
        String taskId = (String)this.getPageCache().get("taskId");
        if (taskId != null) {
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE
                .querySumAreaEvalRecordByTaskIds(Collections.singletonList(Long.valueOf(taskId)));
            if (!HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) && sumAreaEvalRecordObjs.length == 1) {
                this.setOseAndOle(sumAreaEvalRecordObjs, Long.valueOf(taskId), model, selectedRowNum);
            }
        }
    }

    /**
     * Applies the header checkbox to every row's "selectcheck" and refreshes the grid.
     */
    private void selectAll() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");

        for (int index = 0; index < entryEntity.size(); ++index) {
            model.setValue("selectcheck", model.getValue("selectall"), index);
        }

        this.getView().updateView("personcartentity");
    }

    /**
     * Used when leaving batch mode: unticks every row and the header so no stale selection reaches
     * a later submit or reject.
     */
    private void selectAllFalse() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");

        for (int index = 0; index < entryEntity.size(); ++index) {
            model.setValue("selectcheck", false, index);
        }

        model.setValue("selectall", false);
        this.getView().updateView("personcartentity");
    }

    /**
     * Sets the header checkbox to true when every row is checked. An empty cart also counts as all
     * checked, since 0 equals 0.
     */
    private void isSelectAll() {
        int checkNum = 0;
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("personcartentity");

        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("selectcheck")) {
                ++checkNum;
            }
        }

        model.setValue("selectall", checkNum == entryEntity.size());
        this.getView().updateView("personcartentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        String currentShowTaskId = (String)this.getView().getPageCache().get("taskId");
        String taskStatus = "";
        if (HRStringUtils.isNotEmpty(currentShowTaskId)) {
            Long taskId = Long.parseLong(currentShowTaskId);
            DynamicObjectCollection entryCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("personcartentity");
            Optional<DynamicObject> taskObjOptional = entryCollection.stream()
                .filter((obj) -> {
                    return taskId.equals(obj.getLong("taskid"));
                }).findFirst();
            if (taskObjOptional.isPresent()) {
                DynamicObject taskObj = (DynamicObject)taskObjOptional.get();
                taskStatus = taskObj.getString("status");
            }
        }

        // Cancelling the filter or order popup closes both and writes the last applied choices
        // back into the sub-forms, discarding unapplied edits.
        if (HRStringUtils.equals(operateKey, "filter_cancel")) {
            this.closeFilterView("customcontrolap");
            this.closeFilterView("ordercontrolap");
            this.rollBackPrev();
        } else if (HRStringUtils.equals(operateKey, "filter_confirm")) {
            // A returned task's form is not saved before the cart is rebuilt by the new filter; an
            // open task's form is saved through invokeSaveOp.
            if (!FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                this.invokeSaveOp();
            }

            this.confirmFilter();
        } else if (HRStringUtils.equals(operateKey, "order_confirm")) {
            if (!FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                this.invokeSaveOp();
            }

            IPageCache pageCache = this.getPageCache();
            // Raised only for the duration of the rebuild, so an order change that leaves no rows
            // resets the filters instead of showing an empty cart.
            pageCache.put("isEmptyPage", "true");
            this.confirmOrder();
            pageCache.put("isEmptyPage", "false");
        } else if (HRStringUtils.equals(operateKey, "assindsubmit")) {
            // submitTask may cancel the operation through args when nothing valid is selected.
            this.submitTask(args);
        } else if (HRStringUtils.equals(operateKey, "reject")) {
            this.rejectTask();
        }

    }

    /**
     * Writes the snapshot taken by setPrevCache (or seeded by setInitCache) back into the order
     * and filter sub-forms. A null cached value clears the matching filter field.
     */
    private void rollBackPrev() {
        IPageCache pageCache = this.getPageCache();
        String orderPage = (String)pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        orderView.getModel().setValue("orderway", pageCache.get("prevOrderway"));
        orderView.getModel().setValue("ordersort", pageCache.get("prevOrdersort"));
        String filterPage = (String)pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        Object[] prevAdminOrgIds = this.getPrevIds(pageCache.get("prevAdminorg"));
        filterView.getModel().setValue("adminorg", prevAdminOrgIds);
        Object[] prevPositionIds = this.getPrevIds(pageCache.get("prevPosition"));
        filterView.getModel().setValue("position", prevPositionIds);
        Object[] prevPersonIds = this.getPrevIds(pageCache.get("prevPerson"));
        filterView.getModel().setValue("person", prevPersonIds);
        filterView.getModel().setValue("evalstatus", pageCache.get("prevEvalstatus"));
    }

    /**
     * Turns a JSON id array from the cache into an Object array for a multi-basedata field. A null
     * input returns null, which clears the field.
     */
    private Object[] getPrevIds(String prevVal) {
        if (prevVal == null) {
            return null;
        } else {
            List<Long> ids = (List)SerializationUtils.fromJsonString(prevVal, List.class);
            Object[] prevIds = new Object[ids.size()];

            for (int i = 0; i < prevIds.length; ++i) {
                prevIds[i] = ids.get(i);
            }

            return prevIds;
        }
    }

    /**
     * Saves the shown person's form first, then validates the checked rows. It opens the batch
     * reject dialog with each checked row's merged task ids as a JSON list of lists, for example
     * [[101, 102], [103]]. The dialog's close callback "epa_evalobj_reject" does the actual
     * rollback.
     */
    private void rejectTask() {
        this.invokeSaveOp();
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
        boolean checkFlag = this.rejectValidate(dynamicObjectCollection);
        if (checkFlag) {
            List<List<Long>> taskIdList = dynamicObjectCollection.stream().filter((dynamicObject) -> {
                return dynamicObject.getBoolean("selectcheck");
            }).map((dyc) -> {
                String mergeTaskIds = dyc.getString("mergetaskids");
                List<Long> taskIds = new ArrayList(10);
                String[] mergeTaskIdArr = mergeTaskIds.split(",");

                for (int i = 0; i < mergeTaskIdArr.length; ++i) {
                    Long taskId = Long.parseLong(mergeTaskIdArr[i]);
                    taskIds.add(taskId);
                }

                return taskIds;
            }).collect(Collectors.toList());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_batchreject");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
            showParameter.setHasRight(true);
            IPageCache pageCache = this.getPageCache();
            // The reject callback resets this to "false" and raises it again only around its own
            // refresh.
            pageCache.put("isEmptyPage", "true");
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_evalobj_reject"));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Blocks the reject when no row is checked, or when none of the checked rows is waiting or
     * processing. A mixed selection passes, and the callback reports the rows that cannot be
     * returned.
     */
    private Boolean rejectValidate(DynamicObjectCollection dynamicObjectCollection) {
        boolean checkFlag = true;
        List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter((dynamicObject1) -> {
            return dynamicObject1.getBoolean("selectcheck");
        }).collect(Collectors.toList());
        if (dynamicObjects.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ActEvalObjMultiPlugin_7", "opmc-epa-formplugin"));
            return false;
        } else {
            int notRejectNum = 0;

            for (DynamicObject dynamicObject : dynamicObjects) {
                if (!HRStringUtils
                    .equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.PROCESSING.getCode()) && !HRStringUtils
                    .equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.WAITING.getCode())) {
                    ++notRejectNum;
                }
            }

            if (notRejectNum == dynamicObjects.size()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回，请重新选择。", "ActEvalObjMultiPlugin_8", "opmc-epa-formplugin"));
                checkFlag = false;
            }

            return checkFlag;
        }
    }

    /**
     * Collects the checked rows' evaluation objects, a map from task id to object id, and a map
     * from task id to merged task ids. It cancels with a tip when nothing is checked or no checked
     * row is open. Otherwise it saves the shown open task's form and starts the background submit
     * job.
     */
    private void submitTask(BeforeDoOperationEventArgs args) {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection dynamicObjectCollection = billObj.getDynamicObjectCollection("personcartentity");
        List<Long> objIds = dynamicObjectCollection.stream().filter((dynamicObject1) -> {
            return dynamicObject1.getBoolean("selectcheck");
        }).map((dyc) -> {
            return dyc.getLong("evalobj.id");
        }).collect(Collectors.toList());
        Map<Long, Long> taskMap = new HashMap(16);
        Map<Long, String> mergeTaskMap = new HashMap(16);

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getBoolean("selectcheck")) {
                dynamicObject.getString("mergetaskids");
                long taskId = dynamicObject.getLong("taskid");
                // Rows with the same task id overwrite each other, so each task is submitted once.
                taskMap.put(taskId, dynamicObject.getLong("evalobj.id"));
                mergeTaskMap.put(taskId, dynamicObject.getString("mergetaskids"));
            }
        }

        if (ObjectUtils.isEmpty(taskMap.keySet())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ActEvalObjMultiPlugin_7", "opmc-epa-formplugin"));
            args.setCancel(true);
        } else {
            List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter((dynamicObject1) -> {
                return dynamicObject1.getBoolean("selectcheck");
            }).collect(Collectors.toList());
            int notSubmitNum = 0;

            for (DynamicObject dynamicObject : dynamicObjects) {
                if (!HRStringUtils
                    .equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.PROCESSING.getCode()) && !HRStringUtils
                    .equals(dynamicObject.getString("status"), FlowRuTaskStatusEnum.WAITING.getCode())) {
                    ++notSubmitNum;
                }
            }

            // Counts rows that are neither processing nor waiting; if all checked rows are such,
            // nothing is submitted.
            if (notSubmitNum == dynamicObjects.size()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("状态为“待评估、评估中”的任务才能提交。", "ActEvalObjMultiPlugin_9", "opmc-epa-formplugin"));
                args.setCancel(true);
            } else {
                String taskIdStr = (String)this.getPageCache().get("taskId");
                boolean iscotask = false;
                if (HRStringUtils.isNotEmpty(taskIdStr)) {
                    Long taskId = Long.valueOf(taskIdStr);
                    ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                    DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                    // The co-task flag passed to the job comes from the task shown in the embedded
                    // form, not from each checked row.
                    iscotask = taskObj.getBoolean("iscotask");
                    String taskStatus = taskObj.getString("taskstatus");
                    if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) || HRStringUtils
                        .equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                        // Saving the shown open form first lets the job see the user's latest
                        // edits for that person.
                        this.invokeSaveOp();
                    }
                }

                // The operation is not cancelled on this path, so the platform goes on with it
                // after the job form is dispatched.
                this.batchSubmitTask(objIds, taskMap, mergeTaskMap, iscotask);
            }
        }
    }

    /**
     * Saves the embedded person form through its own "save" operation, but only when the task
     * cached as "taskId" is still waiting or processing and the child view exists. The option
     * variables and the child's "isInvokeOperation" flag mark the save as one triggered from this
     * page.
     */
    private void invokeSaveOp() {
        String taskIdStr = (String)this.getPageCache().get("taskId");
        if (HRStringUtils.isNotEmpty(taskIdStr)) {
            Long taskId = Long.valueOf(taskIdStr);
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
            if (!HRObjectUtils.isEmpty(taskObj)) {
                String taskStatus = taskObj.getString("taskstatus");
                if (HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatus) || HRStringUtils
                    .equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatus)) {
                    String pageId = (String)this.getPageCache().get("children_page");
                    IFormView view = this.getView().getView(pageId);
                    if (!ObjectUtils.isEmpty(view)) {
                        view.getPageCache().put("isInvokeOperation", "true");
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("IS_NOT_SHOW_TASK_VALIDATE_TIPS", "true");
                        option.setVariableValue("BACKEN_SAVE", "true");
                        view.invokeOperation("save", option);
                    }
                }
            }
        }
    }

    /**
     * Starts the realtime background job that submits the selected evaluations as the current user
     * in the current language. Collections go in as base64 serialized parameters: object ids, task
     * map, merged-task map, cached indicator ids, must-input fields, the shown task id and the
     * import flags. The job form cannot be sent to the background or stopped, and its close
     * callback feeds the result back to closedCallBack.
     */
    private void batchSubmitTask(List<Long> objIds, Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap,
        Boolean iscotask) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epa");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.opmc.epa.business.task.SubmitBatchEvalObjTask");
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap(16);
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        params.put("taskMap", SerializationUtils.serializeToBase64(taskMap));
        String taskIndsCache = (String)this.getPageCache().get("taskIndscache");
        // The cached indicator map is passed as its JSON string, serialized again. Without a cache
        // value an empty string is sent.
        params.put("taskIndsList",
            HRStringUtils.isNotEmpty(taskIndsCache) ? SerializationUtils.serializeToBase64(taskIndsCache) : "");
        HashMap<Object, Object> mustInputFieldsMap = this.getMustInputFieldsMap();
        params.put("mustInputFields", SerializationUtils.serializeToBase64(mustInputFieldsMap));
        String currentShowTaskId = (String)this.getView().getPageCache().get("taskId");
        params.put("currentShowTaskId", SerializationUtils.serializeToBase64(currentShowTaskId));
        HashMap<String, Object> isAllImportIndicatorsMap = this.getIsAllImportIndicatorsMap();
        params.put("isAllImportIndicators", SerializationUtils.serializeToBase64(isAllImportIndicatorsMap));
        params.put("iscotask", iscotask);
        params.put("mergeTaskMap", SerializationUtils.serializeToBase64(mergeTaskMap));
        // Runs after "iscotask" was put as a raw Boolean; for a co-task page it overwrites that
        // parameter with a serialized "true".
        this.setCoTaskMapParams(taskMap, params);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "submit_task_close_back");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("绩效评估", "ActEvalObjMultiPlugin_10", "opmc-epa-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        ActivityJobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * When this page's cache says "iscotask" is "true", it passes the co-task entries whose key is
     * one of the submitted task ids. The mapping comes from the cached JSON "coTaskMap".
     */
    private void setCoTaskMapParams(Map<Long, Long> taskMap, Map<String, Object> params) {
        String iscotask = (String)this.getView().getPageCache().get("iscotask");
        Map<Long, Long> submitCoTaskMap = new HashMap(16);
        if (HRStringUtils.equals(iscotask, "true")) {
            params.put("iscotask", SerializationUtils.serializeToBase64("true"));
            String coTaskMapStr = (String)this.getView().getPageCache().get("coTaskMap");
            if (coTaskMapStr != null) {
                Map<Long, Long> coTaskMap = (Map)JSON.parseObject(coTaskMapStr, Map.class);

                for (Map.Entry<Long, Long> coTaskEntry : coTaskMap.entrySet()) {
                    if (taskMap.containsKey(coTaskEntry.getKey())) {
                        submitCoTaskMap.put(coTaskEntry.getKey(), coTaskEntry.getValue());
                    }
                }

                if (submitCoTaskMap != null) {
                    params.put("coTaskMap", SerializationUtils.serializeToBase64(submitCoTaskMap));
                }
            }
        }

    }

    /**
     * Gathers must-input field lists from the page cache for the submit job. It reads the three
     * fixed area keys plus every key starting with "NORMAREAMUST_" or "CUSTAREAMUST_", each value
     * parsed from a JSON array. Keys without a value are left out.
     */
    private HashMap<Object, Object> getMustInputFieldsMap() {
        HashMap<Object, Object> mustInputFieldsMap = new HashMap(16);
        List<String> cacheAreaKeys = this.getCacheAreaKeys();

        for (String cacheAreaKey : cacheAreaKeys) {
            String mustInputFieldsStr = (String) this.getPageCache().get(cacheAreaKey);
            if (mustInputFieldsStr != null) {
                List mustInputFields = (List) JSON.parseObject(mustInputFieldsStr, List.class);
                mustInputFieldsMap.put(cacheAreaKey, mustInputFields);
            }
        }

        Map<String, String> allPageCache = this.getPageCache().getAll();
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String normAreaKey = (String) pageCacheEntry.getKey();
                if (HRStringUtils.isNotEmpty(normAreaKey) && (normAreaKey.startsWith("NORMAREAMUST_") || normAreaKey
                    .startsWith("CUSTAREAMUST_"))) {
                    String normAreaValue = (String) pageCacheEntry.getValue();
                    if (HRStringUtils.isNotEmpty(normAreaValue)) {
                        List normAreaMustInputFields = (List) JSON.parseObject(normAreaValue, List.class);
                        mustInputFieldsMap.put(normAreaKey, normAreaMustInputFields);
                    }
                }
            }
        }

        return mustInputFieldsMap;
    }

    /**
     * Copies every "isAllImportIndicators_" cache entry as its raw string value, so the job
     * receives the flags exactly as cached.
     */
    private HashMap<String, Object> getIsAllImportIndicatorsMap() {
        HashMap<String, Object> isAllImportIndicatorsMap = new HashMap(16);
        Map<String, String> allPageCache = this.getPageCache().getAll();
        if (!HRObjectUtils.isEmpty(allPageCache)) {
            for (Map.Entry<String, String> pageCacheEntry : allPageCache.entrySet()) {
                String cacheKey = (String) pageCacheEntry.getKey();
                if (HRStringUtils.isNotEmpty(cacheKey) && cacheKey.startsWith("isAllImportIndicators_")) {
                    String value = (String) pageCacheEntry.getValue();
                    isAllImportIndicatorsMap.put(cacheKey, value);
                }
            }
        }

        return isAllImportIndicatorsMap;
    }

    /**
     * Fixed keys of the area must-input lists; removeCacheArea clears them and
     * getMustInputFieldsMap reads them.
     */
    private List<String> getCacheAreaKeys() {
        List<String> cacheAreaKeys = Arrays
            .asList("PLUS_MINUS_AREA_mustInputFields", "ATTACH_AREA_mustInputFields", "SUM_AREA_mustInputFields");
        return cacheAreaKeys;
    }

    /**
     * Order and filter confirmation both just rebuild the cart; the rebuild reads the confirmed
     * values straight from the order and filter sub-forms.
     */
    private void confirmOrder() {
        this.refreshBatchPersonCart();
    }

    private void confirmFilter() {
        this.refreshBatchPersonCart();
    }

    /**
     * Rebuilds the cart from fresh data. It reloads the merged tasks, keeps the four listable
     * statuses and narrows the filter form's choices. It applies the status filter, attaches ids
     * and person numbers for filtering and sorting, sorts per the order form, and hands the result
     * to setCartEntryAndCache. An empty result either resets the filters and rebuilds (while
     * "isEmptyPage" is "true") or shows the filter form's no-data state.
     */
    private void refreshBatchPersonCart() {
        this.canCelSplitPage();
        IPageCache pageCache = this.getPageCache();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String batchTaskId = (String)formShowParameter.getCustomParam("batchTaskId");
        Long aLong = Long.valueOf(batchTaskId);
        List<Map<String, Object>> maps = this.getTaskList(aLong);
        // The batch may have no tasks left for this user, for example after everything was
        // returned; the page then closes.
        if (ObjectUtils.isEmpty(maps)) {
            this.getView().showMessage(ResManager.loadKDString("该任务已失效", "ActEvalObjMultiPlugin_0", "opmc-epa-formplugin"));
            this.getView().close();
        } else {
            List<Long> taskIds = (List)maps.stream().map((map) -> {
                return map.get("taskId");
            }).collect(Collectors.toList());
            // isHasProcessingTask later uses this list to decide whether resetting the filters can
            // bring rows back.
            pageCache.put("taskIds", SerializationUtils.toJsonString(taskIds));
            List<String> statusList = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
            maps = maps.stream().filter((map) -> {
                return statusList.contains(map.get("taskStatus"));
            }).collect(Collectors.toList());
            String filterPage = (String)pageCache.get("filter_page");
            IFormView filterView = this.getView().getView(filterPage);
            // Recomputes the org, position and person id lists from the current tasks and limits
            // the filter form's lookups to them before the filter values are read.
            this.refreshFilter(maps, pageCache, filterView);
            DynamicObject filterDataEntity = filterView.getModel().getDataEntity();
            List<Long> actEvaObjId = (List)maps.stream().map((map) -> {
                return map.get("actEvaObjId");
            }).collect(Collectors.toList());
            String evalStatus = filterDataEntity.getString("evalstatus");
            if (HRStringUtils.isNotEmpty(evalStatus)) {
                // The filter stores its multi-select as a comma string; empty pieces are dropped
                // before setTaskStatus maps values such as "20" and "30" to status codes.
                String[] strings = evalStatus.split(",");
                ArrayList<String> list = new ArrayList(strings.length);
                Collections.addAll(list, strings);
                List<String> inds = list.stream().filter(HRStringUtils::isNotEmpty)
                    .collect(Collectors.toList());
                if (!ObjectUtils.isEmpty(inds)) {
                    List<String> status = new ArrayList(16);
                    this.setTaskStatus(inds, status);
                    // If no value maps to a known status, no status filter is applied and all four
                    // listable statuses stay.
                    if (!ObjectUtils.isEmpty(status)) {
                        actEvaObjId = (List)maps.stream()
                            .filter((obj) -> {
                                return status.contains((String)obj.get("taskStatus"));
                            })
                            .map((map) -> {
                                return map.get("actEvaObjId");
                            }).collect(Collectors.toList());
                        maps = maps.stream()
                            .filter((obj) -> {
                                return status.contains((String)obj.get("taskStatus"));
                            })
                            .collect(Collectors.toList());
                    }
                }
            }

            ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
            DynamicObject[] dynamicObjects = APPLICATION_SERVICE.queryById(
                "id,perffile,perffile.adminorg,perffile.position,affiliateadminorg,affiliateadminorg.index,person,empposrel,empposrel.position,empposrel.job",
                actEvaObjId);
            LinkedList<DynamicObject> actEvaObjs = new LinkedList();

            // Copies ids from each task's evaluation object onto its map for setCartEntryAndCache
            // and the sorts. "affiliateadminorgId" holds the perf file's admin org, the same id
            // the org filter compares. Tasks with no object keep 0 and an empty person number.
            for (int i = 0; i < maps.size(); ++i) {
                Long id = (Long)maps.get(i).get("actEvaObjId");
                String personNum = "";
                Long perffileId = 0L;
                Long affiliateadminorgId = 0L;
                Long positionId = 0L;
                Long personId = 0L;

                for (int j = 0; j < dynamicObjects.length; ++j) {
                    if (dynamicObjects[j].getLong("id") == id.longValue()) {
                        perffileId = dynamicObjects[j].getLong("perffile.id");
                        affiliateadminorgId = dynamicObjects[j].getLong("perffile.adminorg.id");
                        positionId = dynamicObjects[j].getLong("perffile.position.id");
                        personId = dynamicObjects[j].getLong("person.id");
                        if (dynamicObjects[j].get("person.number") != null) {
                            personNum = dynamicObjects[j].get("person.number").toString();
                        }

                        // Builds the object list in task order; an object shared by two merged
                        // rows is added twice.
                        actEvaObjs.add(dynamicObjects[j]);
                    }
                }

                maps.get(i).put("perffileId", perffileId);
                maps.get(i).put("affiliateadminorgId", affiliateadminorgId);
                maps.get(i).put("positionId", positionId);
                maps.get(i).put("personId", personId);
                maps.get(i).put("personNum", personNum);
            }
            // Refreshes the distribution panel from the same data before the cart is rebuilt.
            this.setLevelDistSummary();
            dynamicObjects = (DynamicObject[])actEvaObjs.toArray(new DynamicObject[actEvaObjs.size()]);
            List<Map<String, Object>> evaObjMapsOrder = this.getEvaObjMapsOrder(dynamicObjects, maps);
            if (!ObjectUtils.isEmpty(evaObjMapsOrder)) {
                this.setCartEntryAndCache(dynamicObjects, evaObjMapsOrder);
            } else {
                String isEmptyPage = (String)pageCache.get("isEmptyPage");
                // The recursive call is reached with the status filter cleared, so it lists every
                // listable task. The "isEmptyPage" flag stays "true" during it.
                if (HRStringUtils.equals(isEmptyPage, "true")) {
                    filterView.getModel().setValue("evalstatus", (Object)null);
                    this.getView().sendFormAction(filterView);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"btnbatch", "btncancel", "batchap", "havefilterap"});
                    this.getView().getParentView().getPageCache().put("is_batch", "");
                    this.refreshBatchPersonCart();
                    this.setBatch("0");
                } else if (!ObjectUtils.isEmpty(filterView)) {
                    // Outside submit, reject or order refreshes, an empty result only triggers the
                    // filter form's "nodata" operation and the current cart is left as it is.
                    filterView.invokeOperation("nodata");
                    this.getView().sendFormAction(filterView);
                }
            }

        }
    }

    /**
     * Limits the filter form's admin org, position and person lookups to the ids of the given
     * tasks, so only values that can match a row are offered.
     */
    private void refreshFilter(List<Map<String, Object>> maps, IPageCache pageCache, IFormView filterView) {
        this.setFilterCache(maps, pageCache);
        String orgIdStr = (String)pageCache.get("orgId");
        if (!StringUtils.isEmpty(orgIdStr)) {
            List<Long> orgIds = (List<Long>) JSONObject.parseArray(orgIdStr, Long.class);
            BasedataEdit adminOrgEdit = (BasedataEdit)filterView.getControl("adminorg");
            adminOrgEdit.setQFilter(new QFilter("id", "in", orgIds));
        }

        String positionIdStr = (String)pageCache.get("positionId");
        if (!StringUtils.isEmpty(positionIdStr)) {
            List<Long> positionIds = (List<Long>) JSONObject.parseArray(positionIdStr, Long.class);
            BasedataEdit positionEdit = (BasedataEdit)filterView.getControl("position");
            positionEdit.setQFilter(new QFilter("id", "in", positionIds));
        }

        String personIdStr = (String)pageCache.get("personId");
        if (!StringUtils.isEmpty(personIdStr)) {
            List<Long> personIds = (List<Long>) JSONObject.parseArray(personIdStr, Long.class);
            BasedataEdit personEdit = (BasedataEdit)filterView.getControl("person");
            personEdit.setQFilter(new QFilter("id", "in", personIds));
        }

    }

    /**
     * Sorts the task maps per the order form. Order way "20" sorts by position index, "30" by
     * admin org sort code, "40" by numeric status code, "50" by overall score and "60" by overall
     * level, each with person number as tie-breaker. An order sort of "20" then reverses the whole
     * list, tie-breaker included. An empty order way leaves the list unsorted but still subject to
     * reversal.
     */
    private List<Map<String, Object>> getEvaObjMapsOrder(DynamicObject[] dynamicObjects, List<Map<String, Object>> maps) {
        IPageCache pageCache = this.getPageCache();
        String orderPage = (String)pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        DynamicObject orderDataEntity = orderView.getModel().getDataEntity();
        String orderway = orderDataEntity.getString("orderway");
        String ordersort = orderDataEntity.getString("ordersort");
        if (HRStringUtils.isNotEmpty(orderway)) {
            List<Long> perffileId = Arrays.stream(dynamicObjects)
                .map((map) -> {
                    // Perf file ids of the evaluation objects, used to fetch position indexes or
                    // org sort codes in one query.
                    return (Long)map.get("perffile.id");
                }).collect(Collectors.toList());
            PerffileEntityService PERFFILE_ENTITY_SERVICE = new PerffileEntityService();
            switch (orderway) {
                case "20":
                    DynamicObject[] perffileOrderbyPosition = PERFFILE_ENTITY_SERVICE
                        .query("position,position.index", new QFilter[]{new QFilter("id", "in", perffileId)},
                            "position.index asc");

                    for (int i = 0; i < maps.size(); ++i) {
                        Long id = (Long)maps.get(i).get("perffileId");
                        // "-1" is the fallback for tasks whose perf file is missing or has no
                        // position index.
                        maps.get(i).put("positionIndex", "-1");

                        for (int j = 0; j < perffileOrderbyPosition.length; ++j) {
                            if (perffileOrderbyPosition[j].getLong("id") == id.longValue()) {
                                String positionIndex = "-1";
                                if (perffileOrderbyPosition[j].get("position.index") != null) {
                                    positionIndex = perffileOrderbyPosition[j].get("position.index").toString();
                                }

                                maps.get(i).put("positionIndex", positionIndex);
                            }
                        }
                    }

                    // Position indexes are compared as strings, with person number breaking ties.
                    maps = maps.stream()
                        .sorted(Comparator.comparing((Map<String, Object> o2) -> {
                            return o2.get("positionIndex").toString();
                        })
                            .thenComparing((o2) -> {
                                return o2.get("personNum").toString();
                            }))
                        .collect(Collectors.toList());
                    break;
                case "30":
                    DynamicObject[] perffileOrderbyAdminorg = PERFFILE_ENTITY_SERVICE
                        .query("adminorg,adminorg.sortcode", new QFilter[]{new QFilter("id", "in", perffileId)},
                            "adminorg.sortcode asc");

                    for (int i = 0; i < maps.size(); ++i) {
                        Long id = (Long)maps.get(i).get("perffileId");
                        // Same pattern as the position case: "-1" is the fallback when no sort
                        // code is found.
                        maps.get(i).put("adminorgSortcode", "-1");

                        for (int j = 0; j < perffileOrderbyAdminorg.length; ++j) {
                            if (perffileOrderbyAdminorg[j].getLong("id") == id.longValue()) {
                                String adminorgSortcode = "-1";
                                if (perffileOrderbyAdminorg[j].get("adminorg.sortcode") != null) {
                                    adminorgSortcode = perffileOrderbyAdminorg[j].get("adminorg.sortcode").toString();
                                }

                                maps.get(i).put("adminorgSortcode", adminorgSortcode);
                            }
                        }
                    }

                    maps = maps.stream()
                        .sorted(Comparator.comparing((Map<String, Object> o2) -> {
                            return o2.get("adminorgSortcode").toString();
                        })
                            .thenComparing((o2) -> {
                                return o2.get("personNum").toString();
                            }))
                        .collect(Collectors.toList());
                    break;
                case "40":
                    maps = maps.stream()
                        .sorted(Comparator.comparing((Map<String, Object> o2) -> {
                            // Status codes are parsed as integers, so they must be numeric
                            // strings.
                            return Integer.parseInt(o2.get("taskStatus").toString());
                        })
                            .thenComparing((o2) -> {
                                return o2.get("personNum").toString();
                            }))
                        .collect(Collectors.toList());
                    break;
                case "50":
                    // Adds an "ose" value to every map before sorting; maps still without one sort
                    // as 0.
                    maps = this.getOseOrderMaps(maps, ordersort);
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2) -> {
                        return new BigDecimal(o2.get("ose") == null ? "0" : o2.get("ose").toString());
                    }).thenComparing((o2) -> {
                        return o2.get("personNum").toString();
                    })).collect(Collectors.toList());
                    break;
                case "60":
                    // Adds an integer "ole" rank to every map; a missing one sorts as 0.
                    maps = this.getOleOrderMaps(maps, ordersort);
                    maps = maps.stream().sorted(Comparator.comparing((Map<String, Object> o2) -> {
                        return Integer.parseInt(o2.get("ole") == null ? "0" : o2.get("ole").toString());
                    }).thenComparing((o2) -> {
                        return o2.get("personNum").toString();
                    })).collect(Collectors.toList());
                    break;
                default:
                    break;
            }
        }

        // The descending choice is applied last, after the ascending sort above.
        if (ordersort.equals("20")) {
            Collections.reverse(maps);
        }

        return maps;
    }

    /**
     * Puts each task's overall score on its map for sorting. Tasks with a summary record get its
     * score. Tasks without one get one more than the highest score for ascending order ("10"), or
     * one less than the lowest otherwise. Example: scores 80 and 92 give 93 ascending or 79
     * descending, which after reversal also lands at the end.
     */
    private List<Map<String, Object>> getOseOrderMaps(List<Map<String, Object>> maps, String ordersort) {
        List<Long> taskIds = maps.stream().map((o1) -> {
            return Long.valueOf(o1.get("taskId").toString());
        }).collect(Collectors.toList());
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);

        for (int i = 0; i < maps.size(); ++i) {
            String taskId = maps.get(i).get("taskId").toString();
            if (!HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) && sumAreaEvalRecordObjs.length > 0) {
                // tasks without a record sort after (ascending) or before (descending) all recorded ones
                Optional max;
                // The fallback is computed per task from all records, and then replaced below when
                // the task has its own record with a score.
                if (ordersort.equals("10")) {
                    max = Arrays.stream(sumAreaEvalRecordObjs).max(Comparator.comparing((o1) -> {
                        return new BigDecimal(o1.get("ose") == null ? "0" : o1.get("ose").toString());
                    }));
                    maps.get(i).put("ose", new BigDecimal(((DynamicObject)max.get()).get("ose") == null ? 0 :
                        ((DynamicObject)max.get()).getInt("ose") + 1));
                } else {
                    max = Arrays.stream(sumAreaEvalRecordObjs).min(Comparator.comparing((o1) -> {
                        return new BigDecimal(o1.get("ose") == null ? "0" : o1.get("ose").toString());
                    }));
                    maps.get(i).put("ose", new BigDecimal(((DynamicObject)max.get()).get("ose") == null ? 0 :
                        ((DynamicObject)max.get()).getInt("ose") - 1));
                }

                for (int j = 0; j < sumAreaEvalRecordObjs.length; ++j) {
                    DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[j];
                    String sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getString("flowrutask.id");
                    // Record and task ids are compared as strings here.
                    if (HRStringUtils.equals(taskId, sumAreaEvalRecordTaskId)) {
                        BigDecimal ose = sumAreaEvalRecordObj.getBigDecimal("ose");
                        if (ose != null) {
                            maps.get(i).put("ose", ose);
                        }
                    }
                }
            }
        }

        return maps;
    }

    /**
     * Puts an integer level rank on each map for sorting. It starts at -1 and is replaced by a
     * fallback past the last level index (ascending) or -1 (otherwise). A
     * task whose record level matches one of the summary performance-level items gets that item's
     * index in the list.
     */
    private List<Map<String, Object>> getOleOrderMaps(List<Map<String, Object>> maps, String ordersort) {
        List<Long> taskIds = maps.stream().map((o2) -> {
            return Long.valueOf(o2.get("taskId").toString());
        }).collect(Collectors.toList());
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        String sumperflevel = (String)this.getPageCache().get("sumperflevel");
        List<ComboItem> perfLevelItems = null;
        if (!HRStringUtils.isEmpty(sumperflevel)) {
            perfLevelItems = APP_SERVICE.queryPerfLevelItemByLevel(Long.valueOf(sumperflevel));
        }

        for (int i = 0; i < maps.size(); ++i) {
            String taskId = maps.get(i).get("taskId").toString();
            maps.get(i).put("ole", -1);
            if (!HRObjectUtils.isEmpty(sumAreaEvalRecordObjs) && sumAreaEvalRecordObjs.length > 0) {
                Optional min;
                if (ordersort.equals("10")) {
                    min = Arrays.stream(sumAreaEvalRecordObjs).max(Comparator.comparing((o2) -> {
                        return o2.get("ole") == null ? 0 : o2.getInt("ole");
                    }));
                    maps.get(i).put("ole", perfLevelItems == null ? 0 : perfLevelItems.size());
                } else {
                    min = Arrays.stream(sumAreaEvalRecordObjs).min(Comparator.comparing((o2) -> {
                        return o2.get("ole") == null ? 0 : o2.getInt("ole");
                    }));
                    maps.get(i).put("ole", -1);
                }

                for (int j = 0; j < sumAreaEvalRecordObjs.length; ++j) {
                    DynamicObject sumAreaEvalRecordObj = sumAreaEvalRecordObjs[j];
                    String sumAreaEvalRecordTaskId = sumAreaEvalRecordObj.getString("flowrutask.id");
                    if (HRStringUtils.equals(taskId, sumAreaEvalRecordTaskId)) {
                        String ole = sumAreaEvalRecordObj.getString("ole");
                        if (perfLevelItems != null && perfLevelItems.size() > 0) {
                            for (int m = 0; m < perfLevelItems.size(); ++m) {
                                ComboItem perfLevelItem = (ComboItem)perfLevelItems.get(m);
                                if (HRStringUtils.equals(ole, perfLevelItem.getValue())) {
                                    // The rank becomes the position of the level in the item list,
                                    // so the order follows the level list rather than the stored
                                    // level values.
                                    maps.get(i).put("ole", m);
                                }
                            }
                        }
                    }
                }
            }
        }

        return maps;
    }

    /**
     * Translates filter status values into task status codes: "20" waiting, "30" processing, "40"
     * processed, "80" returned. Other values are ignored.
     */
    private void setTaskStatus(List<String> inds, List<String> status) {
        if (inds.contains("20")) {
            status.add(FlowRuTaskStatusEnum.WAITING.getCode());
        }

        if (inds.contains("30")) {
            status.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        }

        if (inds.contains("40")) {
            status.add(FlowRuTaskStatusEnum.PROCESSED.getCode());
        }

        if (inds.contains("80")) {
            status.add(FlowRuTaskStatusEnum.RETURNED.getCode());
        }

    }

    /**
     * Applies the filter form's org, position and person selections to both the object list and
     * the task maps, then fills the cart or handles an empty result. Non-empty results snapshot
     * the applied choices, rebuild rows, open the first person and close both popups. Empty
     * results either reset the filters to open tasks and rebuild, or show "nodata". In both cases
     * the distribution panel, batch buttons and header checkbox are refreshed afterwards.
     */
    private void setCartEntryAndCache(DynamicObject[] dynamicObjects, List<Map<String, Object>> maps) {
        IPageCache pageCache = this.getPageCache();
        IDataModel model = this.getModel();
        String filterPage = (String)pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject dataEntity = filterView.getModel().getDataEntity();
        List<DynamicObject> collect = Arrays.stream(dynamicObjects).collect(Collectors.toList());
        List<String> inds = new ArrayList(16);
        String evalStatus = dataEntity.getString("evalstatus");
        if (HRStringUtils.isNotEmpty(evalStatus)) {
            String[] strings = evalStatus.split(",");
            ArrayList<String> list = new ArrayList(strings.length);
            Collections.addAll(list, strings);
            inds = list.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        }

        DynamicObjectCollection orGs = dataEntity.getDynamicObjectCollection("adminorg");
        if (!ObjectUtils.isEmpty(orGs)) {
            List<Long> orgId = orGs.stream().map((org) -> {
                // Multi-basedata rows hold the chosen id under "fbasedataid.id".
                return org.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            collect = collect.stream().filter((dynamicObject) -> {
                return orgId.contains(dynamicObject.getLong("perffile.adminorg.id"));
            }).collect(Collectors.toList());
            maps = maps.stream().filter((map) -> {
                // Compares with the perf file's admin org id stored by refreshBatchPersonCart
                // under "affiliateadminorgId".
                return orgId.contains(map.get("affiliateadminorgId"));
            }).collect(Collectors.toList());
        }

        DynamicObjectCollection positons = dataEntity.getDynamicObjectCollection("position");
        if (!ObjectUtils.isEmpty(positons)) {
            List<Long> positionId = positons.stream().map((position) -> {
                return position.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            collect = collect.stream().filter((dynamicObject) -> {
                return positionId.contains(dynamicObject.getLong("perffile.position.id"));
            }).collect(Collectors.toList());
            maps = maps.stream().filter((map) -> {
                return positionId.contains(map.get("positionId"));
            }).collect(Collectors.toList());
        }

        DynamicObjectCollection persons = dataEntity.getDynamicObjectCollection("person");
        if (!ObjectUtils.isEmpty(persons)) {
            List<Long> personId = persons.stream().map((person) -> {
                return person.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            collect = collect.stream().filter((dynamicObject) -> {
                return personId.contains(dynamicObject.getLong("person.id"));
            }).collect(Collectors.toList());
            maps = maps.stream().filter((map) -> {
                return personId.contains(map.get("personId"));
            }).collect(Collectors.toList());
        }

        // Emptiness is judged on the object list, while rows are built from the maps filtered in
        // the same way.
        if (collect.size() > 0) {
            Boolean haveFilter = Boolean.FALSE;
            // The "filter applied" marker is shown when any org, position, person or status filter
            // value is set.
            if (!ObjectUtils.isEmpty(orGs) || !ObjectUtils.isEmpty(positons) || !ObjectUtils.isEmpty(persons) || !ObjectUtils.isEmpty(inds)) {
                haveFilter = Boolean.TRUE;
            }

            // The snapshot is taken only after a filter produced rows, so cancelling later returns
            // to the last filter that showed something.
            this.setPrevCache();
            this.setPersonEntry(maps, model, collect);
            this.selectPerson(0);
            this.closeFilterView("customcontrolap");
            this.closeFilterView("ordercontrolap");
            this.getView().setVisible(haveFilter, new String[]{"havefilterap"});
        } else {
            String isEmptyPage = (String)pageCache.get("isEmptyPage");
            // After submit, reject or an order change, if some task is still open, the filters
            // reset to the open-status default and the cart is rebuilt. Without open tasks, it
            // falls through to "nodata".
            if (HRStringUtils.equals(isEmptyPage, "true") && this.isHasProcessingTask()) {
                filterView.getModel().setValue("adminorg", (Object)null);
                filterView.getModel().setValue("position", (Object)null);
                filterView.getModel().setValue("person", (Object)null);
                filterView.getModel().setValue("evalstatus", "20,30");
                this.getView().sendFormAction(filterView);
                this.getView().getParentView().getPageCache().put("is_batch", "");
                this.refreshBatchPersonCart();
            } else if (!ObjectUtils.isEmpty(filterView)) {
                filterView.invokeOperation("nodata");
                this.getView().sendFormAction(filterView);
            }
        }

        this.setLevelDistSummary();
        this.initBatchPersonCart();
        this.isSelectAll();
    }

    /**
     * True when any task id cached under "taskIds" by refreshBatchPersonCart is currently waiting
     * or processing. Without a cached list the answer is false.
     */
    private boolean isHasProcessingTask() {
        boolean flag = false;
        String taskIds = (String)this.getPageCache().get("taskIds");
        if (taskIds != null) {
            List<Long> taskIdList = (List)SerializationUtils.fromJsonString(taskIds, List.class);
            ActEvalObjOverallApplicationService APPEVALOBJOVER_SERVICE = new ActEvalObjOverallApplicationService();
            Map<Long, String> taskStatusMap = APPEVALOBJOVER_SERVICE.queryTaskStatusMap(taskIdList);
            List<String> processingCode = Arrays
                .asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode());

            for (Map.Entry<Long, String> taskEntry : taskStatusMap.entrySet()) {
                String taskStatus = (String) taskEntry.getValue();
                if (processingCode.contains(taskStatus)) {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * Snapshots the filter form's current org, position and person ids (null when none), its
     * status value, and the order form's way and sort into the "prev*" keys that rollBackPrev
     * restores.
     */
    private void setPrevCache() {
        IPageCache pageCache = this.getPageCache();
        String filterPage = (String)pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        DynamicObject filterDataEntity = filterView.getModel().getDataEntity();
        String adminOrgIdStr = null;
        DynamicObjectCollection adminOrgIds = filterDataEntity.getDynamicObjectCollection("adminorg");
        if (!ObjectUtils.isEmpty(adminOrgIds)) {
            List<Long> adminOrgId = adminOrgIds.stream().map((adminOrg) -> {
                return adminOrg.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            adminOrgIdStr = SerializationUtils.toJsonString(adminOrgId);
        }

        pageCache.put("prevAdminorg", adminOrgIdStr);
        String positionIdStr = null;
        DynamicObjectCollection positions = filterDataEntity.getDynamicObjectCollection("position");
        if (!ObjectUtils.isEmpty(positions)) {
            List<Long> positionId = positions.stream().map((position) -> {
                return position.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            positionIdStr = SerializationUtils.toJsonString(positionId);
        }

        pageCache.put("prevPosition", positionIdStr);
        String personIdStr = null;
        DynamicObjectCollection persons = filterDataEntity.getDynamicObjectCollection("person");
        if (!ObjectUtils.isEmpty(persons)) {
            List<Long> personId = persons.stream().map((person) -> {
                return person.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            personIdStr = SerializationUtils.toJsonString(personId);
        }

        pageCache.put("prevPerson", personIdStr);
        String evalStatus = filterView.getModel().getValue("evalstatus") == null ? null :
            filterView.getModel().getValue("evalstatus").toString();
        pageCache.put("prevEvalstatus", evalStatus);
        String orderPage = (String)pageCache.get("order_page");
        IFormView orderView = this.getView().getView(orderPage);
        pageCache.put("prevOrderway", orderView.getModel().getValue("orderway").toString());
        pageCache.put("prevOrdersort", orderView.getModel().getValue("ordersort").toString());
    }

    /**
     * Rebuilds the cart rows from the filtered, sorted maps, matching each to its evaluation
     * object by id. It records "isHideBtnBatch" as "true" when no listed task is waiting or
     * processing, which initBatchPersonCart uses to hide batch controls.
     */
    private void setPersonEntry(List<Map<String, Object>> maps, IDataModel model, List<DynamicObject> collect) {
        List<Long> taskIds = (List)maps.stream().map((map) -> {
            return map.get("taskId");
        }).collect(Collectors.toList());

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject[] sumAreaEvalRecordObjs = APP_SERVICE.querySumAreaEvalRecordByTaskIds(taskIds);
        model.deleteEntryData("personcartentity");
        model.batchCreateNewEntryRow("personcartentity", maps.size());
        boolean isHideBtnBatch = true;
        int curIndex = 0;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String batchTaskIdStr = (String)formShowParameter.getCustomParam("batchTaskId");
        Long batchTaskId = Long.valueOf(batchTaskIdStr);
        // A fresh merged task list supplies each row's merged task ids, which the sorted maps may
        // not carry in the same form.
        List<Map<String, Object>> batchTaskDetaiList = this.getTaskList(batchTaskId);

        for (int index = 0; index < maps.size(); ++index) {
            Map<String, Object> dynamicObjMap = (Map)maps.get(index);
            Long taskId = (Long)dynamicObjMap.get("taskId");
            Long actEvaObjId = (Long)dynamicObjMap.get("actEvaObjId");
            String taskStatusStr = (String)dynamicObjMap.get("taskStatus");
            if (HRStringUtils.equals(FlowRuTaskStatusEnum.PROCESSING.getCode(), taskStatusStr) ||
                HRStringUtils.equals(FlowRuTaskStatusEnum.WAITING.getCode(), taskStatusStr)) {
                isHideBtnBatch = false;
            }

            DynamicObject actEvaObj = (DynamicObject)collect.stream().filter((s) -> {
                // The boxed id is unboxed, so ids are compared by value.
                return s.getLong("id") == actEvaObjId;
            }).findFirst().orElse(null);
            if (actEvaObj != null) {
                model.setValue("person", actEvaObj.getLong("person.id"), curIndex);
                model.setValue("personnamelab", actEvaObj.getString("perffile.name"), curIndex);
                model.setValue("evalobj", actEvaObjId, curIndex);
                model.setValue("taskid", taskId, curIndex);
                String taskStatus = this.getAssessStatus(taskStatusStr);
                model.setValue("status", taskStatusStr, curIndex);
                boolean isRollBacked = (boolean)(Boolean)maps.get(index).get("isrollbacked");
                if (isRollBacked) {
                    this.setOseAndOle(sumAreaEvalRecordObjs, taskId, model, curIndex);
                } else {
                    model.setValue("isshowassessstatus", "1", curIndex);
                }

                model.setValue("assessstatuslab", taskStatus, curIndex);
                Map<String, Object> taskDetail =
                    batchTaskDetaiList.stream().filter((obj) -> {
                        return taskId.equals((Long) obj.get("taskId"));
                    }).findFirst().orElse(null);
                // A row whose task is missing from the fresh list gets no merged ids.
                if (taskDetail != null) {
                    List<Long> mergeTaskIdList = (List)taskDetail.get("mergeTaskIds");
                    String mergeTaskIds = (String)mergeTaskIdList.stream().map((obj) -> {
                        return obj.toString();
                    }).collect(Collectors.joining(","));
                    model.setValue("mergetaskids", mergeTaskIds, curIndex);
                }

                model.setValue("headsculpture",
                    HRImageUrlUtil.getImageFullUrl(String.valueOf(actEvaObj.getString("person.headsculpture"))), curIndex);
                ++curIndex;
            }
        }

        if (isHideBtnBatch) {
            this.getPageCache().put("isHideBtnBatch", "true");
        } else {
            this.getPageCache().put("isHideBtnBatch", "false");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IPageCache pageCache = this.getPageCache();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        if ("submit_task_close_back".equals(actionId)) {
            // A job closed without a result map, or without "taskinfo", leaves the page as it is.
            if (ObjectUtils.isEmpty(returnData) || !(returnData instanceof Map)) {
                return;
            }

            Map<String, Object> resultMap = (Map)returnData;
            if (!resultMap.containsKey("taskinfo")) {
                return;
            }

            JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
            // The job result nests a JSON string under "data" holding "failMap", "success" and
            // "total".
            JSONObject resultData = JSONObject.parseObject((String)taskInfo.get("data"));
            Map<String, Object> failMap = (Map)resultData.get("failMap");
            Integer success = (Integer)resultData.get("success");
            Integer total = (Integer)resultData.get("total");
            IFormView view = this.getView();
            this.showBatchForm(total, success, failMap);
            pageCache.put("isEmptyPage", "true");
            // Runs the "refresh_entry" operation with "isEmptyPage" raised, so afterDoOperation
            // rebuilds the cart and an empty result resets filters instead of showing no data.
            view.invokeOperation("refresh_entry");
            pageCache.put("isEmptyPage", "false");
            view.sendFormAction(view);
        } else if ("epa_evalobj_reject".equals(actionId)) {
            IFormView view = this.getView();
            view.setStatus(OperationStatus.EDIT);
            pageCache.put("isEmptyPage", "false");
            // A dialog closed without returned data means the user cancelled, and nothing is
            // rolled back.
            if (!HRObjectUtils.isEmpty(returnData)) {
                Map<String, Object> data = (Map)returnData;
                List<Long> taskIdList = new ArrayList(10);
                String reason = (String)data.get("reason");
                DynamicObject billObj = this.getModel().getDataEntity(true);
                DynamicObjectCollection dynamicObjectCollection = billObj
                    .getDynamicObjectCollection("personcartentity");
                List<DynamicObject> dynamicObjects = dynamicObjectCollection.stream().filter((dynamicObject1) -> {
                    return dynamicObject1.getBoolean("selectcheck");
                }).collect(Collectors.toList());
                List<String> processedList = new ArrayList(10);
                List<String> returnedList = new ArrayList(10);
                List<String> expiredList = new ArrayList(10);
                List<Long> selectedTaskIdList = dynamicObjects.stream().map((dynamicObject1) -> {
                    return dynamicObject1.getLong("taskid");
                }).collect(Collectors.toList());
                ActEvalObjOverallApplicationService APPEVALOBJOVER_SERVICE = new ActEvalObjOverallApplicationService();
                // Statuses are re-read now, since tasks may have changed while the reason dialog
                // was open.
                Map<Long, String> taskStatusMap = APPEVALOBJOVER_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                List<List<Long>> mergeTaskIdList = new ArrayList(10);

                for (DynamicObject dynamicObject : dynamicObjects) {
                    String name = dynamicObject.getString("evalobj.perffile.name");
                    String number = dynamicObject.getString("person.number");
                    long taskId = dynamicObject.getLong("taskid");
                    String taskStatus = taskStatusMap.get(taskId);
                    // Processed, returned and expired tasks each get a message with name and
                    // person number. Every other status is queued for rollback with its merged
                    // task ids.
                    if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                        processedList.add(ResManager.loadKDString("{0}（{1}）：任务状态为“已完成”。", "ActEvalObjMultiPlugin_11",
                            "opmc-epa-formplugin", new Object[]{name, number}));
                    } else if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.RETURNED.getCode())) {
                        returnedList.add(
                            ResManager.loadKDString("{0}（{1}）：任务状态为“已退回”，不支持退回操作。", "ActEvalObjMultiPlugin_12",
                                "opmc-epa-formplugin", new Object[]{name, number}));
                    } else if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                        expiredList.add(ResManager.loadKDString("{0}（{1}）：任务状态为“已失效”。", "ActEvalObjMultiPlugin_13",
                            "opmc-epa-formplugin", new Object[]{name, number}));
                    } else {
                        taskIdList.add(taskId);
                        String mergeTaskIdStr = dynamicObject.getString("mergetaskids");
                        List<String> taskIdStrList = Arrays.asList(mergeTaskIdStr.split(","));
                        List<Long> taskIds = taskIdStrList.stream()
                            .map((obj) -> {
                                return Long.parseLong(obj);
                            }).collect(Collectors.toList());
                        mergeTaskIdList.add(taskIds);
                    }
                }

                DynamicObject taskObj = APP_SERVICE.queryTaskInfo((Long)selectedTaskIdList.get(0));
                // The cross-evaluation flag is taken from the first selected task and applies to
                // the whole selection.
                boolean isCrossEvaluate = taskObj.getBoolean("iscrossevaluate");
                List<String> errorList = new ArrayList(16);
                if (isCrossEvaluate) {
                    String taskIndsCache = (String)this.getPageCache().get("taskIndscache");
                    Map<Long, List<Long>> taskIndsMap = new HashMap(10);
                    if (HRStringUtils.isNotEmpty(taskIndsCache)) {
                        taskIndsMap = (Map)JSON.parse(taskIndsCache);
                    }

                    Map<Long, Long> taskMap = dynamicObjects.stream()
                        .collect(Collectors.toMap((x) -> {
                            return x.getLong("taskid");
                        }, (y) -> {
                            return y.getLong("evalobj.id");
                        }, (v1, v2) -> {
                            return v2;
                        }));
                    Map<Long, String> mergeTaskMap = dynamicObjects.stream()
                        .collect(Collectors.toMap((x) -> {
                            return x.getLong("taskid");
                        }, (y) -> {
                            return y.getString("mergetaskids");
                        }, (v1, v2) -> {
                            return v2;
                        }));
                    List<Map<String, Object>> errorCheckIndMsgList = APP_SERVICE
                        .batchCheckIndicatorOfCross(taskMap, mergeTaskMap, taskIndsMap);
                    // Messages are kept only for tasks both selected and queued. Any merged list
                    // containing a failing task id is dropped from the rollback, and those ids
                    // leave the queue.
                    if (!errorCheckIndMsgList.isEmpty()) {
                        List<String> errorMsgList = (List)errorCheckIndMsgList.stream()
                            .filter((obj) -> {
                                return selectedTaskIdList.contains((Long)obj.get("taskId")) && taskIdList
                                    .contains((Long)obj.get("taskId"));
                            })
                            .map((obj) -> {
                                return obj.get("errorMsg");
                            }).collect(Collectors.toList());
                        if (!errorMsgList.isEmpty()) {
                            errorList.addAll(errorMsgList);
                        }

                        List<Long> errorTaskIdList = errorCheckIndMsgList.stream().map((obj) -> {
                            return (Long)obj.get("taskId");
                        }).collect(Collectors.toList());
                        if (!errorTaskIdList.isEmpty()) {
                            List<List<Long>> filteredTaskIdList = mergeTaskIdList.stream().filter((list) -> {
                                return !list.stream().anyMatch(errorTaskIdList::contains);
                            }).collect(Collectors.toList());
                            mergeTaskIdList.clear();
                            mergeTaskIdList.addAll(filteredTaskIdList);
                            taskIdList.removeAll(errorTaskIdList);
                        }
                    }
                }

                // With any failure the remaining queued tasks are still rolled back. Example: 5
                // selected, 1 processed and 1 indicator error gives total 5 and success 3 in the
                // result form.
                if (!returnedList.isEmpty() || !processedList.isEmpty() || !expiredList
                    .isEmpty() || !errorList.isEmpty()) {
                    if (!taskIdList.isEmpty()) {
                        List<RollbackParamBo> rollbackParamBoList = this
                            .assembleRollbackParam(mergeTaskIdList, reason);
                        APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                    }

                    Map<String, Object> failMap = new HashMap(16);
                    failMap.put("processed", processedList);
                    failMap.put("returned", returnedList);
                    failMap.put("expired", expiredList);
                    failMap.put("errorList", errorList);
                    int success = dynamicObjects.size() - processedList.size() - returnedList.size() - expiredList
                        .size() - errorList.size();
                    this.showBatchForm(dynamicObjects.size(), success, failMap);
                } else {
                    // No failures: every queued merged list is rolled back and a plain success tip
                    // is shown.
                    List<RollbackParamBo> rollbackParamBoList = this.assembleRollbackParam(mergeTaskIdList, reason);
                    APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBoList);
                    this.getView()
                        .showSuccessNotification(
                            ResManager.loadKDString("退回成功", "ActEvalObjMultiPlugin_14", "opmc-epa-formplugin"));
                }

                pageCache.put("isEmptyPage", "true");
                view.invokeOperation("refresh_entry");
                pageCache.put("isEmptyPage", "false");
            }
        }

    }

    /**
     * Builds one rollback request per merged list, using the first task's process and node.
     * Whether a request carries merged task ids or a single task id is decided from the size of
     * its own list. Example: [[5, 6], [7]] gives a merged request with ids [5, 6] and a single
     * request with id 7.
     */
    private List<RollbackParamBo> assembleRollbackParam(List<List<Long>> taskIdList, String reason) {
        List<RollbackParamBo> rollbackParamBoList = new ArrayList(10);
        this.getView().getFormShowParameter();
        List<Long> firstTaskList = (List)taskIdList.get(0);
        List<Long> taskList = new ArrayList(10);

        for (List<Long> taskItemList : taskIdList) {
            taskList.addAll(taskItemList);
        }

        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // All task ids are fetched in one query and indexed by id for the per-list lookups below.
        DynamicObject[] taskInfo = APP_SERVICE.queryTaskInfos(taskList);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskInfo)
            .collect(Collectors.toMap((x) -> {
                return x.getLong("id");
            }, Function.identity()));

        for (int i = 0; i < taskIdList.size(); ++i) {
            List<Long> mergeTaskIds = (List)taskIdList.get(i);
            Long fTaskId = (Long)mergeTaskIds.get(0);
            DynamicObject fTaskObj = (DynamicObject)taskMap.get(fTaskId);
            Long ruProcId = fTaskObj.getLong("flowruproc.id");
            Long ruNodeId = fTaskObj.getLong("flowrunode.id");
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(ruProcId);
            rollbackParamBo.setRuNodeId(ruNodeId);
            rollbackParamBo.setRollbackType("2");
            if (mergeTaskIds.size() > 1) {
                rollbackParamBo.setMergeTask(true);
                rollbackParamBo.setMergeTaskIds(mergeTaskIds);
            } else {
                rollbackParamBo.setMergeTask(false);
                rollbackParamBo.setRuTaskId((Long)mergeTaskIds.get(0));
            }

            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }

        return rollbackParamBoList;
    }

    /**
     * Shows a success tip when every item succeeded. Otherwise it opens a fixed-size modal listing
     * processed, returned and expired messages first, then the optional "errorList",
     * "validateMustList" and "notEvalList" entries when present.
     */
    private void showBatchForm(int total, int success, Map<String, Object> failMap) {
        if (total == success) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "ActEvalObjMultiPlugin_15", "opmc-epa-formplugin"));
        } else {
            List<String> processedList = (List)failMap.get("processed");
            List<String> returnedList = (List)failMap.get("returned");
            List<String> expiredList = (List)failMap.get("expired");
            List<String> failList = Stream.concat(processedList.stream(), returnedList.stream())
                .collect(Collectors.toList());
            failList.addAll(expiredList);
            if (failMap.get("errorList") != null) {
                List<String> errorList = (List)failMap.get("errorList");
                failList.addAll(errorList);
            }

            if (failMap.get("validateMustList") != null) {
                List<String> validateMustList = (List)failMap.get("validateMustList");
                failList.addAll(validateMustList);
            }

            if (failMap.get("notEvalList") != null) {
                List<String> notEvalList = (List)failMap.get("notEvalList");
                failList.addAll(notEvalList);
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("total", total);
            formShowParameter.setCustomParam("success", success);
            formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("epa_evaloverall_batchmsg");
            formShowParameter.setHasRight(true);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("460px");
            styleCss.setHeight("294px");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            this.getView().showForm(formShowParameter);
        }

    }

    private void initBatchPersonCart() {
        // An empty "is_batch" flag in the parent view means normal mode: batch controls are hidden
        // and every row is unmarked. Otherwise batch mode is shown and the flag is rewritten as
        // "true".
        if (HRStringUtils.isEmpty((String)this.getView().getParentView().getPageCache().get("is_batch"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel", "selectcheckap", "batchap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnbatch"});
            this.getView().updateView("personcartentity");
            this.setBatch("0");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btncancel", "selectcheckap", "batchap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnbatch"});
            this.setBatch("1");
            this.getView().getParentView().getPageCache().put("is_batch", Boolean.TRUE.toString());
        }

        String isHideBtnBatch = (String)this.getPageCache().get("isHideBtnBatch");
        // Overrides both branches: with no open task listed, batch submit or reject would have
        // nothing to act on, so every batch control is hidden.
        if (HRStringUtils.equals(isHideBtnBatch, "true")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnbatch", "btncancel", "batchap"});
            this.setBatch("0");
        }

    }

    /**
     * Sends the custom control a "show" value of "false". A new Date is added each time, so every
     * payload differs from the previous one.
     */
    private void closeFilterView(String customcontrolKey) {
        CustomControl customcontrol = (CustomControl)this.getView().getControl(customcontrolKey);
        Map<String, Object> map = new HashMap();
        map.put("show", "false");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (HRStringUtils.equals(e.getKey(), "customcontrolap")) {
            if (HRStringUtils.equals((String)e.getEventArgs(), "false")) {
                this.openFilterView("customcontrolap");
                this.closeFilterView("ordercontrolap");
                this.reloadFilterView();
            } else {
                this.closeFilterView("customcontrolap");
            }
        } else if (HRStringUtils.equals(e.getKey(), "ordercontrolap")) {
            if (HRStringUtils.equals((String)e.getEventArgs(), "false")) {
                this.openFilterView("ordercontrolap");
                this.closeFilterView("customcontrolap");
            } else {
                this.closeFilterView("ordercontrolap");
            }
        }

    }

    /**
     * Runs the filter form's "loaddata" operation and pushes the resulting changes to the client,
     * since they were made from this plugin.
     */
    private void reloadFilterView() {
        IPageCache pageCache = this.getPageCache();
        String filterPage = (String)pageCache.get("filter_page");
        IFormView filterView = this.getView().getView(filterPage);
        filterView.invokeOperation("loaddata");
        this.getView().sendFormAction(filterView);
    }

    /**
     * Counterpart of closeFilterView; the new Date again makes the payload differ on each call.
     */
    private void openFilterView(String customcontrolKey) {
        Map<String, Object> map = new HashMap();
        CustomControl customcontrol = (CustomControl)this.getView().getControl(customcontrolKey);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        this.canCelSplitPage();
        String key = args.getOperateKey();
        if ("batch".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btncancel", "selectcheckap", "batchap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnbatch"});
            this.setBatch("1");
            // Batch mode is recorded in the parent view's cache, where showSingPerson,
            // initBatchPersonCart and isHideChildrenSubmit read it.
            this.getView().getParentView().getPageCache().put("is_batch", Boolean.TRUE.toString());
            this.isHideChildrenSubmit();
        } else if ("cance".equals(key)) {
            this.selectAllFalse();
            this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel", "selectcheckap", "batchap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnbatch"});
            this.getView().updateView("personcartentity");
            this.setBatch("0");
            this.getView().getParentView().getPageCache().put("is_batch", "");
            this.isHideChildrenSubmit();
        } else if ("refresh_entry".equals(key)) {
            this.refreshBatchPersonCart();
        } else if ("refresh".equals(key)) {
            this.refreshBatchPersonCart();
        }

    }

    /**
     * Disables split paging on the cart grid; click, refreshBatchPersonCart and afterDoOperation
     * call it before reading or rebuilding rows.
     */
    private void canCelSplitPage() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("personcartentity");
        entryGrid.setSplitPage(Boolean.FALSE);
    }

    /**
     * Hides the embedded person form's "buttonap" panel while batch mode is on and shows it
     * otherwise. The change is then pushed with sendFormAction, because it was made to another
     * view.
     */
    private void isHideChildrenSubmit() {
        String pageId = (String)this.getPageCache().get("children_page");
        String isBatch = (String)this.getView().getParentView().getPageCache().get("is_batch");
        IFormView view = this.getView().getView(pageId);
        if (!ObjectUtils.isEmpty(view)) {
            if (HRStringUtils.isNotEmpty(isBatch)) {
                view.setVisible(Boolean.FALSE, new String[]{"buttonap"});
            } else {
                view.setVisible(Boolean.TRUE, new String[]{"buttonap"});
            }

            this.getView().sendFormAction(view);
        }

    }

    /**
     * The "status" parameter of this page; "done" limits getTaskList to processed and returned
     * tasks, and the value is forwarded to the filter and order sub-forms.
     */
    private String getPageResource() {
        return (String)this.getView().getFormShowParameter().getCustomParam("status");
    }
}
