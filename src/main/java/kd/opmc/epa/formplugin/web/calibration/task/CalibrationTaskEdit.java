/*
 * Drives an interactive calibration task page where one handler reviews and adjusts calibration
 * results (score "csop" and level "clop") for every object of a calibration group, then submits or
 * rolls back the workflow task. Task id and group id come from the "taskId" and "pkId" custom
 * parameters. Almost every entry point first calls checkCalibGroupAndTaskStatus, which can refresh
 * the parent page or force view mode. The "entryentity" rows are rebuilt from group objects plus
 * this task's stored calibration records, or the previous task's records. Edits are persisted to
 * calibration records row by row, or all at once before submit.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.service.helper.CalibGroupNordisRuleHelper;
import kd.opmc.epa.business.utils.CalibrationBusinessUtils;
import kd.opmc.epa.common.enums.activitymanage.EvalProcStepEnum;
import kd.opmc.epa.common.enums.calibration.CalibDealWayEnum;
import kd.opmc.epa.common.enums.calibration.CalibWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.utils.ScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * 校准任务-普通任务处理（交互式）
 *
 */
public class CalibrationTaskEdit extends HRDataBaseEdit implements ClickListener {

    private static final Log LOG = LogFactory.getLog(CalibrationTaskEdit.class);
    private static final HRBaseServiceHelper CALIB_RECORD_SERVICE = HRBaseServiceHelper.create("epa_calibrecord");
    /**
     * Used both as the form id of the rollback dialog and as its close-callback id, so
     * closedCallBack can recognise the dialog's return by comparing the action id with this value.
     */
    private static final String EPA_CALIB_ROLLBACK_TPL = "epa_calibrollbacktpl";
    /**
     * Key of the custom chart control; it is both the control reloaded after level changes and the
     * source key that customEvent accepts filter events from.
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";

    /**
     * Event name the custom control raises when the user picks level filters; the event arguments
     * are then a JSON array of level values.
     */
    private static final String CUSTOM_EVENT_FILTER = "filter";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls open the same workflow-process dialog in click, so the listener is
        // registered for the two keys together.
        addClickListeners( "labelap", "vectorap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The status check runs before the source key is read, so an expired, reassigned or
        // missing task shows an error and opens nothing.
        String checkMsg = this.checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }
        Control source = (Control) evt.getSource();
        // Both keys lead to one action: showing the calibration workflow process in a 600 x 600
        // modal dialog.
        if (HRStringUtils.equals("labelap", source.getKey()) || HRStringUtils.equals("vectorap", source.getKey())){
            DynamicObject ruTask = getModel().getDataEntity(true).getDynamicObject("rutask");
            long ruProcId = ruTask.getLong("flowruproc.id");
            // A zero id means the run task has no linked flow process yet. An exception is thrown
            // here rather than opening a dialog with no process to show.
            if(ruProcId == 0L) {
                throw new KDBizException(ResManager.loadKDString("流程不存在，请稍后重试。", "CalibrationTaskEdit_0", "opmc-epa-formplugin"));
            }
            FormShowParameter parameter = new FormShowParameter();
            // The dialog is given the process id with an empty task id and the calibration step
            // code, so it shows the whole calibration process rather than one task.
            parameter.setCustomParam("evalflowinsId",ruProcId);
            parameter.setCustomParam("taskId", null);
            parameter.setCustomParam("OP_SOURCE", EvalProcStepEnum.CALIBRATION.getCode());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("epa_workflow_proc");
            String caption = ResManager.loadKDString("校准流程信息", "CalibrationTaskEdit_10", "opmc-epa-formplugin");
            parameter.setCaption(caption);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("600");
            styleCss.setHeight("600");
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
            parameter.setHasRight(true);
            this.getView().showForm(parameter);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Returning early on a failed check leaves the header, rows and chart unset. The later
        // Long.valueOf calls depend on this, because the check has already rejected empty "pkId"
        // or "taskId" parameters.
        String checkMsg = this.checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }

        // Both ids arrive as strings in the show parameters and are parsed here. The ratio-config
        // query result then feeds the header, the rows and the chart alike.
        Long calibGroupId = Long.valueOf(this.getCalibGroupId());
        Long taskId = Long.valueOf(this.getTaskId());
        DynamicObject calibGroupObj = new CalibGroupApplicationService().queryRatioConfigInfoByCalibGroupId(calibGroupId);

        // 初始化基础表头信息
        this.initBasedata(calibGroupObj, taskId);

        // 初始化子表信息
        this.loadEntryEntity(calibGroupId, taskId, true, null);

        //加载自定义控件
        CalibOpmcCalibHelper.reloadCustomControl(calibGroupObj, taskId, this.getView(), CUSTOMCONTROLAP);

        //若任务是查看状态，则不显示导入按钮
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view mode rows can't be edited, so the import entry button is hidden. The status
        // comes from the show parameter, not from the task status.
        if (OperationStatus.VIEW == status) {
            this.getView().setVisible(false,"import_entrydata_hr");
        }
    }

    /**
     * 初始化基础字段信息：校准组、校准任务、校准活动
     * @param calibGroupObj
     * @param taskId
     */
    private void initBasedata(DynamicObject calibGroupObj, Long taskId){
        // Header fields must be set before loadEntryEntity and later handlers run, because those
        // read "calibgroup", "rutask" and "calibactivity" back from the data entity. The activity
        // id comes from the group object's "calibactivity.id".
        this.getModel().setValue("calibgroup", calibGroupObj.getLong("id"));
        this.getModel().setValue("rutask", taskId);
        this.getModel().setValue("calibactivity", calibGroupObj.get("calibactivity.id"));
    }



    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles only the custom control's filter event; all other custom events pass through to
        // the parent class after the status check.
        super.customEvent(e);

        String checkMsg = this.checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }

        if (HRStringUtils.equals(e.getKey(), CUSTOMCONTROLAP) && HRStringUtils.equals(CUSTOM_EVENT_FILTER, e.getEventName())) {
            String param = e.getEventArgs();
            // An empty argument, an empty array or unparsable JSON all fall back to loading every
            // row, so the grid is never left empty because of a bad filter. For example, "[]"
            // reloads all rows, while ["1","3"] keeps only objects whose recorded level is one of
            // those two values.
            if (!HRStringUtils.isEmpty(param)) {
                try {
                    JSONArray filterParam = JSON.parseArray(param);
                    List<String> perfLevelFilterList = filterParam.toJavaList(String.class);
                    if (CollectionUtils.isEmpty(perfLevelFilterList)) {
                        loadEntryEntity(Long.valueOf(this.getCalibGroupId()), Long.valueOf(this.getTaskId()), true, null);
                    } else {
                        loadEntryEntity(Long.valueOf(this.getCalibGroupId()), Long.valueOf(this.getTaskId()), false, new HashSet<>(perfLevelFilterList));
                    }
                } catch (JSONException err) {
                    LOG.error(err.getMessage(), err);
                    loadEntryEntity(Long.valueOf(this.getCalibGroupId()), Long.valueOf(this.getTaskId()), true, null);
                }
            } else {
                loadEntryEntity(Long.valueOf(this.getCalibGroupId()), Long.valueOf(this.getTaskId()), true, null);
            }
        }
    }

    /**
     * 实体-初始化基础信息、初始化子表信息
     * @param calibGroupId 校准组
     * @param taskId 任务
     * @param isAll 是否是全部
     * @param filterLopSet 筛选的分级结果
     */
    private void loadEntryEntity(Long calibGroupId, Long taskId, boolean isAll, Set<String> filterLopSet) {
        // 查询校准组信息: 校准对象信息 + 校准活动信息
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        // Rows are built from the group's objects joined to calibration records by
        // "actevalobj.id". When this task has no record of its own, the previous task's processed
        // records take their place and the built rows are saved at the end.
        DynamicObject[] calibGroupObjs = calibGroupApplicationService.queryCalibGroupObjsByCalibGroupId(calibGroupId);

        // 查询该taskId是否有校准过校准记录
        DynamicObject[] calibRecords = calibGroupApplicationService.queryCalibRecordsByTaskId(taskId);

        /**
         * 查询上一个任务校准记录,用于初始化校准记录
         */
        Map<Long, DynamicObject> actEvalObjIdRecordMap = new HashMap<>(calibRecords.length);
        // An empty record array marks the first load of this task or a restart of calibration.
        // Only then are records from the last processed task used, and only then does saveHandle
        // run at the end.
        if (calibRecords.length == 0) {
            List<Long> actEvalObjIds = Arrays.stream(calibGroupObjs)
                    .map(calibGroupObj -> calibGroupObj.getLong("actevalobj.id"))
                    .collect(Collectors.toList());
            // 任务第一次保存，调取上一个任务的校准结果
            actEvalObjIdRecordMap.putAll(calibGroupApplicationService.queryLastTaskProcessedCalibRecord(actEvalObjIds, "actevalobj.id", "actevalobj.id"));
        } else {
            for (DynamicObject calibRecord : calibRecords) {
                actEvalObjIdRecordMap.put(calibRecord.getLong("actevalobj.id"), calibRecord);
            }
        }

        if (!isAll) {
            // 按校准记录的分级结果筛选校准对象
            calibGroupObjs = Arrays.stream(calibGroupObjs).filter(calibGroupObj -> {
                boolean isFilterLop = false;
                DynamicObject calibRecordObj = actEvalObjIdRecordMap.get(calibGroupObj.getLong("actevalobj.id"));
                if (calibRecordObj != null && filterLopSet.contains(calibRecordObj.getString("clop"))) {
                    isFilterLop = true;
                }
                return isFilterLop;
            }).toArray(DynamicObject[]::new);
        }

        // With no object left, for example when a filter matches nothing, the entry is cleared and
        // the grid refreshed instead of keeping stale rows.
        if (calibGroupObjs != null && calibGroupObjs.length > 0) {
            // 单据明细赋值
            // 待办任务状态
            // 根据自己的service查rutask，得到taskstatus的value， 待办：waiting在办：processing
            FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
            // The task status chooses how rows without a record are shown. This assumes the task
            // exists, which the earlier status check has confirmed.
            DynamicObject taskDyn = flowRuTaskEntityService.queryOne(Long.valueOf(this.getTaskId()));
            String taskStatus = taskDyn.getString("taskstatus");

            List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
            DynamicObject calibGroupDyn = getModel().getDataEntity(true).getDynamicObject("calibgroup");
            // These group-level values are read once and applied to every row: the level model id
            // goes into "csoplevel", and the calibration way and score system choose the score
            // system written for rows without a record.
            long perfLevelId = calibGroupDyn.getLong("perflevel.id");
            String calibWay = calibGroupDyn.getString("calibway");
            DynamicObject scoreSystem = calibGroupDyn.getDynamicObject("scoresystem");
            // 记录单据明细
            for (int i = 0; i < calibGroupObjs.length; i++) {
                // Every record puts the same keys in the same order, whichever branch runs.
                // addEntryRowData takes the column list from the first record and pairs values by
                // position, so a key added in only one branch would shift every later column.
                LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
                DynamicObject calibGroupObj = calibGroupObjs[i];
                // May be null when the object has no calibration record, neither in this task nor
                // in the last processed one.
                DynamicObject calibRecordObj = actEvalObjIdRecordMap.get(calibGroupObj.getLong("actevalobj.id"));

                long calibGroupObjId = calibGroupObj.getLong("id");
                record.put("calibgroupobj", calibGroupObjId);
                record.put("actevalobj", calibGroupObj.get("actevalobj.id"));
                long personId = calibGroupObj.getLong("person.id");
                record.put("person", personId);
                long perffileId = calibGroupObj.getLong("perffile.id");
                record.put("perffile", perffileId);
                long empposrelId = calibGroupObj.getLong("empposrel.id");
                record.put("empposorgrel", empposrelId);
                record.put("ocsop", calibGroupObj.getBigDecimal("ocsop"));
                record.put("ocsopisnull", calibGroupObj.getBoolean("ocsopisnull"));
                record.put("oclop", calibGroupObj.getString("oclop"));
                long ocsopscoresystemId = calibGroupObj.getLong("ocsopscoresystem.id");
                record.put("ocsopscoresystem", ocsopscoresystemId);
                long ocsoplevelId = calibGroupObj.getLong("ocsoplevel.id");
                record.put("ocsoplevel", ocsoplevelId);
                record.put("perffilenumber", calibGroupObj.getString("perffile.number"));
                // A record exists. Its score, level and score system become the current result,
                // and "csoplevel" is always the group's level model rather than the record's.
                if (calibRecordObj != null) {
                    record.put("csop", calibRecordObj.getBigDecimal("csop"));
                    record.put("clop", calibRecordObj.getString("clop"));
                    record.put("csopisnull", calibRecordObj.getBoolean("csopisnull"));
                    long csopscoresystemId = calibRecordObj.getLong("csopscoresystem.id");
                    record.put("csopscoresystem", csopscoresystemId);
                    record.put("csoplevel", perfLevelId);
                    // With no records of its own, the record comes from the previous task. Its
                    // current result is copied into the previous-round fields "bcsop", "bclop" and
                    // the related fields. Otherwise this task's own record already holds its
                    // previous-round values, which are kept.
                    if (calibRecords.length == 0) {
                        // 上次校准结果作为上一轮校准结果
                        record.put("bcsop", calibRecordObj.getBigDecimal("csop"));
                        record.put("bcsopisnull", calibRecordObj.getBoolean("csopisnull"));
                        record.put("bclop", calibRecordObj.getString("clop"));
                        record.put("bcsopscoresystem", csopscoresystemId);
                        long csoplevelId = calibRecordObj.getLong("csoplevel.id");
                        record.put("bcsoplevel", csoplevelId);
                        record.put("remark", calibRecordObj.getString("remark"));
                    } else {
                        record.put("bcsop", calibRecordObj.getBigDecimal("bcsop"));
                        record.put("bcsopisnull", calibRecordObj.getBoolean("bcsopisnull"));
                        record.put("bclop", calibRecordObj.getString("bclop"));
                        long bcsopscoresystemId = calibRecordObj.getLong("bcsopscoresystem.id");
                        record.put("bcsopscoresystem", bcsopscoresystemId);
                        long bcsoplevelId = calibRecordObj.getLong("bcsoplevel.id");
                        record.put("bcsoplevel", bcsoplevelId);
                        record.put("remark", calibRecordObj.getString("remark"));
                    }
                } else {
                    /**
                     * 任务第一次保存、重新校准保存，调取原始评估结果作为校准结果
                     */
                    // 如果任务的状态已经退回到校准组提交，应该以空一行的方式展示
                    if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.RETURNED.getCode())) {
                        record.put("csop", null);
                        record.put("clop", null);
                    } else {
                        record.put("csop", calibGroupObj.getBigDecimal("ocsop"));
                        record.put("clop", calibGroupObj.getString("oclop"));
                    }
                    record.put("csopisnull", calibGroupObj.getBoolean("ocsopisnull"));
                    // Calibrating by score with a group score system uses that system. In all
                    // other cases the object's original score system is kept. Example: a BY_SCORE
                    // group with score system 7 writes 7, while a group with no score system
                    // writes the object's "ocsopscoresystem.id".
                    if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue()) && scoreSystem != null) {
                        long scoreSystemId = scoreSystem.getLong("id");
                        record.put("csopscoresystem", scoreSystemId);
                    } else {
                        record.put("csopscoresystem", ocsopscoresystemId);
                    }
                    record.put("csoplevel", perfLevelId);

                    // 上一轮校准结果初始化为空，1是为了作为支持重新校准需求，2是为了标识初次进入该校准任务
                    record.put("bcsop", null);
                    record.put("bcsopisnull", true);
                    record.put("bclop", null);
                    record.put("bcsopscoresystem", null);
                    record.put("bcsoplevel", null);
                    record.put("remark", "");
                }
                // Each score is nulled when its "isnull" flag is true, so a stored zero that
                // stands for "no score" shows as blank. Example: ocsop 0 with ocsopisnull true
                // ends up null. Replacing an existing key keeps its position in the LinkedHashMap,
                // so the column order still holds.
                Object ocSopIsNull = record.get("ocsopisnull");
                if (ocSopIsNull instanceof Boolean) {
                    if (Boolean.TRUE.equals(ocSopIsNull)) {
                        record.put("ocsop", null);
                    }
                }
                Object bcSopIsNull = record.get("bcsopisnull");
                if (bcSopIsNull instanceof Boolean) {
                    if (Boolean.TRUE.equals(bcSopIsNull)) {
                        record.put("bcsop", null);
                    }
                }
                Object cSopIsNull = record.get("csopisnull");
                if (cSopIsNull instanceof Boolean) {
                    if (Boolean.TRUE.equals(cSopIsNull)) {
                        record.put("csop", null);
                    }
                }
                recordList.add(record);
            }
            // Only reached with at least one record, which addEntryRowData needs because it reads
            // the first record's keys.
            addEntryRowData(recordList);
        } else {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.deleteEntryData("entryentity");
            getView().updateView("entryentity");
        }

        // 记录保存到校准记录（第一次或者重新校准）
        if (calibRecords.length == 0) {
            // Persists the rows just built, so the next load finds this task's own records and
            // skips the carry-over path. saveHandle saves whatever rows are in the entry at this
            // point.
            this.saveHandle();
        }

    }

    /**
     * 设置子表信息
     * @param recordList
     */
    private void addEntryRowData(List<LinkedHashMap<String, Object>> recordList){
        // The setter starts with no fields. Field names are added in the first record's key order,
        // and each row's values are added in the same order.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (Map.Entry<String, Object> record : recordList.get(0).entrySet()) {
            vs.addField(record.getKey(), new Object[0]);
        }
        for (LinkedHashMap<String, Object> recordMap : recordList) {
            vs.addRow(recordMap.values().toArray());
        }
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // Existing rows are deleted first so a reload replaces the grid rather than appending.
            // beginInit and endInit wrap the batch creation so the rows are loaded as initial
            // data.
            model.deleteEntryData("entryentity");
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            getView().updateView("entryentity");
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets this page-cache flag to "false" before the rest of the page setup.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("绩效校准任务", "CalibrationTaskEdit_3", "opmc-epa-formplugin")));

        // 根据分布规则是否存在判断拆分类型、处理方式、调整范围是否显示
        DynamicObject calibGroupDyn = getModel().getDataEntity(true).getDynamicObject("calibgroup");
        // Without a normal distribution rule there is nothing to divide or enforce, so the divide
        // type, deal way and scale type fields are hidden.
        DynamicObject  norDisRuleObj = calibGroupDyn.getDynamicObject("nordisrule");
        if (norDisRuleObj == null) {
            this.getView().setVisible(Boolean.FALSE, "dividetype", "dealway", "scaletype");
        }

        String calibWay = calibGroupDyn.getString("calibway");

        // 校准方式：等级校准 隐藏校准指数
        if (HRStringUtils.equals(CalibWayEnum.BY_LEVEL.getValue(), calibWay)) {
            // With level-only calibration the scores have no meaning, so the current and
            // previous-round score columns are hidden.
            this.getView().setVisible(Boolean.FALSE, "csop", "bcsop"); // 校准指数、校准指数(上一轮)隐藏
        }

        // 层级-动态赋值 校准层次
        DynamicObject perfLevelDyn = calibGroupDyn.getDynamicObject("perflevel");
        // The level map is keyed by the level's "seq" and valued by its name. The same items are
        // set on the current, previous-round and original level combos, so all three show level
        // names for the same stored seq values.
        Map<String, String> levelMap = ScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelDyn, "seq", "levelname");
        if (levelMap != null) {
            List<ComboItem> combos = new ArrayList<>(10);
            for (Map.Entry<String, String> seqLevelNameEntry : levelMap.entrySet()) {
                ComboItem item = new ComboItem();
                item.setId(seqLevelNameEntry.getKey());
                item.setCaption(new LocaleString(seqLevelNameEntry.getValue()));
                item.setValue(seqLevelNameEntry.getKey());
                combos.add(item);
            }

            ComboEdit clopEdit = this.getControl("clop");
            if (clopEdit != null) {
                clopEdit.setComboItems(combos);
            }

            ComboEdit bClopEdit = this.getControl("bclop");
            if (bClopEdit != null) {
                bClopEdit.setComboItems(combos);
            }

            ComboEdit oClopEdit = this.getControl("oclop");
            if (oClopEdit != null) {
                oClopEdit.setComboItems(combos);
            }

        }

        // 第一个节点屏蔽退回按钮
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        // The first node has no earlier node to return to, so the rollback button is hidden.
        boolean isFirstNode = flowRunSupDomainService.queryIsFirstNode(Long.valueOf(this.getTaskId()));
        if (isFirstNode) {
            this.getView().setVisible(Boolean.FALSE, "rollback");
        }

        // 单据模式为查看，非待办或在办任务
        if(!this.taskIsProcessingStatus()) {
            // Any task status other than waiting or processing, such as processed, returned or
            // expired, makes the page read-only.
            this.getView().setStatus(OperationStatus.VIEW);
        }

    }

    /**
     * 根据taskId判断当前task的状态，若为waiting/processing则返回true
     */
    private boolean taskIsProcessingStatus(){
        // Stays false when the task can't be found, so callers treat a missing task like a
        // finished one and skip saving.
        boolean result = false;
        // 查询此任务的状态
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject taskDyn = flowRuTaskEntityService.queryOne(Long.valueOf(this.getTaskId()));
        if(taskDyn != null) {
            String taskStatus = taskDyn.getString("taskstatus");
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // A failed check stops all follow-up, so nothing is saved and no level is derived for a
        // task that is no longer the user's.
        String checkMsg = this.checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }

        String name = e.getProperty().getName(); // 获取字段key
        // Only the first change-set entry is read, so the row index is that of the first changed
        // row.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "csop":
                // The level is derived from the new score before the row is saved, so the saved
                // record holds both the score and the matching level.
                this.csopToClopHandle(changeData);
                this.saveCurrentEntry(changeData.getRowIndex());
                break;
            case "clop":
                this.saveCurrentEntry(changeData.getRowIndex());
                // 刷新校准结果图表
                CalibOpmcCalibHelper.reloadCustomControl(Long.valueOf(this.getCalibGroupId()), Long.valueOf(this.getTaskId()), this.getView(), CUSTOMCONTROLAP);
                break;
            case "remark":
                this.saveCurrentEntry(changeData.getRowIndex());
                break;
            default:
                break;
        }


    }

    /**
     * 按照分级模型输入分数，调整校准等级
     */
    private void csopToClopHandle(ChangeData changeData){
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String calibWay = dataEntity.getDynamicObject("calibgroup").getString("calibway");
        // Only calibration by score derives the level from a score; level-only calibration leaves
        // "clop" to the user.
        if (HRStringUtils.equals(CalibWayEnum.BY_SCORE.getValue(), calibWay)) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            // A cleared score leaves the current level as it is.
            if(newValue == null) {
                return;
            }
            DynamicObject calibGroupDyn = dataEntity.getDynamicObject("calibgroup");
            long norDisRuleId = calibGroupDyn.getLong("nordisrule.id");
            // The distribution rule maps the score to a level seq, the same seq values the "clop"
            // combo uses as item values. The result is written into the same row that changed.
            String levelSeq = CalibGroupNordisRuleHelper.calculateLevelSeqByScore(newValue, norDisRuleId);
            getModel().setValue("clop", levelSeq, changeData.getRowIndex());
        }
    }


    /**
     * 只保存分录单行行数据 校准结果、备注
     */
    private void saveCurrentEntry(int rowIndex){
        // 查询此任务的状态
        if(this.taskIsProcessingStatus()){
            // Saving is skipped unless the task is waiting or processing, so edits to a finished
            // or returned task are not persisted. The row is turned into a calibration record and
            // saved alone under this task and group.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject currentEntry = dataEntity.getDynamicObjectCollection("entryentity").get(rowIndex);
            // 保存校准记录
            Long taskId = Long.valueOf(this.getTaskId());
            Long calibGroupId = Long.valueOf(this.getCalibGroupId());
            DynamicObject ruTask = dataEntity.getDynamicObject("rutask");
            DynamicObject calibActivity = dataEntity.getDynamicObject("calibactivity");
            new CalibGroupApplicationService().saveCalibRecordByTaskId(Collections.singletonList(CalibrationBusinessUtils.generateCalibRecord(currentEntry, ruTask, calibActivity)), taskId,  calibGroupId);
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any operation on a task that fails the status check is cancelled before it runs.
        super.beforeDoOperation(args);

        String checkMsg = this.checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            args.setCancel(true);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);


        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Follow-up steps run only after the operation succeeded; a failed or missing result ends
        // here.
        if (null == operationResult || !operationResult.isSuccess()) {
            return;
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "submit":
                // 代办以及在办任务才允许提交
                String submitCheckMsg = this.checkCalibGroupAndTaskStatus(true);
                if (HRStringUtils.isNotEmpty(submitCheckMsg)) {
                    getView().showErrorNotification(submitCheckMsg);
                    return;
                }

                // 提交前，直接调用保存，保存单据数据
                this.saveHandle();
                // 校验必选项是否全部录入
                if(this.submitTaskMustInputValidate()){
                    // 校验配置项
                    this.submitTaskBizValidate();
                }
                break;
            case "viewcalibrecord":
                String checkMsg = this.checkCalibGroupAndTaskStatus();
                if (HRStringUtils.isNotEmpty(checkMsg)) {
                    getView().showErrorNotification(checkMsg);
                    return;
                }

                // 查看选中行的校准记录
                this.viewCalibRecordHandle();
                break;
            case "rollback":
                // Rollback also uses the strict check, so a task already returned or processed
                // can't be rolled back again.
                String rollBackCheckMsg = this.checkCalibGroupAndTaskStatus(true);
                if (HRStringUtils.isNotEmpty(rollBackCheckMsg)) {
                    getView().showErrorNotification(rollBackCheckMsg);
                    return;
                }
                // 打开退回弹窗
                this.rollbackHandle();
                break;
            case "exportdata":
                FormShowParameter Parameter = getView().getFormShowParameter();
                // The calibration task form is opened inside the "calibresultflex" container with
                // the same group and task ids, and its page id is cached. The "export"
                // confirmation then uses that cached page to run the export.
                FormShowParameter formShowParameter = new FormShowParameter();
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Object pkId = parameter.getCustomParam("pkId");
                Object taskId = parameter.getCustomParam("taskId");
                formShowParameter.setCustomParam("pkId",pkId);
                formShowParameter.setCustomParam("taskId",taskId);
                formShowParameter.setFormId("epa_calibration_task");
                formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
                formShowParameter.getOpenStyle().setTargetKey("calibresultflex");
                formShowParameter.setHasRight(true);
                this.getView().showForm(formShowParameter);

                Parameter.setCustomParam("formId",formShowParameter.getFormId());

                String calibResultImportPageId = formShowParameter.getPageId();
                getView().getPageCache().put("calibResultImportPageId", calibResultImportPageId);
                this.getView().showConfirm(ResManager.loadKDString("确定要导出数据吗？", "CalibrationTaskEdit_5", "opmc-epa-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("export", this));
                break;
            case "savedonothing":
                // 根据考核文件构建单据明细数据
                Long calibGroupId = Long.valueOf(this.getCalibGroupId());
                CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
                DynamicObject[] calibGroupObjs = calibGroupApplicationService.queryCalibGroupObjsByCalibGroupId(calibGroupId);
                // Maps each group object by its perf file number, the key stored in each row's
                // "perffilenumber". Collectors.toMap throws on duplicate keys, so perf file
                // numbers must be unique within the group.
                Map<String, DynamicObject> personCalibGroupObjMap = Stream.of(calibGroupObjs).collect(Collectors.toMap(calibGroupObj -> calibGroupObj.getString("perffile.number"), calibGroupObj -> calibGroupObj));
                DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // 查询该taskId是否有校准过校准记录
                DynamicObject[] calibRecords = calibGroupApplicationService.queryCalibRecordsByTaskId(Long.valueOf(this.getTaskId()));
                Map<Long, DynamicObject> actEvalObjIdRecordMap = new HashMap<>(calibRecords.length);
                if (calibRecords.length == 0) {
                    List<Long> actEvalObjIds = Arrays.stream(calibGroupObjs).map(calibGroupObj -> calibGroupObj.getLong("actevalobj.id")).collect(Collectors.toList());
                    // 任务第一次保存，调取上一个任务的校准结果
                    actEvalObjIdRecordMap.putAll(calibGroupApplicationService.queryLastTaskProcessedCalibRecord(actEvalObjIds, "actevalobj.id", "actevalobj.id"));
                } else {
                    for (DynamicObject calibRecord : calibRecords) {
                        actEvalObjIdRecordMap.put(calibRecord.getLong("actevalobj.id"), calibRecord);
                    }
                }

                // 记录单据明细
                FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
                DynamicObject taskDyn = flowRuTaskEntityService.queryOne(Long.valueOf(this.getTaskId()));
                String taskStatus = taskDyn.getString("taskstatus");
                DynamicObject calibGroupDyn = getModel().getDataEntity(true).getDynamicObject("calibgroup");
                long perfLevelId = calibGroupDyn.getLong("perflevel.id");
                String calibWay = calibGroupDyn.getString("calibway");
                DynamicObject scoreSystem = calibGroupDyn.getDynamicObject("scoresystem");

                // Existing rows, for example after an import, keep their current score and level;
                // only their references, original results and previous-round values are rebuilt
                // from the group objects and records. Each row's "perffilenumber" is expected to
                // match a group object.
                dynamicObjectCollection.forEach(dynamicObject -> {
                    DynamicObject calibGroupObj = personCalibGroupObjMap.get(dynamicObject.getString("perffilenumber"));
                    dynamicObject.set("calibgroupobj", calibGroupObj);
                    dynamicObject.set("actevalobj", calibGroupObj.get("actevalobj.id"));
                    dynamicObject.set("ocsop", calibGroupObj.getBigDecimal("ocsop"));
                    dynamicObject.set("ocsopisnull", calibGroupObj.getBoolean("ocsopisnull"));
                    dynamicObject.set("oclop", calibGroupObj.getString("oclop"));
                    long ocsopscoresystemId = calibGroupObj.getLong("ocsopscoresystem.id");
                    dynamicObject.set("ocsopscoresystem", ocsopscoresystemId);
                    long ocsoplevelId = calibGroupObj.getLong("ocsoplevel.id");
                    dynamicObject.set("ocsoplevel", ocsoplevelId);
                    dynamicObject.set("perffilenumber", calibGroupObj.getString("perffile.number"));
                    DynamicObject calibRecordObj = actEvalObjIdRecordMap.get(calibGroupObj.getLong("actevalobj.id"));

                    // initRow fills previous-round and score-system fields the same way
                    // loadEntryEntity does, but leaves "csop" and "clop" as they are in the row.
                    initRow(calibRecords, taskStatus, perfLevelId, calibWay, scoreSystem, dynamicObject, calibGroupObj, ocsopscoresystemId, calibRecordObj);
                    Object ocSopIsNull = dynamicObject.get("ocsopisnull");
                    if (ocSopIsNull instanceof Boolean) {
                        if (Boolean.TRUE.equals(ocSopIsNull)) {
                            dynamicObject.set("ocsop", null);
                        }
                    }
                    Object bcSopIsNull = dynamicObject.get("bcsopisnull");
                    if (bcSopIsNull instanceof Boolean) {
                        if (Boolean.TRUE.equals(bcSopIsNull)) {
                            // In this path a flagged previous-round score is set to zero, while
                            // loadEntryEntity sets it to null.
                            dynamicObject.set("bcsop", new BigDecimal(0));
                        }
                    }
                    Object cSopIsNull = dynamicObject.get("csopisnull");
                    if (cSopIsNull instanceof Boolean) {
                        if (Boolean.TRUE.equals(cSopIsNull)) {
                            dynamicObject.set("csop", null);
                        }
                    }
                });

                this.saveHandle();
                break;
            case "updatecustom":
                // Reloads the chart and rebuilds every row from stored records. This also runs
                // after an import dialog closes, through closedCallBack.
                this.reloadAllEntryCard();
                break;
            case "importentry":
                // The grid and chart are reloaded before the import dialog opens. The dialog gets
                // this page's id and the group and task ids, and its close callback "importEntry"
                // later triggers "updatecustom".
                this.reloadAllEntryCard();

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_calibrationtask");
                showParameter.setCustomParam("formId", "epa_calibration_task");
                showParameter.setCustomParam("RealPermissionEntityId", "epa_calibration_task");
                showParameter.setCustomParam("OperateKey", "import_entrydata_hr");
                showParameter.setCustomParam("importPlugin", "kd.opmc.epa.opplugin.web.calibration.task.CalibTaskImportOp");
                showParameter.setCustomParam("ServiceAppId", "epa");
                showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getCaption());
                showParameter.setCustomParam("hr_entryId", "MT7xRwsacN");
                showParameter.setCustomParam("ServiceAppId", "epa");
                showParameter.setCustomParam("pageId", this.getView().getPageId());
                showParameter.setCustomParam("pkId", this.getCalibGroupId());
                showParameter.setCustomParam("taskId", this.getTaskId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setHasRight(true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "importEntry"));
                this.getView().showForm(showParameter);
                break;
        }
    }

    /**
     * Applies the record-or-original rules of loadEntryEntity to an existing row without touching
     * its "csop" or "clop". Example: a row with an imported clop keeps it, while its
     * previous-round fields are refilled from the record.
     */
    private void initRow(DynamicObject[] calibRecords, String taskStatus, long perfLevelId, String calibWay, DynamicObject scoreSystem, DynamicObject dynamicObject, DynamicObject calibGroupObj, long ocsopscoresystemId, DynamicObject calibRecordObj) {
        if (calibRecordObj != null) {
            dynamicObject.set("csopisnull", calibRecordObj.getBoolean("csopisnull"));
            long csopscoresystemId = calibRecordObj.getLong("csopscoresystem.id");
            dynamicObject.set("csopscoresystem", csopscoresystemId);
            dynamicObject.set("csoplevel", perfLevelId);
            if (calibRecords.length == 0) {
                dynamicObject.set("bcsop", calibRecordObj.getBigDecimal("csop"));
                dynamicObject.set("bcsopisnull", calibRecordObj.getBoolean("csopisnull"));
                dynamicObject.set("bclop", calibRecordObj.getString("clop"));
                dynamicObject.set("bcsopscoresystem", csopscoresystemId);
                long csoplevelId = calibRecordObj.getLong("csoplevel.id");
                dynamicObject.set("bcsoplevel", csoplevelId);
            } else {
                dynamicObject.set("bcsop", calibRecordObj.getBigDecimal("bcsop"));
                dynamicObject.set("bcsopisnull", calibRecordObj.getBoolean("bcsopisnull"));
                dynamicObject.set("bclop", calibRecordObj.getString("bclop"));
                long bcsopscoresystemId = calibRecordObj.getLong("bcsopscoresystem.id");
                dynamicObject.set("bcsopscoresystem", bcsopscoresystemId);
                long bcsoplevelId = calibRecordObj.getLong("bcsoplevel.id");
                dynamicObject.set("bcsoplevel", bcsoplevelId);
                // An existing row remark is kept; the record's remark is used only when the row
                // has none.
                if (null == dynamicObject.get("remark")) dynamicObject.set("remark", calibRecordObj.getString("remark"));
            }
        } else {
            // With no record there is no previous round, so only the flag is set. The current
            // score system follows the same rule as loadEntryEntity.
            dynamicObject.set("bcsopisnull", true);
            dynamicObject.set("csopisnull", calibGroupObj.getBoolean("ocsopisnull"));
            if (HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue()) && scoreSystem != null) {
                long scoreSystemId = scoreSystem.getLong("id");
                dynamicObject.set("csopscoresystem", scoreSystemId);
            } else {
                dynamicObject.set("csopscoresystem", ocsopscoresystemId);
            }
            dynamicObject.set("csoplevel", perfLevelId);
        }
    }

    /**
     * 查看选中行的校准记录
     */
    private void viewCalibRecordHandle(){
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // Exactly one selected row is required; with zero or several rows nothing opens.
        if(entryGrid.getSelectRows().length == 1){
            DynamicObject entryEntityDyn = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(entryGrid.getSelectRows()[0]);
            DynamicObject actEvalObjDyn = entryEntityDyn.getDynamicObject("actevalobj");
            if(actEvalObjDyn != null) {
                Long curActEvalObjId = actEvalObjDyn.getLong("id");
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("epa_calibrecordlist");
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                List<QFilter> qFilters = new ArrayList<>(10);
                // 同一个人员
                qFilters.add(new QFilter("actevalobj.id","=", curActEvalObjId));
                // 小于当前节点的校准记录
                qFilters.add(new QFilter("flowrutask.id","<=", Long.valueOf(this.getTaskId())));
                // 已处理
                qFilters.add(new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
                listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters,"modifytime desc"));
                // The caption takes the person's name from the row's "person.name".
                String caption = ResManager.loadKDString("{0}的校准记录", "CalibrationTaskEdit_11", "opmc-epa-formplugin",  entryEntityDyn.getString("person.name") );
                listShowParameter.setCaption(caption);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("580");
                inlineStyleCss.setWidth("1100");
                listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                this.getView().showForm(listShowParameter);
            }

        }
    }


    /**
     * 必填项校验，校准指数形成等级 不能为空
     */
    private boolean submitTaskMustInputValidate(){

        DynamicObject[] calibRecords = new CalibGroupApplicationService().queryCalibRecordsByTaskId(Long.valueOf(this.getTaskId()));
        // The records must have been saved before this runs. An empty or null result shows the
        // generic submit failure and returns false.
        if(calibRecords != null && calibRecords.length > 0){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String calibWay = dataEntity.getString("calibgroup.calibway");
            // 存在多个未填的，只展示三个人员名称
            List<String> personNameList = new ArrayList<>(4);
            int personNum = 0;
            for (DynamicObject calibRecord : calibRecords) {
                boolean isSuccess = true;
                // 校准结果不为空  按照校准指数校准时 校准指数也不能为空
                if(HRStringUtils.equals(calibWay, CalibWayEnum.BY_SCORE.getValue())) {
                    if (calibRecord.getBoolean("csopisnull")) {
                        isSuccess = false;
                    }
                }
                if(HRStringUtils.isEmpty(calibRecord.getString("clop"))) {
                    isSuccess = false;
                }
                if(!isSuccess) {
                    personNum++;
                    String personName = "";
                    DynamicObject actEvalObjDy = calibRecord.getDynamicObject("actevalobj");
                    if (actEvalObjDy != null) {
                        personName = actEvalObjDy.getString("person.name");
                    }
                    // At most three names are listed, then "...". Example: five failing objects
                    // give personNum 5 and names "A,B,C,...". After the fourth entry the list
                    // stops growing, because its size is then 4.
                    if (personNameList.size() == 3) {
                        personNameList.add("...");
                    } else if (personNameList.size() < 4) {
                        personNameList.add(personName);
                    }

                }
            }
            if ( personNameList.size() > 0 ) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("必填项未填写的校准对象数量：{0}，（校准对象：{1}）。",
                                "CalibrationTaskEdit_12", "opmc-epa-formplugin", personNum, String.join(",", personNameList)));
                return false;
            }
            return true;
        }
        this.getView().showErrorNotification(ResManager.loadKDString("提交失败，请联系管理员。", "CalibrationTaskEdit_13", "opmc-epa-formplugin"));
        return false;
    }

    /**
     * 根据校准结果和规则处理方式做校验
     */
    private void submitTaskBizValidate(){

        String dealWay = this.getModel().getDataEntity(true).getDynamicObject("calibgroup").getString("dealway");
        // The validation returns one message map per deal way, and only the map for the group's
        // own deal way is used. Example: deal way STRICT_CONTROL with a non-empty map blocks
        // submission.
        Map<String, Map<Long, String>> dealWayEntryMsgMap = new CalibGroupApplicationService().validateRatioConfigOnSubmit(Long.valueOf(this.getCalibGroupId()),Long.valueOf(this.getTaskId()));
        Map<Long, String> entryMsgMap = dealWayEntryMsgMap.get(dealWay);
        // A passing distribution still asks for confirmation. It reuses the NOT_STRICT_CONTROL
        // callback id, so confirmCallBack submits on Yes for both confirmations.
        if(entryMsgMap == null || entryMsgMap.size() == 0){
            // 1. 符合分布要求 则提示提交后任务结束
            this.getView().showConfirm(ResManager.loadKDString("提交后当前校准任务将处理完成，确定提交？", "CalibrationTaskEdit_19", "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CalibDealWayEnum.NOT_STRICT_CONTROL.getValue(), this));
        }else{
            // 2. 不符合分布要求 按处理方式提示
            if(HRStringUtils.equals(CalibDealWayEnum.STRICT_CONTROL.getValue(), dealWay)){
                this.getView().showErrorNotification(ResManager.loadKDString("当前校准结果不符合强制分布要求，请调整后再提交。", "CalibrationTaskEdit_6", "opmc-epa-formplugin"));
            } else if(HRStringUtils.equals(CalibDealWayEnum.NOT_STRICT_CONTROL.getValue(), dealWay)) {
                this.getView().showConfirm(ResManager.loadKDString("当前校准结果不符合强制分布要求，确定提交？提交后校准任务将处理完成。", "CalibrationTaskEdit_7", "opmc-epa-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CalibDealWayEnum.NOT_STRICT_CONTROL.getValue(), this));
            }
        }

    }


    // 回调函数
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        // The export confirmation is handled before the status check, using the page id cached
        // when "exportdata" opened the calibration task form. sendFormAction pushes that page's
        // queued operation to the client.
        if ("export".equals(actionId) && MessageBoxResult.Yes == event.getResult()) {
            String calibResultImportPageId = getView().getPageCache().get("calibResultImportPageId");
            IFormView view = this.getView().getView(calibResultImportPageId);
            view.invokeOperation("export_entrydata_hr");
            this.getView().sendFormAction(view);
            return;
        }
        // The strict check runs again at confirmation time, because the task may have been
        // returned, finished or reassigned while the dialog was open.
        String checkMsg = this.checkCalibGroupAndTaskStatus(true);
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }

        String callBackId = event.getCallBackId();
        // Only a Yes to a confirmation tagged with the NOT_STRICT_CONTROL value submits; No, or
        // any other callback id, does nothing.
        if (MessageBoxResult.Yes == event.getResult() && HRStringUtils.equals(callBackId, CalibDealWayEnum.NOT_STRICT_CONTROL.getValue())) {
            this.submitTaskHandle();
        }

    }

    /**
     * 提交任务
     */
    private void submitTaskHandle(){


        // Runs the group entity's "task_submit" operation locally for this group and task, with an
        // empty reason.
        OperationResult operationResult = localInvokeOperation("task_submit", "epa_calibgroup", null);
        operationResultHandle(operationResult, ResManager.loadKDString("提交成功。", "CalibrationTaskEdit_8", "opmc-epa-formplugin"));

    }

    /**
     * 只保存所有分录 校准结果、备注
     */
    private void saveHandle() {

        // Its own status check makes every caller, including the first load and submit, stop
        // saving when the task is no longer valid.
        String checkMsg = this.checkCalibGroupAndTaskStatus();
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }

        // Only waiting or processing tasks are saved. Every row becomes one calibration record,
        // and the whole set is saved under this task and group.
        if(this.taskIsProcessingStatus()) {
            // 校准记录逻辑
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            List<DynamicObject> calibRecords = new ArrayList<>(10);
            Long calibGroupId = Long.valueOf(this.getCalibGroupId());
            Long taskId = Long.valueOf(this.getTaskId());
            DynamicObject ruTask = dataEntity.getDynamicObject("rutask");
            DynamicObject calibActivity = dataEntity.getDynamicObject("calibactivity");
            entryEntity.forEach(entry -> calibRecords.add(CalibrationBusinessUtils.generateCalibRecord(entry, ruTask, calibActivity)));

            new CalibGroupApplicationService().saveCalibRecordByTaskId(calibRecords, taskId, calibGroupId);
        }
    }

    /**
     * 退回任务
     */
    private void rollbackHandle(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_CALIB_ROLLBACK_TPL);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the dialog's form id, which closedCallBack checks before running the
        // rollback.
        showParameter.setCloseCallBack(new CloseCallBack(this, EPA_CALIB_ROLLBACK_TPL));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The import dialog's close is handled before the status check and only triggers
        // "updatecustom", which reloads the chart and rows.
        if (HRStringUtils.equals("importEntry", actionId)) {
            this.getView().invokeOperation("updatecustom");
            return;
        }
        String checkMsg = this.checkCalibGroupAndTaskStatus(true);
        if (HRStringUtils.isNotEmpty(checkMsg)) {
            getView().showErrorNotification(checkMsg);
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        // Rollback runs only when the dialog returns a map whose "operateKey" is "confirm";
        // closing the dialog any other way does nothing. The map's "reason" is passed on.
        if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            Object operateKey = returnMap.get("operateKey");
            if (HRStringUtils.equals(actionId, EPA_CALIB_ROLLBACK_TPL) && HRStringUtils.equals("confirm", String.valueOf(operateKey))) {
                OperationResult operationResult = localInvokeOperation("task_rollback", "epa_calibgroup", returnMap.get("reason"));
                operationResultHandle(operationResult, ResManager.loadKDString("退回成功。", "CalibrationTaskEdit_9", "opmc-epa-formplugin"));
            }
        }
    }


    /**
     * 本地执行 flow 中的任务处理操作
     */
    private OperationResult localInvokeOperation(String oprationKey, String entityNumber, Object returnData){
        // The group id string is both the "pkId" option and the single primary key the operation
        // runs on. The task id travels as an option variable.
        String calibGroupIdStr = this.getCalibGroupId();
        String taskId = this.getTaskId();
        OperationServiceImpl operationService = new OperationServiceImpl();
        //操作选项
        OperateOption operateOption=OperateOption.create();
        operateOption.setVariableValue("pkId", calibGroupIdStr);
        operateOption.setVariableValue("taskId", taskId);
        // A reason is JSON-serialised when present and sent as an empty string otherwise, so the
        // "reason" variable is always set.
        if(returnData != null){
            operateOption.setVariableValue("reason", JSON.toJSONString(returnData));
        }else{
            operateOption.setVariableValue("reason", "");
        }
        return operationService.localInvokeOperation(oprationKey, entityNumber, new Object[]{calibGroupIdStr}, operateOption);
    }

    private void operationResultHandle(OperationResult operationResult, String successStr) {
        // A failure shows the collected error messages on this page. Success waits one second,
        // then refreshes the parent and shows the success message there.
        if (!operationResult.isSuccess()) {
            String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
            this.getView().showErrorNotification(operationResultErrorMes);
        } else {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            invokeParentRefreshEntry(null, successStr);
        }
    }

    private String getTaskId() {
        // Returns null when the "taskId" parameter is missing. checkCalibGroupAndTaskStatus tests
        // this before any caller parses it.
        return (String) getView().getFormShowParameter().getCustomParam("taskId");
    }

    private String getCalibGroupId() {
        // The group id is carried in the "pkId" custom parameter as a string, null when absent.
        return (String) getView().getFormShowParameter().getCustomParam("pkId");
    }


    private String checkCalibGroupAndTaskStatus() {
        // The plain check used by most handlers; it ignores returned and processed status, which
        // only submit and rollback reject.
        return this.checkCalibGroupAndTaskStatus(false);
    }

    /**
     * 校验参数、校准任务状态、当前处理人及校准组是否存在
     * @param isFromSubmitOrRollBack 是否来自提交或退回
     * @return 校验不通过时的提示信息，通过时返回null
     */
    private String checkCalibGroupAndTaskStatus(boolean isFromSubmitOrRollBack) {
        String calibGroupIdStr = this.getCalibGroupId();
        String taskIdStr = this.getTaskId();
        LOG.info("calibGroupId-->{}, taskId-->{}", calibGroupIdStr, taskIdStr);
        // Empty ids are rejected before any parsing, so callers can run Long.valueOf safely after
        // a null result.
        if (HRStringUtils.isEmpty(calibGroupIdStr) || HRStringUtils.isEmpty(taskIdStr)) {
            return ResManager.loadKDString("消息参数异常，请联系管理员。", "CalibrationTaskEdit_1", "opmc-epa-formplugin");
        }

        // 根据自己的service查rutask，得到taskstatus的value， 待办：waiting在办：processing，已处理：processed，已退回：returned，已失效：expired
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject taskDyn = flowRuTaskEntityService.queryOne(Long.valueOf(this.getTaskId()));

        if (taskDyn != null) {
            String taskStatus = taskDyn.getString("taskstatus");
            // 1. task状态为失效时 刷新校准组所有子页面并提示已失效
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())) {
                this.invokeParentRefreshEntry(null, null);
                return ResManager.loadKDString("校准任务已失效。", "CalibrationTaskEdit_4", "opmc-epa-formplugin");
            }

            // 2. 当前处理人不是task处理人 刷新校准组所有子页面并提示当前处理人变更，如有疑问请联系管理员
            if (UserServiceHelper.getCurrentUserId() != taskDyn.getLong("handler.id")) {
                this.invokeParentRefreshEntry(null, null);
                return ResManager.loadKDString("校准任务处理人已变更，如有疑问请联系管理员。", "CalibrationTaskEdit_18", "opmc-epa-formplugin");
            }

            // 3. task状态为已退回时 刷新校准组所有子页面并提示校准任务已退回
            if (isFromSubmitOrRollBack && HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.RETURNED.getCode())) {
                String taskReturnedMsg = ResManager.loadKDString("校准任务已退回。", "CalibrationTaskEdit_16", "opmc-epa-formplugin");
                this.invokeParentRefreshEntry(taskReturnedMsg, null);
                return taskReturnedMsg;
            }

            // 4. task状态为已处理时 刷新校准组所有子页面并提示校准任务已完成
            if (isFromSubmitOrRollBack && HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
                String taskProcessedMsg = ResManager.loadKDString("任务已完成，如有疑问请联系管理员。",
                        "CalibrationTaskEdit_17", "opmc-epa-formplugin");
                this.invokeParentRefreshEntry(taskProcessedMsg, null);
                return taskProcessedMsg;
            }
            // 5. 待办 or 在办
            // 应该查看calibgroup是否存在
            CalibGroupEntityService calibGroupEntityService = new CalibGroupEntityService();
            DynamicObject calibGroupDyn = calibGroupEntityService.queryOne(Long.valueOf(this.getCalibGroupId()));
            // A deleted group switches this page to view mode as well as returning the error, so
            // no further edits can be made.
            if (calibGroupDyn == null) {
                this.getView().setStatus(OperationStatus.VIEW);
                return ResManager.loadKDString("校准组不存在，请检查是否已被删除。", "CalibrationTaskEdit_15", "opmc-epa-formplugin");
            }
            return null;
        }
        // A missing task also forces view mode before returning its message.
        this.getView().setStatus(OperationStatus.VIEW);
        return ResManager.loadKDString("校准任务不存在，如有疑问请联系管理员。", "CalibrationTaskEdit_14", "opmc-epa-formplugin");
    }


    /**
     * @param needParentViewShowTipMsg 显示在校准组提示消息时的内容
     * @param needParentViewShowSucMsg 显示在校准组成功消息时的内容
     */
    private void invokeParentRefreshEntry(String needParentViewShowTipMsg, String needParentViewShowSucMsg){
        IFormView parentView = this.getView().getParentView();
        // Without a parent view nothing is refreshed or shown. Empty messages are skipped, so
        // passing null for both only reloads the parent's rows.
        if(parentView != null) {
            parentView.invokeOperation("refreshentry");
            if(HRStringUtils.isNotEmpty(needParentViewShowTipMsg)){
                parentView.showTipNotification(needParentViewShowTipMsg);
            }
            if(HRStringUtils.isNotEmpty(needParentViewShowSucMsg)){
                parentView.showSuccessNotification(needParentViewShowSucMsg);
            }
            // 将父页面的指令发送到前端
            this.getView().sendFormAction(parentView);
        }
    }


    private void reloadAllEntryCard(){
        // 重新加载自定义控件
        CalibOpmcCalibHelper.reloadCustomControlRefresh(Long.valueOf(this.getCalibGroupId()), Long.valueOf(this.getTaskId()), this.getView(), "customcontrolap");
        Long taskId = Long.valueOf(this.getTaskId());
        this.loadEntryEntity(Long.valueOf(this.getCalibGroupId()), taskId, true, null);
    }
}
