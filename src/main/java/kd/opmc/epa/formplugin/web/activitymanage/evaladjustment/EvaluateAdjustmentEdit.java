/*
 * Shows the current user's tasks from one batch as entry rows, one row per task, and lets the user
 * review and adjust each task's summary score and level. getTaskList reads the batchTaskId
 * parameter and is the source of rows for every step. preOpenForm refuses the page when no task is
 * usable, and loadCustomControlMetas draws the dynamic columns. afterBindData fills the rows
 * through initEvalOverlEntry, assembleData and addEntryRowAndSetInitData. Each property change
 * saves the current row, and toolbar actions recheck live task statuses before saving, submitting
 * or rolling back. The page cache carries the co-task map, score range and level flags between
 * events.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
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
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint.IEvaluateAdjPropertyChangedService;
import kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint.impl.EvaluateAdjPropertyChangedService;
import kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.utils.EvalAdjDrawEntryUtil;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationIsNeedCheckServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationUpdateOseServiceImpl;
import kd.opmc.epa.formplugin.web.utils.LevelStatUtils;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * 评估调整编辑页面插件
 */
public class EvaluateAdjustmentEdit extends HRDataBaseEdit implements EntryGridBindDataListener {

    /**
     * Key of the toolbar that registerListener attaches click handling to, so every button key
     * below reaches itemClick.
     */
    private static final String TOOLBAR = "toolbarap";
    /**
     * Item keys matched by the switch in itemClick. A key that is not listed falls to the default
     * branch, which does nothing.
     */
    private static final String SUBMIT = "submit";
    private static final String REJECT = "reject";
    private static final String SAVE = "save";
    /**
     * Matched in itemClick, but its branch performs no action.
     */
    private static final String BATCHADJ = "batchadj";
    private static final String VIEWWF = "viewwf";
    private static final String REFRESH = "refresh";
    /**
     * Closes the page in itemClick. afterBindData hides this button when the page was opened with
     * isFromPlatformTask equal to "1".
     */
    private static final String CLOSE = "close";
    /**
     * Operation key checked in beforeDoOperation, which opens the evaluation record page for
     * exactly one selected row.
     */
    private static final String JUMP_RECORD = "jumprecord";
    /**
     * Header label keys that initActivityInfo fills from the activity of the first task.
     */
    private static final String ACAP = "acap";
    private static final String PERIODAP = "periodap";
    private static final String SCHEMEAP = "schemeap";
    /**
     * Close-callback action ids. rejectTask registers the reject id on the batch reject pop-up.
     * closedCallBack handles both ids: the reject result triggers rollback, and the eval result
     * writes ose, ole and eval into the selected rows.
     */
    private static final String EPA_EVALADJ_REJECT = "epa_evaladj_reject";
    private static final String EPA_EVALADJ_EVAL = "epa_evaladj_eval";
    /**
     * Operation key handled in afterDoOperation. It opens the detail pop-up for the entry's
     * current row.
     */
    private static final String DETAIL = "detail";
    /**
     * Application id used to get the HRAppCache whose entries beforeClosed removes.
     */
    private static final String APP_ID = "epa";
    /**
     * Matched in closedCallBack with an empty branch, so this callback causes no change.
     */
    private static final String SUBMIT_TASK_CLOSE_BACK = "submit_task_close_back";
    /**
     * Keys of the failMap passed to showBatchForm. The processed, returned and expired lists are
     * always put. Only submitTask puts the mustinput list, so showBatchForm checks that one for
     * null.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    private static final String FAIL_MUSTINPUT_KEY = "mustinput";


    /**
     * Used only by genHostTaskRecord to log the exception it swallows.
     */
    private static final Log LOG = LogFactory.getLog(EvaluateAdjustmentEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CommonUtils.setHasRightForPlatformTask(e);
        FormShowParameter parameter = e.getFormShowParameter();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        // No open task belongs to this user. Expired tasks of the batch are checked only to choose
        // the cancel message. getExpiredTaskList does not filter by handler, so an empty result
        // there gives the wider message about an invalid task or a different handler.
        if (ObjectUtils.isEmpty(taskList)) {
            List<Map<String, Object>> expiredTaskList = getExpiredTaskList(parameter);
            if (ObjectUtils.isEmpty(expiredTaskList)) {
                e.setCancelMessage(ResManager.loadKDString("该任务已失效，或不属于当前处理人。", "EvaluateAdjustmentEdit_0", "opmc-epa-formplugin", new Object[0]));
            } else {
                e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateAdjustmentEdit_1", "opmc-epa-formplugin", new Object[0]));
            }
            e.setCancel(true);
            return;
        }
        // Each task is checked through checkTaskInfo, and the page opens if at least one check key
        // is true. Example: three tasks giving false, true, false still open the page; three false
        // results cancel it with the invalid-task message.
        List<Long> taskIdList = taskList.stream().map(task -> (Long) task.get("taskId")).collect(Collectors.toList());
        List<Boolean> validateAllList = new ArrayList<>(10);
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        for ( Long tid : taskIdList ) {
            Pair<Boolean, String> checkResult = APP_SERVICE.checkTaskInfo(tid);
            validateAllList.add(checkResult.getKey());
        }
        if (!validateAllList.contains(Boolean.TRUE)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("该任务已失效。", "EvaluateAdjustmentEdit_1", "opmc-epa-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR);
        // The grid bind listener makes entryGridBindData reapply colours and locks after every
        // grid bind.
        EntryGrid grid = getControl("entryentity");
        grid.addDataBindListener(this);
    }

    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter parameter = (FormShowParameter)e.getSource();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        // The column layout is taken from the first task's configuration alone. When no task is
        // found, nothing is drawn and the dynamic columns are absent.
        if (!taskList.isEmpty()) {
            Long taskId = (Long)taskList.get(0).get("taskId");
            ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
            List<Map<String, Object>> personInfoFields = APP_SERVICE.queryAdjPersonInfoFields(taskId);
            List<Map<String, Object>> sumAdjFields = APP_SERVICE.querySumAdjConf(taskId);
            // 总计是否显示等级
            boolean isShowLevel = false;
            // The level counts as shown when the summary configuration holds an entry whose id is
            // atcl. The flag is stored in the custom params because propertyChanged later casts it
            // to boolean to decide whether level statistics refresh.
            for ( Map<String, Object> sumConfField : sumAdjFields ) {
                if ( "atcl".equals(sumConfField.get("id")) ) {
                    isShowLevel = true;
                    break;
                }
            }
            parameter.getCustomParams().put("isShowLevel", isShowLevel);
            // Person info fields and summary fields are drawn into the entry before data binding,
            // so the rows built later can fill them.
            EvalAdjDrawEntryUtil.drawDynamicEntry(e, personInfoFields, sumAdjFields);
        } else {
            return;
        }
    }

    @Override
    public void entryGridBindData(final EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        // Runs after each bind so colours and disabled cells match the rows just bound.
        this.initCellFontColorAndEditable();
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        FormShowParameter parameter = getView().getFormShowParameter();
        getTaskList(parameter);
        ChangeData changeData = e.getChangeSet()[0];
        // An extension service may take over property-change handling. The built-in atv and ins
        // handling is skipped only when the proxy returns a non-empty list whose values are all
        // true. An empty or null list, or any false value, keeps the built-in handling.
        IEvaluateAdjPropertyChangedService iService = new EvaluateAdjPropertyChangedService();
        HRPluginProxy<IEvaluateAdjPropertyChangedService> hrPluginProxy = HRPlugInProxyFactory.create(iService,
            IEvaluateAdjPropertyChangedService.class, "kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint" +
                ".IEvaluateAdjPropertyChangedService#onPropertyChanged", null);
        List<Boolean> result = hrPluginProxy.callReplaceIfPresent(service -> service.onPropertyChanged(parameter,
            this.getView(), e));
        // 如果第三方插件拦截，就不处理调整分和调整说明
        boolean verifyResult = false;
        if(CollectionUtils.isNotEmpty(result)){
            verifyResult = result.stream().allMatch(obj -> obj);
        }
        if (!verifyResult) {
            // 调整分改变
            if ( HRStringUtils.equals("atv", name) ) {
                // A new atv recomputes atcs and atcl for the entry's current row through
                // calAtcsAndAtcl.
                BigDecimal atvNewValue = (BigDecimal) changeData.getNewValue();
                BigDecimal atvOldValue = (BigDecimal) changeData.getOldValue();
                calAtcsAndAtcl(atvNewValue, atvOldValue);
            }
            if ( HRStringUtils.equals("ins", name) ) {
                // Every locale value of the multilingual ins is checked. The first value longer
                // than 2000 characters clears the whole field and shows a tip. The method then
                // returns before the row is saved or its task status changes.
                LocaleDynamicObjectCollection inscols = (LocaleDynamicObjectCollection) changeData.getNewValue();
                DynamicObjectType newDt = inscols.getDynamicObjectType();
                Boolean invalidFlag = Boolean.FALSE;
                for ( int i = 0; i < inscols.size(); i++ ) {
                    DynamicObject newObj = (DynamicObject) inscols.get( i );
                    String newVal = (String) newDt.getProperty( e.getProperty().getName() ).getValue( newObj );
                    if ( newVal.length() > 2000 ) {
                        invalidFlag = Boolean.TRUE;
                        break;
                    }
                }
                if (invalidFlag) {
                    // Setting ins to an empty LocaleString clears all locales at once, not only
                    // the one that was too long.
                    this.getView().getModel().setValue( "ins", new LocaleString("") );
                    this.getView().showTipNotification(ResManager.loadKDString("字段“调整说明”输入长度超出限定范围：0~2000。", "EvaluateAdjustmentEdit_2", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // 调整等级变化
        if ( HRStringUtils.equals("atcl", name) ) {
            // isShowLevel was stored by loadCustomControlMetas. Level statistics change only when
            // it is true and the cached sumperflevel is nonzero. refreshLevelStat receives both
            // the new and the old atcl value.
            boolean isShowLevel = (boolean)getView().getFormShowParameter().getCustomParam("isShowLevel");
            if (isShowLevel) {
                Long sumperflevel = Long.valueOf(getPageCache().get("sumperflevel"));
                if (sumperflevel != 0) {
                    String newValue = (String)changeData.getNewValue();
                    String oldValue = (String)changeData.getOldValue();
                    LevelStatUtils.refreshLevelStat(getView(), newValue, oldValue);
                }
            }
        }
        // 修改等级，保存修改项
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity( true ).getDynamicObjectCollection( "entryentity" );
        // 获取任务状态的字段值, 更新任务状态为"处理中"
        changeTaskStatus(dynamicObjects, currentIndex);
        // 保存评估调整记录数据
        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        // 选中一条数据提交
        dyObjs.add(dynamicObjects.get(currentIndex));
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        APP_SERVICE.saveEvalAdjRecord(dyObjs);
        this.initCellFontColorAndEditable();
    }

    /**
     * Only a row whose taskstatus code equals WAITING moves on. Its task is processed through the
     * service, and the row's taskstatus is set to PROCESSING so later edits of the same row skip
     * this call. A null or empty collection and a null row are ignored.
     */
    private void changeTaskStatus(final DynamicObjectCollection dynamicObjects, int currentIndex) {
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            DynamicObject rowObj = (DynamicObject) dynamicObjects.get(currentIndex);
            if (rowObj != null) {
                Object taskstatus = rowObj.get("taskstatus");
                if (!HRObjectUtils.isEmpty(taskstatus) && HRStringUtils.equals(taskstatus.toString(), FlowRuTaskStatusEnum.WAITING.getCode())) {
                    Long taskId = rowObj.getLong("flowrutask.id");
                    ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
                    APP_SERVICE.processTask(Collections.singletonList(taskId));
                    this.getModel().setValue("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode(), currentIndex);
                }
            }
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // Fixes the name and number columns before the data binds, so the setting is in place when
        // rows appear.
        this.freezeEntryCol();
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        FormShowParameter parameter = getView().getFormShowParameter();
        List<Map<String, Object>> taskList = getTaskList(parameter);
        // The level statistics panel is initialised before initEvalOverlEntry, because its
        // assembleData then passes per-level counts to LevelStatUtils.initLevelStat. The co-task
        // map is cached last for genHostTaskRecord to use at submit time.
        if (!taskList.isEmpty()) {
            // 初始化总计等级分
            LevelStatUtils.initLevelStatFlex(getView(), (Long)taskList.get(0).get("taskId"));
            // 初始化活动信息
            this.initActivityInfo( taskList );
            // 初始化数据
            this.initEvalOverlEntry( taskList, true );
            // 缓存共享任务关系
            cacheCoTaskMap(taskList);
            // 从平台任务进入，隐藏关闭按钮
            String isFromPlatformTask = (String)getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            // The flag is compared as the string "1". Any other value, or its absence, leaves the
            // close button visible.
            if ("1".equals(isFromPlatformTask)) {
                getView().setVisible(false, CLOSE);
            }
        }
    }

    /**
     * Whether the batch is a co-task batch is decided from the first task alone. Each task id maps
     * to its hosttask id, and for a repeated task id the later entry wins. The map is stored as
     * JSON in the page cache next to the iscotask flag, and genHostTaskRecord reads both back.
     */
    private void cacheCoTaskMap(final List<Map<String, Object>> taskList) {
        if (taskList == null || taskList.size() <= 0) {
            return;
        }
        Object isCotask = taskList.get(0).get("iscotask");
        // The iscotask value is compared through toString, so both a Boolean true and the text
        // "true" pass.
        if (isCotask == null || !HRStringUtils.equals(isCotask.toString(), "true")) {
            return;
        }
        getPageCache().put("iscotask", "true");
        Map<Long, Long> coTaskMap = taskList.stream().collect(Collectors.toMap(
            task -> (Long)task.get("taskId"),
            task -> (Long)task.get("hosttask"),
            (v1, v2) -> v2));
        if (coTaskMap != null) {
            getPageCache().put("coTaskMap", JSON.toJSONString(coTaskMap));
        }
    }

    @Override
    public void itemClick( final ItemClickEvent evt ) {
        super.itemClick(evt);
        FormShowParameter parameter = getView().getFormShowParameter();
        // Refresh goes through here for the toolbar item and through afterDoOperation for the
        // operation. Save, submit, reject and view workflow each act on the grid's selected rows.
        String key = evt.getItemKey();
        switch ( key ) {
            // 提交
            case SUBMIT:
                this.submitTask();
                break;
            // 退回
            case REJECT:
                this.rejectTask();
                break;
            // 保存
            case SAVE:
                this.saveEvalAdjRecord();
                break;
            // 查看流程
            case VIEWWF:
                this.viewWF();
                break;
            // 刷新
            case REFRESH:
                // Refresh queries the task list again and rebuilds every entry row from stored
                // data.
                List<Map<String, Object>> taskList = getTaskList(parameter);
                this.initEvalOverlEntry( taskList, false );
                break;
            // 关闭
            case CLOSE:
                this.getView().close();
                break;
            // 批量调整
            case BATCHADJ:
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation( BeforeDoOperationEventArgs args ) {
        super.beforeDoOperation( args );
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // The operation is cancelled when zero rows or several rows are selected. With exactly one
        // row, the record page opens here and the operation is not cancelled.
        if ( JUMP_RECORD.equals( operateKey ) ) {
            EntryGrid grid = this.getControl( "entryentity" );
            int[] selectRows = grid.getSelectRows();
            if ( selectRows.length == 0 ) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));
                args.setCancel( true );
            } else if ( selectRows.length > 1 ) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EvaluateAdjustmentEdit_4", "opmc-epa-formplugin", new Object[0]));
                args.setCancel( true );
            } else {
                // The selected index addresses the grid's entry data, and that row's actevalobj id
                // is the record to show.
                DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
                int index = selectRows[0];
                long actObjId = dataEntitys[index].getLong( "actevalobj.id" );
                this.showEvalRecord( actObjId );
            }
        }
    }

    // 查看评估记录
    private void showEvalRecord( long actObjId ) {
        // Opens the record form in view mode on a new main tab. The page id is the current page id
        // with actObjId appended as text. Example: page id P1 and object 42 give P142, so the same
        // object from the same page always gets the same id.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_actevalobj_evalres");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(actObjId);
        baseShowParameter.setPageId(this.getView().getPageId() + actObjId);
        CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), baseShowParameter);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void afterDoOperation( AfterDoOperationEventArgs eventArgs ) {
        super.afterDoOperation( eventArgs );
        // Live statuses for every task of the batch are read before the switch, whatever the
        // operation key.
        List<Map<String, Object>> taskList = getTaskList(getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long)taskinfo.get("taskId")).collect(Collectors.toList());
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
        String key = eventArgs.getOperateKey();
        switch ( key ) {
            case DETAIL:
                // Detail uses the entry's current row, not the grid selection. An expired or
                // unrecognised status refuses the pop-up and rebuilds the rows so the row shows
                // its current state.
                int selectedRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject dyObj = this.getModel().getEntryRowEntity( "entryentity", selectedRow );
                Long actEvalObjId = dyObj.getLong("actevalobj.id");
                Long taskId = dyObj.getLong( "flowrutask.id" );
                String taskStatusStr = taskStatusMap.get( taskId );
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode( taskStatusStr );
                if ( FlowRuTaskStatusEnum.EXPIRED.equals( taskStatus ) || taskStatus == null ) {
                    this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
                    // 刷新列表
                    this.initEvalOverlEntry(taskList, false);
                    return;
                }
                // The modal detail form opens in view mode. It receives the row's task id, its
                // evaluation object id and the page's batchTaskId.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("epa_evalmulti_adjdetail");
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.setHasRight(true);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("flowrutask", taskId);
                formShowParameter.setCustomParam("actevalobj", actEvalObjId);
                formShowParameter.setCustomParam("batchTaskId", getView().getFormShowParameter().getCustomParam("batchTaskId"));
                CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
                this.getView().showForm(formShowParameter);
                break;
            case REFRESH:
                this.initEvalOverlEntry( taskList, false );
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When a cacheKey is held in the page cache, two entries are removed from the epa
        // application cache: the one under the key and the one under the key with pageId appended.
        // Then the page-cache key itself is dropped.
        String cacheKey = getPageCache().get("cacheKey");
        if (HRStringUtils.isNotEmpty(cacheKey)) {
            IHRAppCache cache = HRAppCache.get(APP_ID);
            cache.remove(cacheKey);
            cache.remove(cacheKey + "pageId");
            getPageCache().remove(cacheKey);
        }
    }

    @Override
    public void closedCallBack( final ClosedCallBackEvent event ) {
        super.closedCallBack( event );
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        switch ( actionId ) {
            case EPA_EVALADJ_EVAL:
                if ( !HRObjectUtils.isEmpty( returnData ) ) {
                    // The pop-up returns a map with ose, ole and eval. A missing or empty ole
                    // becomes an empty string before it is written to rows.
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    BigDecimal ose = (BigDecimal) data.get( "ose" );
                    String ole = (String) data.get( "ole" ) ;
                    if ( HRStringUtils.isEmpty( ole ) ) {
                        ole = "";
                    }
                    String eval = (String) data.get( "eval" );
                    EntryGrid grid = this.getControl( "entryentity" );
                    DynamicObjectCollection entity = this.getModel().getEntryEntity( "entryentity" );
                    int[] selectRows = grid.getSelectRows();
                    DynamicObjectCollection dyObjs = new DynamicObjectCollection();
                    // 判断任务状态
                    List<String> processedList = new ArrayList<>(10);
                    List<String> returnedList = new ArrayList<>(10);
                    List<String> expiredList = new ArrayList<>(10);
                    List<Long> selectedTaskIdList = new ArrayList<>(10);
                    // Task ids of all selected rows are collected first, so their live statuses
                    // come from one query instead of from each row's taskstatus column.
                    for ( int selectRow : selectRows ) {
                        DynamicObject rowObj = (DynamicObject) entity.get( selectRow );
                        DynamicObject flowrutask = rowObj.getDynamicObject( "flowrutask" );
                        selectedTaskIdList.add(flowrutask.getLong("id"));
                    }
                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                    for ( int row : selectRows ) {
                        DynamicObject evalSumObj = (DynamicObject) entity.get( row );
                        String name = evalSumObj.getString("name");
                        String number = evalSumObj.getString("number");
                        Long tId = evalSumObj.getLong( "flowrutask.id" );
                        String taskStatusStr = taskStatusMap.get( tId );
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode( taskStatusStr );
                        // Selected rows are sorted by live status into three failure lists. Only
                        // rows whose task is WAITING or PROCESSING take the returned values. Each
                        // value is written both to the model, for display, and to the row object
                        // that is saved.
                        if ( FlowRuTaskStatusEnum.PROCESSED.equals( taskStatus ) ) {
                            processedList.add(ResManager.loadKDString("{0}（{1}）：任务已完成评估，无需重复提交。", "EvaluateAdjustmentEdit_7", "opmc-epa-formplugin", new Object[] {name, number}));
                        } else if ( FlowRuTaskStatusEnum.RETURNED.equals( taskStatus ) ) {
                            returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已被退回。", "EvaluateAdjustmentEdit_8", "opmc-epa-formplugin", new Object[] {name, number}));
                        } else if ( FlowRuTaskStatusEnum.EXPIRED.equals( taskStatus ) ) {
                            expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效。", "EvaluateAdjustmentEdit_9", "opmc-epa-formplugin", new Object[] {name, number}));
                        } else if ( FlowRuTaskStatusEnum.WAITING.equals( taskStatus ) || FlowRuTaskStatusEnum.PROCESSING.equals( taskStatus ) ) {
                            this.getModel().setValue( "ose", ose, row );
                            this.getModel().setValue( "ole", ole, row );
                            this.getModel().setValue( "eval", eval, row );
                            evalSumObj.set( "ose", ose );
                            evalSumObj.set( "ole", ole );
                            evalSumObj.set( "eval", eval );
                            dyObjs.add( evalSumObj );
                        }
                    }
                    // With no failure, all collected rows are saved at once. Otherwise
                    // showBatchForm reports counts, and the good rows are still saved when any
                    // exist. Example: five selected rows with one processed and one expired give
                    // success 3, and those three are saved. The rows are then rebuilt to show
                    // current statuses.
                    if ( returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty() ) {
                        APP_SERVICE.saveEvalAdjRecord(dyObjs);
                        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluateAdjustmentEdit_10", "opmc-epa-formplugin", new Object[0]));
                    } else {
                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size();
                        showBatchForm(selectRows.length, success, failMap, ResManager.loadKDString("批量评估", "EvaluateAdjustmentEdit_11", "opmc-epa-formplugin", new Object[0]));
                        if(success != 0){
                            // 保存
                            APP_SERVICE.saveEvalAdjRecord(dyObjs);
                        }
                        List<Map<String, Object>> entryTaskIdList = getTaskList( this.getView().getFormShowParameter() );
                        this.initEvalOverlEntry( entryTaskIdList, false );
                    }
                }
                break;
            case EPA_EVALADJ_REJECT:
                if ( !HRObjectUtils.isEmpty( returnData ) ) {
                    Map<String, Object> data = (Map<String, Object>) returnData;
                    // Every selected row that is not processed, returned or expired has its task
                    // id collected for rollback. The reason from the pop-up goes into each
                    // request.
                    List<Long> taskIdList = new ArrayList<>(10);
                    // 退回原因
                    String reason = (String) data.get( "reason" );
                    EntryGrid grid = this.getControl( "entryentity" );
                    DynamicObjectCollection entity = this.getModel().getEntryEntity( "entryentity" );
                    int[] selectRows = grid.getSelectRows();
                    // 判断任务状态
                    List<String> processedList = new ArrayList<>(10);
                    List<String> returnedList = new ArrayList<>(10);
                    List<String> expiredList = new ArrayList<>(10);
                    List<Long> selectedTaskIdList = new ArrayList<>(10);
                    for ( int selectRow : selectRows ) {
                        DynamicObject rowObj = (DynamicObject) entity.get( selectRow );
                        DynamicObject flowrutask = rowObj.getDynamicObject( "flowrutask" );
                        selectedTaskIdList.add(flowrutask.getLong("id"));
                    }
                    // Statuses are queried again here, because tasks may have changed while the
                    // reject pop-up was open after rejectTask checked them.
                    Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
                    for ( int row : selectRows ) {
                        DynamicObject dynamicObject = (DynamicObject) entity.get( row );
                        Long tId = dynamicObject.getLong( "flowrutask.id" );
                        String taskStatusStr = taskStatusMap.get( tId );
                        String name = dynamicObject.getString("name");
                        String number = dynamicObject.getString("number");
                        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode( taskStatusStr );
                        if ( FlowRuTaskStatusEnum.PROCESSED.equals( taskStatus ) ) {
                            processedList.add(ResManager.loadKDString("退回失败，{0}（{1}）：任务已评估完成。", "EvaluateAdjustmentEdit_12", "opmc-epa-formplugin", new Object[] {name, number}));
                        } else if ( FlowRuTaskStatusEnum.RETURNED.equals( taskStatus ) ) {
                            returnedList.add(ResManager.loadKDString("{0}（{1}）：任务已被退回。", "EvaluateAdjustmentEdit_13", "opmc-epa-formplugin", new Object[] {name, number}));
                        } else if ( FlowRuTaskStatusEnum.EXPIRED.equals( taskStatus ) ) {
                            expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效，不支持退回操作。", "EvaluateAdjustmentEdit_14", "opmc-epa-formplugin", new Object[] {name, number}));
                        } else {
                            taskIdList.add( (Long) dynamicObject.getLong( "flowrutask.id" ) );
                        }
                    }
                    // Rollback goes back to the last node or role for all collected tasks when
                    // nothing failed. With failures, it still runs for the remaining tasks when
                    // success is nonzero, after the summary form is shown. The rows are rebuilt in
                    // both cases.
                    if ( returnedList.isEmpty() && processedList.isEmpty() && expiredList.isEmpty() ) {
                        List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                        APP_SERVICE.rollbackToLastNodeOrRole( rollbackParamBoList );
                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        this.initEvalOverlEntry(entryTaskIdList, false );
                        this.getView().showSuccessNotification(ResManager.loadKDString("退回成功。", "EvaluateAdjustmentEdit_15", "opmc-epa-formplugin", new Object[0]));
                    } else {
                        Map<String, Object> failMap = new HashMap<>(16);
                        failMap.put(FAIL_PROCESSED_KEY, processedList);
                        failMap.put(FAIL_RETURNED_KEY, returnedList);
                        failMap.put(FAIL_EXPIRED_KEY, expiredList);
                        int success = selectRows.length - processedList.size() - returnedList.size() - expiredList.size();
                        showBatchForm(selectRows.length, success, failMap, ResManager.loadKDString("批量退回", "EvaluateAdjustmentEdit_16", "opmc-epa-formplugin", new Object[0]));
                        if (success != 0) {
                            List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(taskIdList, reason);
                            APP_SERVICE.rollbackToLastNodeOrRole( rollbackParamBoList );
                        }
                        List<Map<String, Object>> entryTaskIdList = getTaskList(this.getView().getFormShowParameter());
                        this.initEvalOverlEntry(entryTaskIdList, false );
                    }
                }
                break;
            case SUBMIT_TASK_CLOSE_BACK:
                break;
            default:
                break;
        }
    }

    /**
     * Builds one rollback request per task id, in input order. Each request takes its process and
     * node ids from the queried task row, and if the query returns a task id twice the later row
     * is used. Every request carries the same reason and disables task merging.
     */
    private List<RollbackParamBo> assembleRollbackParam(final List<Long> taskIdList, final String reason) {
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(
            x -> x.getLong("id"),
            Function.identity(),
            (v1, v2) -> v2));
        for ( int i = 0; i < taskIdList.size(); i++ ) {
            Long taskId = taskIdList.get( i );
            DynamicObject taskObj = taskMap.get( taskId );
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId( taskObj.getLong("flowruproc.id") );
            rollbackParamBo.setRuNodeId( taskObj.getLong("flowrunode.id") );
            rollbackParamBo.setRollbackType( "2" );
            rollbackParamBo.setMergeTask( false );
            rollbackParamBo.setRuTaskId( taskId );
            rollbackParamBo.setReason( reason );
            rollbackParamBoList.add( rollbackParamBo );
        }
        return rollbackParamBoList;
    }

    private void freezeEntryCol() {
        // Both columns are looked up by key; when the entry grid control is absent, nothing
        // changes.
        EntryGrid entryGrid = getView().getControl( "entryentity" );
        if ( entryGrid != null ) {
            entryGrid.setColumnProperty("name", "isFixed", true);
            entryGrid.setColumnProperty("number", "isFixed", true);
        }
    }

    // 保存
    private void saveEvalAdjRecord() {
        EntryGrid grid = this.getControl( "entryentity" );
        DynamicObjectCollection entity = this.getModel().getEntryEntity( "entryentity" );
        int[] selectRows = grid.getSelectRows();

        // Statuses are read for every task in the batch, then the selected rows are checked in
        // order. The first row that is processed, returned or expired stops the loop with an
        // error. In that case nothing is saved, including rows checked before it.
        List<Map<String, Object>> taskList = getTaskList( this.getView().getFormShowParameter() );
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long)taskinfo.get("taskId")).collect(Collectors.toList());
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);

        DynamicObjectCollection dyObjs = new DynamicObjectCollection();
        Boolean invalidFlag = Boolean.FALSE;
        for ( int selectRow : selectRows ) {
            DynamicObject rowObj = (DynamicObject) entity.get( selectRow );

            DynamicObject taskObj = rowObj.getDynamicObject( "flowrutask" );
            Long tId = taskObj.getLong( "id" );
            String taskStatusStr = taskStatusMap.get( tId );
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode( taskStatusStr );
            if ( FlowRuTaskStatusEnum.PROCESSED.equals( taskStatus )
                || FlowRuTaskStatusEnum.RETURNED.equals( taskStatus )
                || FlowRuTaskStatusEnum.EXPIRED.equals( taskStatus ) ) {
                this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能保存。", "EvaluateAdjustmentEdit_18", "opmc-epa-formplugin", new Object[0]));
                invalidFlag = Boolean.TRUE;
                break;
            }
            dyObjs.add( rowObj );
        }
        if ( !invalidFlag ) {
            // An empty selection saves nothing and shows a tip instead of the success message.
            if ( dyObjs.size() > 0 ) {
                // 保存
                APP_SERVICE.saveEvalAdjRecord(dyObjs);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EvaluateAdjustmentEdit_19", "opmc-epa-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));
            }
        }
        // The rows are rebuilt in every case, so failed or saved rows show their current statuses.
        this.initEvalOverlEntry( taskList, false );
    }

    // 查看流程
    private void viewWF() {
        // Statuses of all batch tasks are read before the selection is checked, because the
        // selected row's task is looked up in that map.
        List<Map<String, Object>> taskList = getTaskList(this.getView().getFormShowParameter());
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long)taskinfo.get("taskId")).collect(Collectors.toList());
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);

        EntryGrid grid = this.getControl( "entryentity" );
        int[] selectRows = grid.getSelectRows();
        // Requires exactly one selected row. An expired or unknown status refuses and rebuilds the
        // rows.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));
        } else if (selectRows.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EvaluateAdjustmentEdit_4", "opmc-epa-formplugin", new Object[0]));
        } else {
            DynamicObjectCollection entries = this.getModel().getDataEntity( Boolean.TRUE ).getDynamicObjectCollection( "entryentity" );
            Long taskId = ((DynamicObject)entries.get( selectRows[0] )).getLong("flowrutask.id");
            String taskStatusStr = taskStatusMap.get( taskId );
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode( taskStatusStr );
            if ( FlowRuTaskStatusEnum.EXPIRED.equals( taskStatus ) || taskStatus == null ) {
                this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
                this.initEvalOverlEntry( taskList, false );
                return;
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                // The workflow process of the task is looked up, and its id is passed to the modal
                // together with the task id. The modal opens at a fixed 600 by 600 size.
                DynamicObject evalflowinsObj = APP_SERVICE.queryFlowRuProcByTaskId(taskId);
                formShowParameter.setCustomParam("evalflowinsId", evalflowinsObj.getLong("id"));
                formShowParameter.setCustomParam("taskId", taskId);
                formShowParameter.getOpenStyle().setShowType( ShowType.Modal );
                formShowParameter.setFormId("epa_workflow_proc");
                StyleCss styleCss = new StyleCss();
                // 弹窗
                styleCss.setWidth("600");
                styleCss.setHeight("600");
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
                CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Returns false and shows a tip only when the selection is empty. submitTask and rejectTask
     * use it as their first gate.
     */
    private Boolean checkValidate() {
        boolean checkFlag = true;
        EntryGrid grid = this.getControl( "entryentity" );
        int[] selectRows = grid.getSelectRows();
        if ( selectRows.length == 0 ) {
            checkFlag = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateAdjustmentEdit_3", "opmc-epa-formplugin", new Object[0]));
        }
        return checkFlag;
    }

    // 提交任务
    private void submitTask() {
        boolean checkFlag = this.checkValidate();
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        if ( checkFlag ) {
            DynamicObjectCollection entity = this.getModel().getEntryEntity( "entryentity" );
            EntryGrid grid = this.getControl( "entryentity" );
            int[] selectRows = grid.getSelectRows();
            List<Long> selectedTaskIdList = new ArrayList<>(10);
            for ( int selectRow : selectRows ) {
                DynamicObject rowObj = (DynamicObject) entity.get( selectRow );
                DynamicObject flowrutask = rowObj.getDynamicObject( "flowrutask" );
                selectedTaskIdList.add(flowrutask.getLong("id"));
            }
            // 总计必填
            Long firstTaskId = ((DynamicObject)entity.get(0)).getLong("flowrutask.id");
            Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(firstTaskId);
            Boolean atvMustInput = mustInputMap.get("atv");
            Boolean atclMustInput = mustInputMap.get("atcl");
            Boolean insMustInput = mustInputMap.get("ins");

            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(selectedTaskIdList);
            // 保存评估调整记录数据
            DynamicObjectCollection dyObjs = new DynamicObjectCollection();
            List<Long> taskIdList = new ArrayList<>(10);
            Map<String, Object> failMap = new HashMap<>(16);
            List<String> processedList = new ArrayList<>(10);
            List<String> returnedList = new ArrayList<>(10);
            List<String> expiredList = new ArrayList<>(10);
            List<String> mustInputInvalidList = new ArrayList<>(10);
            // Each selected row lands in exactly one place: a status failure list, the must-input
            // list with one message naming its 1, 2 or 3 missing fields, or dyObjs with its task
            // id. Example: atv and ins are required, and a waiting row has atv empty and ins
            // filled; it gets a one-field message and is skipped.
            for ( int selectRow : selectRows ) {
                DynamicObject rowObj = (DynamicObject) entity.get( selectRow );
                DynamicObject flowrutask = rowObj.getDynamicObject( "flowrutask" );
                Long tId = flowrutask.getLong( "id" );
                String taskStatusStr = taskStatusMap.get( tId );
                String name = rowObj.getString("name");
                String number = rowObj.getString("number");
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode( taskStatusStr );
                if ( FlowRuTaskStatusEnum.PROCESSED.equals( taskStatus ) ) {
                    processedList.add(ResManager.loadKDString("提交失败，{0}（{1}）的任务已评估完成。", "EvaluateAdjustmentEdit_20", "opmc-epa-formplugin", new Object[] {name, number}));
                } else if ( FlowRuTaskStatusEnum.RETURNED.equals( taskStatus ) ) {
                    returnedList.add(ResManager.loadKDString("提交失败，{0}（{1}）的任务已退回。", "EvaluateAdjustmentEdit_21", "opmc-epa-formplugin", new Object[] {name, number}));
                } else if ( FlowRuTaskStatusEnum.EXPIRED.equals( taskStatus ) ) {
                    expiredList.add(ResManager.loadKDString("{0}（{1}）：任务已失效。", "EvaluateAdjustmentEdit_22", "opmc-epa-formplugin", new Object[] {name, number}));
                } else {
                    // 校验必填项
                    List<String> mustInputErrorList = new ArrayList<>(10);
                    // 调整分
                    BigDecimal atv = rowObj.getBigDecimal("atv");
                    if (HRObjectUtils.isEmpty(atv) && atvMustInput) {
                        mustInputErrorList.add(ResManager.loadKDString("调整分", "EvaluateAdjustmentEdit_23", "opmc-epa-formplugin", new Object[0]));
                    }
                    // 总等级
                    String atcl = rowObj.getString("atcl");
                    if (HRObjectUtils.isEmpty(atcl) && atclMustInput) {
                        mustInputErrorList.add(ResManager.loadKDString("总等级", "EvaluateAdjustmentEdit_24", "opmc-epa-formplugin", new Object[0]));
                    }
                    // 调整说明
                    String ins = rowObj.getString("ins");
                    if (HRObjectUtils.isEmpty(ins) && insMustInput) {
                        mustInputErrorList.add(ResManager.loadKDString("调整说明", "EvaluateAdjustmentEdit_25", "opmc-epa-formplugin", new Object[0]));
                    }
                    // The message format depends on how many fields are missing. Name and number
                    // always fill the first two placeholders, and the missing field labels follow
                    // in the order atv, atcl, ins.
                    if (mustInputErrorList.size() == 1) {
                        mustInputInvalidList.add(ResManager.loadKDString("请填写“{0}”、“{1}” 、“{2}”。", "EvaluateAdjustmentEdit_26", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0)}));
                        continue;
                    }
                    if (mustInputErrorList.size() == 2) {
                        mustInputInvalidList.add(ResManager.loadKDString("请填写“{0}”、“{1}”、“{2}”、“{3}”。", "EvaluateAdjustmentEdit_27", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0), mustInputErrorList.get(1)}));
                        continue;
                    }
                    if (mustInputErrorList.size() == 3) {
                        mustInputInvalidList.add(ResManager.loadKDString("请填写“{0}”、“{1}”、“{2}”、“{3}”、“{4}”。", "EvaluateAdjustmentEdit_28", "opmc-epa-formplugin", new Object[]{name, number, mustInputErrorList.get(0), mustInputErrorList.get(1), mustInputErrorList.get(2)}));
                        continue;
                    }
                    dyObjs.add(rowObj);
                    Long taskId = flowrutask.getLong("id");
                    taskIdList.add(taskId);
                }
            }
            // Any status failure aborts the whole submit before anything is saved and rebuilds the
            // rows. A must-input failure only drops its own row.
            if ( !processedList.isEmpty() || !returnedList.isEmpty() || !expiredList.isEmpty() ) {
                this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能提交。", "EvaluateAdjustmentEdit_29", "opmc-epa-formplugin", new Object[0]));
                List<Map<String, Object>> entryTaskIdList = getTaskList( this.getView().getFormShowParameter() );
                this.initEvalOverlEntry(entryTaskIdList, false );
                return;
            }
            // Rows are saved before host copies are made from them and before the tasks are
            // submitted. Submission and the object update run only when at least one row passed.
            APP_SERVICE.saveEvalAdjRecord(dyObjs);
            // 共享任务时，为宿主任务生成评估调整记录
            genHostTaskRecord(taskIdList, dyObjs);
            if(! taskIdList.isEmpty()){
                APP_SERVICE.submitTask( taskIdList );
                // 更新考核对象信息
                APP_SERVICE.updateActEvalObjInfo( taskIdList );
            }
            failMap.put(FAIL_PROCESSED_KEY, processedList);
            failMap.put(FAIL_RETURNED_KEY, returnedList);
            failMap.put(FAIL_EXPIRED_KEY, expiredList);
            failMap.put(FAIL_MUSTINPUT_KEY, mustInputInvalidList);
            // Full success shows a toast. Otherwise the summary form gets the selected and passed
            // counts. Example: four selected rows, one missing a required field, give total 4 and
            // success 3.
            if ( selectRows.length == taskIdList.size() ) {
                getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "EvaluateAdjustmentEdit_30", "opmc-epa-formplugin", new Object[0]));
            } else {
                showBatchForm(selectRows.length, taskIdList.size(), failMap, ResManager.loadKDString("批量提交", "EvaluateAdjustmentEdit_31", "opmc-epa-formplugin", new Object[0]));
            }
            List<Map<String, Object>> entryTaskIdList = getTaskList( this.getView().getFormShowParameter() );
            this.initEvalOverlEntry( entryTaskIdList, false );
        }
    }

    /**
     * @description 共享任务时，为宿主任务生成评估调整记录并保存
     * @param taskIdList 任务id列表
     * @param dyObjs 评估调整记录
     */
    private void genHostTaskRecord(List<Long> taskIdList, DynamicObjectCollection dyObjs) {
        try {
            // Acts only when cacheCoTaskMap marked the batch as co-task and stored its map. Host
            // task ids of the submitted rows are collected, and the host tasks are queried once to
            // supply process, node and role.
            String iscotask = getPageCache().get("iscotask");
            if (HRStringUtils.equals(iscotask, "true")) {
                String coTaskMapStr = getPageCache().get("coTaskMap");
                if (coTaskMapStr != null) {
                    Map<Long, Long> coTaskMap = JSON.parseObject(coTaskMapStr, Map.class);
                    List<Long> hostTaskIdList = new ArrayList<>(10);
                    for (Long taskId : taskIdList) {
                        Long hostTaskId = coTaskMap.get(taskId);
                        if (hostTaskId != null) {
                            hostTaskIdList.add(hostTaskId);
                        }
                    }
                    DynamicObject[] dynamicObjects = new ActEvalObjAdjApplicationService().queryTaskByIds(hostTaskIdList);
                    CloneUtils cloneUtils = new CloneUtils(false, true);
                    DynamicObjectCollection hostDyObjs = new DynamicObjectCollection();
                    // Each submitted row whose task id has a host in the map is cloned. The
                    // clone's flowrutask takes the matching host task's flowruproc, flowrunode and
                    // flowrurole, and its id becomes the host task id. Rows without a host are not
                    // copied, and all clones are saved together.
                    for (DynamicObject dyObj : dyObjs) {
                        DynamicObject hostDyObj = (DynamicObject)cloneUtils.clone(dyObj);
                        DynamicObject flowrutask = hostDyObj.getDynamicObject("flowrutask");
                        Long taskId = flowrutask.getLong("id");
                        Long hostTaskId = coTaskMap.get(taskId);
                        if (hostTaskId != null) {
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                if (hostTaskId.equals(dynamicObject.getPkValue())) {
                                    flowrutask.set("flowruproc",dynamicObject.getDynamicObject("flowruproc"));
                                    flowrutask.set("flowrunode",dynamicObject.getDynamicObject("flowrunode"));
                                    flowrutask.set("flowrurole",dynamicObject.getDynamicObject("flowrurole"));
                                }
                            }
                            flowrutask.set("id", hostTaskId);
                            hostDyObj.set("flowrutask", flowrutask);
                            hostDyObjs.add(hostDyObj);
                        }
                    }
                    new ActEvalObjAdjApplicationService().saveEvalAdjRecord(hostDyObjs);
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so submitTask goes on to submit the tasks
            // even when host records fail.
            LOG.error("coTaskIdList:{},genHostTaskRecord error：{}", taskIdList, e);
        }
    }

    // 退回任务
    private void rejectTask() {
        boolean checkFlag = this.checkValidate();
        if ( checkFlag ) {
            EntryGrid grid = this.getControl( "entryentity" );
            DynamicObjectCollection entity = this.getModel().getEntryEntity( "entryentity" );
            int[] selectRows = grid.getSelectRows();
            List<Long> taskIdList = new ArrayList<>(10);
            for ( int selectRow : selectRows ) {
                DynamicObject rowObj = (DynamicObject) entity.get( selectRow );
                DynamicObject flowrutask = rowObj.getDynamicObject( "flowrutask" );
                Long tId = flowrutask.getLong( "id" );
                taskIdList.add(tId);
            }
            ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
            Map<Long, String> taskStatusMap = APP_SERVICE.queryTaskStatusMap(taskIdList);
            Boolean invalidFlag = Boolean.FALSE;
            // Every selected row must be waiting or processing. The first row with another status
            // shows an error, and the rows are then rebuilt without opening the pop-up.
            for ( int selectRow : selectRows ) {
                DynamicObject rowObj = (DynamicObject) entity.get( selectRow );
                DynamicObject flowrutask = rowObj.getDynamicObject( "flowrutask" );
                Long tId = flowrutask.getLong( "id" );
                String taskStatusStr = taskStatusMap.get( tId );
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode( taskStatusStr );
                if ( FlowRuTaskStatusEnum.PROCESSED.equals( taskStatus )
                    || FlowRuTaskStatusEnum.RETURNED.equals( taskStatus )
                    || FlowRuTaskStatusEnum.EXPIRED.equals( taskStatus ) ) {
                    this.getView().showErrorNotification(ResManager.loadKDString("状态为“待评估、评估中”的任务才能退回。", "EvaluateAdjustmentEdit_32", "opmc-epa-formplugin", new Object[0]));
                    invalidFlag = Boolean.TRUE;
                    break;
                }
            }
            if ( !invalidFlag ) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_batchreject");
                showParameter.getOpenStyle().setShowType( ShowType.Modal );
                // 自定义参数
                showParameter.setCustomParam("taskIdList", JSON.toJSONString(taskIdList));
                showParameter.setCloseCallBack( new CloseCallBack( this, EPA_EVALADJ_REJECT ) );
                showParameter.setHasRight( true );
                CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), showParameter);
                this.getView().showForm( showParameter );
            } else {
                List<Map<String, Object>> entryTaskIdList = getTaskList( this.getView().getFormShowParameter() );
                this.initEvalOverlEntry( entryTaskIdList, false );
                return;
            }
        }
    }

    private void showBatchForm(int total, int success, Map<String, Object> failMap, String caption) {
        List<String> processedList = (List<String>)failMap.get(FAIL_PROCESSED_KEY);
        List<String> expiredList = (List<String>)failMap.get(FAIL_EXPIRED_KEY);
        List<String> returnedList = (List<String>)failMap.get(FAIL_RETURNED_KEY);
        List<String> mustInputInvalidList = (List<String>)failMap.get(FAIL_MUSTINPUT_KEY);
        // Checks run in a fixed order, and the first whole-batch failure shows a single error
        // instead of the form: all returned, then all processed, then all missing required input,
        // then all expired. Example: total 3 with three expired tasks shows only the expired
        // error.
        List<String> failList = Stream.concat(Stream.concat(processedList.stream(), returnedList.stream()), expiredList.stream()).collect(Collectors.toList());
        if ( total == returnedList.size() ) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。", "EvaluateAdjustmentEdit_33", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        if ( total == processedList.size() ) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估。", "EvaluateAdjustmentEdit_34", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // Must-input messages join the listed failures only when some rows passed or failed for
        // another reason. A null list, as passed by closedCallBack, is skipped.
        if ( mustInputInvalidList != null && !mustInputInvalidList.isEmpty() ) {
            if ( total == mustInputInvalidList.size() ) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "EvaluateAdjustmentEdit_35", "opmc-epa-formplugin", new Object[0]));
                return;
            } else {
                failList.addAll(mustInputInvalidList);
            }
        }
        if ( total == expiredList.size() ) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已失效。", "EvaluateAdjustmentEdit_5", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // The modal summary form receives the total, the success count and the listed failures as
        // a JSON array, with the caller's caption.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("total", total);
        formShowParameter.setCustomParam("success", success);
        formShowParameter.setCustomParam("fail", JSON.toJSONString(failList));
        formShowParameter.getOpenStyle().setShowType( ShowType.Modal );
        formShowParameter.setFormId("epa_evaloverall_batchmsg");
        formShowParameter.setCaption( caption );
        StyleCss styleCss = new StyleCss();
        // 弹窗
        styleCss.setWidth("460px");
        styleCss.setHeight("294px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        CommonUtils.setHasRightForPlatformTask(this.getView().getFormShowParameter(), formShowParameter);
        this.getView().showForm(formShowParameter);
    }

    // 初始化活动信息
    private void initActivityInfo(final List<Map<String, Object>> taskList) {
        // The first task's activity supplies the activity name, the period and the executing
        // scheme's assessment scope name for the three header labels.
        Long taskId = (Long)taskList.get(0).get("taskId");
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject activityObj = APP_SERVICE.queryActivityByTaskId(taskId);
        String activityName = activityObj.getString("name");
        Label acap = this.getView().getControl(ACAP);
        acap.setText(activityName);
        String activityPeriod = activityObj.getString("period");
        Label periodap = this.getView().getControl(PERIODAP);
        periodap.setText(activityPeriod);
        DynamicObject assessscopeObj = activityObj.getDynamicObject("executescheme.assessscope");
        Label schemeap = this.getView().getControl(SCHEMEAP);
        schemeap.setText(assessscopeObj.getString("name"));
    }

    // 初始化评估调整数据
    private void initEvalOverlEntry( final List<Map<String, Object>> taskList, final Boolean isInit ) {
        // An empty task list clears and refreshes the entry instead of querying.
        if (taskList == null || taskList.size() == 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        // 查询考核对象
        List<Long> actEvalObjIdList = taskList.stream().map(taskinfo -> (Long)taskinfo.get("actEvaObjId")).collect(Collectors.toList());
        DynamicObject[] actEvalObjs = APP_SERVICE.queryEvalObjById(actEvalObjIdList);
        Map<Long, DynamicObject> actEvalObjMap = Arrays.asList(actEvalObjs).stream()
            .collect(Collectors.toMap(
                x -> x.getLong("id"),
                Function.identity(),
                (v1, v2) -> v2)
            );
        // 查询评估档案
        List<Long> perffilesIdList = Arrays.asList(actEvalObjs).stream().map(actEvalObj -> actEvalObj.getLong("perffile.id")).collect(Collectors.toList());
        DynamicObject[] perffiles = APP_SERVICE.queryPerffileById(perffilesIdList);
        Map<Long, DynamicObject> perffilesMap = Arrays.asList(perffiles).stream()
            .collect(Collectors.toMap(
                x -> x.getLong("id"),
                Function.identity(),
                (v1, v2) -> v2)
            );
        List<Long> taskIdList = taskList.stream().map(taskinfo -> (Long)taskinfo.get("taskId")).collect(Collectors.toList());
        // key为任务id，value为考核对象
        Map<Long, DynamicObject> taskActEvalObjMap = taskList.stream().collect(Collectors.toMap(
            x -> (Long)x.get("taskId"),
            y -> actEvalObjMap.get((Long)y.get("actEvaObjId")),
            (v1, v2) -> v2)
        );
        // 查询评估调整记录
        DynamicObject[] actEvalObjAdjRecord = APP_SERVICE.queryEvalObjAdjRecordByTaskId(taskIdList);
        List<LinkedHashMap<String, Object>> recordList = assembleData(taskIdList, taskActEvalObjMap, perffilesMap, actEvalObjAdjRecord);
        if (recordList.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }
        // Rows sort by task status code, then by number, both compared as strings, so rows of one
        // status stay together. Character order applies to numbers too, so number "10" sorts
        // before "9".
        recordList = recordList.stream().sorted(Comparator.<LinkedHashMap<String, Object>, String>comparing(obj -> obj.get("taskstatus").toString()).
                thenComparing(obj -> obj.get("number").toString()))
            .collect(Collectors.toList());
        if (!isInit && recordList.isEmpty()) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
            return;
        }
        // 设置分录字段值
        addEntryRowAndSetInitData(recordList);
        this.initCellFontColorAndEditable();
    }

    // 组装数据
    private List<LinkedHashMap<String, Object>> assembleData( final List<Long> taskIdList, final Map<Long, DynamicObject> taskActEvalObjMap, final Map<Long, DynamicObject> perffilesMap, final DynamicObject[] actEvalObjAdjRecord ) {
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        DynamicObject[] taskObjs = APP_SERVICE.queryTaskById(taskIdList);
        // Live statuses come from the task rows, keyed by task id.
        Map<Long, String> taskStatusMap = Arrays.asList( taskObjs ).stream().collect(
            Collectors.toMap(x -> x.getLong("id"),
                y -> y.getString("taskstatus"),
                (v1, v2) -> v2)
        );

        // Task ids that already have an adjustment record decide which of the two branches below
        // fills a row.
        List<Long> actEvalAdjTaskIdList = Arrays.asList( actEvalObjAdjRecord ).stream()
            .map(record1 -> record1.getLong("flowrutask.id") )
            .collect(Collectors.toList());

        List<LinkedHashMap<String, Object>> recordList = new ArrayList<>(10);
        // The precision and scale type of the first task's assessment form apply to every row
        // whenever batcs or atcs is rounded.
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskIdList.get(0));
        int numaccuracy = assessForm.getInt("numaccuracy");
        String scaleType = assessForm.getString("scaletype");

        // Counts rows per atcl value for the level statistics panel.
        Map<String, Integer> levelStatMap = new HashMap<>(8);
        if (taskIdList == null || taskIdList.isEmpty()) {
            return recordList;
        }
        DynamicObject actEvalObject = taskActEvalObjMap.get(taskIdList.get(0));
        // The score range is looked up once, with the first task's evaluation object, and reused
        // to clamp every waiting row that has a record.
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObject.getLong("id"));

        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");

        // Every record must put the same keys in the same order. addEntryRowAndSetInitData takes
        // field names from the first record's key order and row values from each record's
        // insertion order. Both branches below put adjrecord, batcs, atv, atcs, ins, batcl and
        // atcl in that order, followed by taskstatus.
        for ( int i = 0; i < taskIdList.size(); i++ ) {
            Long taskId = taskIdList.get( i );
            LinkedHashMap<String, Object> record = new LinkedHashMap<>(16);
            DynamicObject actEvalObj = taskActEvalObjMap.get( taskId );
            String taskStatus = taskStatusMap.get( taskId );
            record.put( "actevalobj", actEvalObj.getLong("id") );
            record.put( "perffile", actEvalObj.getLong("perffile.id") );
            record.put( "flowrutask", taskId );
            // 姓名、工号
            record.put("name", actEvalObj.getString("perffile.name"));
            record.put("number", actEvalObj.getString("perffile.billno"));
            // 行政组织
            record.put("adminorg", actEvalObj.getString("perffile.adminOrg.name"));
            // 岗位
            record.put("position", actEvalObj.getString("perffile.position.name"));
            // 职位
            record.put("job", actEvalObj.getString("perffile.job.name"));
            // 职级
            record.put("joblevel", actEvalObj.getString("perffile.joblevel.name"));
            // 职务序列
            record.put("jobseq", actEvalObj.getString("perffile.jobseq.name"));
            // 行政组织
            record.put("adminorgbd", actEvalObj.getLong("perffile.adminOrg.id"));
            // 岗位
            record.put("positionbd", actEvalObj.getLong("perffile.position.id"));
            // 职位
            record.put("jobbd", actEvalObj.getLong("perffile.job.id"));
            DynamicObject perffile = perffilesMap.get( actEvalObj.getLong("perffile.id") );
            record.put("adminorgst", perffile.getString("adminOrg.sortcode"));
            record.put("positionindex", perffile.getString("position.index"));
            record.put("person", perffile.getLong("depemp.person.id"));
            // No record exists yet. adjrecord is 0, and batcs and atcs both start from the
            // object's atcs rounded to numaccuracy with the scale type's rounding. atv is zero and
            // batcl equals atcl, so the row starts unadjusted.
            if ( !actEvalAdjTaskIdList.contains( taskId ) ) {
                record.put("adjrecord", 0L);
                record.put("batcs", actEvalObj.getBigDecimal("atcs").setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()));
                record.put("atv", BigDecimal.ZERO);
                record.put("atcs", actEvalObj.getBigDecimal("atcs").setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()));
                // 尝试从上一同角色任务的汇总评估记录获取评语
                DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
                if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                    if (lastSubmitSumRecord != null) {
                        record.put("ins", lastSubmitSumRecord.getString("eval"));
                    } else {
                        record.put("ins", "");
                    }
                } else {
                    record.put("ins", "");
                }

                record.put("batcl",  actEvalObj.getString("atcl"));
                record.put("atcl", actEvalObj.getString("atcl"));

            } else {
                // A record exists. The first record whose task id matches is used.
                DynamicObject adjRecObj = (DynamicObject) Arrays.asList( actEvalObjAdjRecord ).stream().filter( obj -> taskId.equals(obj.getLong("flowrutask.id")) ).findFirst().orElse(null);
                if (!HRObjectUtils.isEmpty(adjRecObj)) {
                    record.put("adjrecord", adjRecObj.getLong("id"));
                    //调整分
                    BigDecimal atv = adjRecObj.getBigDecimal("atv");
                    // 总计得分
                    BigDecimal atcs = adjRecObj.getBigDecimal("atcs");
                    //判断任务状态-待评估需要实时获取汇总总计分调整分
                    if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                        BigDecimal batcs = actEvalObj.getBigDecimal("atcs").setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType());
                        record.put("batcs", batcs);
                        record.put("atv", atv);
                        atcs = batcs.add(atv);
                        if(maxScore != null && minScore != null){
                            atcs = atcs.compareTo(minScore) < 0 ? minScore : atcs;
                            atcs = atcs.compareTo(maxScore) > 0 ? maxScore : atcs;
                            record.put("atcs", atcs);
                        }else {
                            record.put("atcs", atcs.setScale(numaccuracy, ScalaTypeEnum.get(scaleType).getType()));
                        }
                    }else{
                        // Other statuses show the stored batcs, atv and atcs unchanged.
                        record.put("batcs", adjRecObj.getBigDecimal("batcs"));
                        record.put("atv", atv);
                        record.put("atcs", atcs);
                    }
                    // Choosing ins: with no earlier same-role task, the stored ins is used. With
                    // one, a waiting task that was not rolled back takes eval from that task's
                    // summary record when the record exists. A rolled-back waiting task, a missing
                    // summary record or any other status keeps the stored ins.
                    DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                    boolean isrollbacked = taskObj.getBoolean("isrollbacked");
                    // 查询上一次同角色评估的汇总总计评估表
                    Long preEvalTaskId = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);
                    if (preEvalTaskId == null || preEvalTaskId == 0) {
                        record.put("ins", adjRecObj.getString("ins"));
                    }else {
                        DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecord(preEvalTaskId);
                        if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                            if ( lastSubmitSumRecord != null ) {
                                if ( isrollbacked ) {
                                    record.put("ins", adjRecObj.getString("ins"));
                                } else {
                                    record.put("ins", lastSubmitSumRecord.getString("eval"));
                                }
                            } else {
                                record.put("ins", adjRecObj.getString("ins"));
                            }
                        } else {
                            record.put("ins", adjRecObj.getString("ins"));
                        }
                    }
                    // 待评估的情况下，我们显示初始化的Atcl，只有评估过了，再去显示评估记录里的计算值
                    if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                        String batcl = actEvalObj.getString("atcl");
                        record.put("batcl", batcl);
                        record.put("atcl", batcl);
                    } else {
                        record.put("batcl",  adjRecObj.getString("batcl"));
                        record.put("atcl", adjRecObj.getString("atcl"));
                    }
                }
            }
            // 总等级
            String oleStr = (String)record.get("atcl");
            Integer levelStat = levelStatMap.get(oleStr);
            if ( levelStat == null ) {
                levelStat = 0;
            }
            levelStat += 1;
            levelStatMap.put(oleStr, levelStat);
            // taskstatus goes last. initEvalOverlEntry sorts on it, and
            // initCellFontColorAndEditable reads it per row.
            record.put("taskstatus", taskStatus);
            recordList.add(record);
        }
        levelStatMap.put("total", recordList.size());
        LevelStatUtils.initLevelStat(this.getView(), null, levelStatMap);
        return recordList;
    }

    // 设置分录字段值
    private void addEntryRowAndSetInitData( final List<LinkedHashMap<String, Object>> recordList ) {
        TableValueSetter vs = new TableValueSetter();
        // Field names come from the first record's keys. recordList must be non-empty, which
        // initEvalOverlEntry checks before calling.
        for ( Map.Entry<String, Object> record : recordList.get( 0 ).entrySet() ) {
            vs.addField( record.getKey() );
        }
        for ( LinkedHashMap<String, Object> recordMap : recordList ) {
            vs.addRow( recordMap.values().toArray() );
        }
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // 先删除
            model.deleteEntryData("entryentity");
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    // 总计字体颜色及可编辑性设置
    private void initCellFontColorAndEditable() {
        EntryGrid grid = this.getControl("entryentity");
        // The whole style list is rebuilt on each call and sent to the grid in one setCellStyle
        // call.
        List<CellStyle> cellStyles = new ArrayList<>(10);
        DynamicObjectCollection entity = this.getModel().getEntryEntity( "entryentity" );
        for ( int i = 0; i < entity.size(); i++ ) {
            DynamicObject rowObj = (DynamicObject) entity.get( i );
            BigDecimal batcs = rowObj.getBigDecimal("batcs");
            BigDecimal atcs = rowObj.getBigDecimal("atcs");
            // A row that lacks batcs or atcs gets no styling and no locking.
            if ( batcs != null && atcs != null ) {
                // atcs gets one fore colour when it is above batcs, another when below and a third
                // when equal. Example: batcs 80 and atcs 85 take the first colour.
                if ( batcs.compareTo( atcs ) < 0 ) {
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey( "atcs" );
                    cellStyle.setRow( i );
                    cellStyle.setForeColor( "#19994D" );
                    cellStyles.add( cellStyle );
                } else if ( batcs.compareTo( atcs ) > 0 ) {
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey( "atcs" );
                    cellStyle.setRow( i );
                    cellStyle.setForeColor( "#D80C1E" );
                    cellStyles.add( cellStyle );
                } else {
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey( "atcs" );
                    cellStyle.setRow( i );
                    cellStyle.setForeColor( "#333333" );
                    cellStyles.add( cellStyle );
                }
                // Waiting and processing share one taskstatus colour. Processed and returned each
                // have their own colour, and both also disable atv, ins and atcl on that row so
                // finished tasks cannot be edited.
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode( rowObj.getString("taskstatus") );
                if ( FlowRuTaskStatusEnum.WAITING.equals( taskStatus ) || FlowRuTaskStatusEnum.PROCESSING.equals( taskStatus ) ) {
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey( "taskstatus" );
                    cellStyle.setRow( i );
                    cellStyle.setForeColor( "#FF5F1F" );
                    cellStyles.add( cellStyle );
                }
                if (FlowRuTaskStatusEnum.PROCESSED.equals( taskStatus )) {
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey( "taskstatus" );
                    cellStyle.setRow( i );
                    cellStyle.setForeColor( "#1BA854" );
                    cellStyles.add( cellStyle );
                    this.getView().setEnable( Boolean.FALSE, i, new String[] { "atv", "ins", "atcl" });
                }
                if (FlowRuTaskStatusEnum.RETURNED.equals( taskStatus )) {
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setFieldKey( "taskstatus" );
                    cellStyle.setRow( i );
                    cellStyle.setForeColor( "#FB2323" );
                    cellStyles.add( cellStyle );
                    this.getView().setEnable( Boolean.FALSE, i, new String[] { "atv", "ins", "atcl" } );
                }
            }
        }
        grid.setCellStyle( cellStyles );
    }

    private List<Map<String, Object>> getTaskList( final FormShowParameter parameter ) {
        // Without a batchTaskId custom parameter the result is an empty list, which callers treat
        // as no tasks. The parameter is read as a String and parsed to a Long. Callers read
        // taskId, actEvaObjId, hosttask and iscotask from each returned map.
        Object batchTaskIdObj = parameter.getCustomParam( "batchTaskId" );
        if ( batchTaskIdObj != null ) {
            Long batchTaskId = Long.parseLong( (String)batchTaskIdObj );
            // Tasks are limited to the current user as handler and to four statuses. A status
            // parameter of done narrows them to processed and returned. Expired tasks are never
            // included, so a task that expires drops out of the rows at the next rebuild.
            List<String> taskStatus = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
            String pageResource = (String)parameter.getCustomParam( "status" );
            if (HRStringUtils.equals( "done", pageResource )) {
                taskStatus = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
            }
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", taskStatus);
            taskStatusFilter.and("handler", "=", RequestContext.get().getCurrUserId());
            FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
            return FLOW_RU_SECOND_DOMAIN_SERVICE.getBatchTaskDetails(batchTaskId, taskStatusFilter);
        }
        return new ArrayList<>(10);
    }

    // 处理任务等级分
    private void calAtcsAndAtcl( final BigDecimal atvNewValue, final BigDecimal atvOldValue ) {
        // Works on the entry's current row. An empty new atv returns before any query or change.
        DynamicObjectCollection entries = this.getModel().getEntryEntity( "entryentity" );
        int currentRow = this.getModel().getEntryCurrentRowIndex( "entryentity" );
        DynamicObject rowObj = (DynamicObject) entries.get( currentRow );
        Long taskId = rowObj.getLong( "flowrutask.id" );
        Long actEvalObjId = rowObj.getLong( "actevalobj.id" );
        // 批量评估等级分
        BigDecimal batcsValue = rowObj.getBigDecimal( "batcs" );
        // 总计得分
        BigDecimal atcsValue = rowObj.getBigDecimal( "atcs" );
        ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
        if (HRObjectUtils.isEmpty(atvNewValue)) {
            return;
        }
        // Adjustment limits come from the task's node definition, and both bounds are inclusive.
        // Example: with limits -10 and 10, atv 10 passes, while atv 12 shows a tip and resets atv
        // to zero.
        DynamicObject defnodeObj = APP_SERVICE.queryAdjustScoreByTaskId(taskId);
        BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal( "adjusetscorelowerlimit" );
        BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal( "adjustscoreuplimit" );
        // 调整值在允许范围内
        if ( atvNewValue.compareTo( adjusetscorelowerlimit ) >= 0 && atvNewValue.compareTo( adjustscoreuplimit) <= 0 ) {
            // 调整后的总计得分
            BigDecimal finalTotalScore = batcsValue.add( atvNewValue );
            // 获取总计等级分限制范围
            DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
            Long assessFormId = assessForm.getLong("id");
            // The score range of each assessment form is cached in the page cache under keys
            // ending in _min and _max. It is written only when both bounds exist, so a form
            // without a range is queried again on every change.
            String minScoreStr = getPageCache().get(assessFormId + "_min");
            String maxScoreStr = getPageCache().get(assessFormId + "_max");
            BigDecimal maxScore, minScore;
            if (HRStringUtils.isEmpty(maxScoreStr)) {
                Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
                maxScore = scoreRangeMap.get("maxscore");
                minScore = scoreRangeMap.get("minscore");
                if (maxScore != null && minScore != null) {
                    getPageCache().put(assessFormId + "_max", String.valueOf(maxScore));
                    getPageCache().put(assessFormId + "_min", String.valueOf(minScore));
                }
            } else {
                minScore = new BigDecimal(minScoreStr);
                maxScore = new BigDecimal(maxScoreStr);
            }
            // 校验调整后的总计值是否超出 总计评估结果范围 (最大值、最小值)
            Boolean isNeedCheckOse = Boolean.TRUE;
            ISumAreaEvaluationIsNeedCheckOseService iCheckService = new SumAreaEvaluationIsNeedCheckServiceImpl();
            HRPluginProxy<ISumAreaEvaluationIsNeedCheckOseService> hrCheckPluginProxy = HRPlugInProxyFactory.create(iCheckService,
                ISumAreaEvaluationIsNeedCheckOseService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService#isNeedCheckOse",
                null
            );
            List<Boolean> result = hrCheckPluginProxy.callReplaceIfPresent(service -> {
                return service.isNeedCheckOse(this.getView());
            });
            if ( result != null && result.size() > 0 ) {
                isNeedCheckOse = result.get( 0 );
            }

            // Clamping example: batcs 95 and atv 10 with range 0 to 100 give 105, which is
            // replaced by 100 with a tip. The minimum is checked first, and finalTotalScore
            // follows each replacement.
            if ( isNeedCheckOse ) {
                if (maxScore != null && minScore != null) {
                    if ( finalTotalScore.compareTo( minScore ) < 0 ) {
                        this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvaluateAdjustmentEdit_37", "opmc-epa-formplugin", new Object[]{minScore, maxScore, minScore}));
                        getModel().setValue("atcs", minScore, currentRow);
                        finalTotalScore = minScore;
                    }
                    if ( finalTotalScore.compareTo( maxScore ) > 0 ) {
                        this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围：{0}~{1}，取“{2}”。", "EvaluateAdjustmentEdit_37", "opmc-epa-formplugin", new Object[]{minScore, maxScore, maxScore }));
                        getModel().setValue("atcs", maxScore, currentRow);
                        finalTotalScore = maxScore;
                    }
                }
            }

            // An extension may replace the final score: the first value of a non-empty result
            // overrides it.
            ISumAreaEvaluationUpdateOseService iService = new SumAreaEvaluationUpdateOseServiceImpl();
            HRPluginProxy<ISumAreaEvaluationUpdateOseService> hrPluginProxy = HRPlugInProxyFactory.create(iService,
                    ISumAreaEvaluationUpdateOseService.class,
                    "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService#updateOse",
                    null
            );
            // The copy is needed because the lambda can only capture an effectively final
            // variable, and finalTotalScore is reassigned above.
            BigDecimal finalTotalScoreVal = finalTotalScore;
            List<BigDecimal> ret = hrPluginProxy.callReplaceIfPresent(service ->service.updateOse(this.getView(), finalTotalScoreVal));
            if ( ret != null && ret.size() > 0 ) {
                finalTotalScore = ret.get( 0 );
            }

            // 调整后的得分
            getModel().setValue("atcs", finalTotalScore, currentRow);
            // 尝试计算等级
            String actl = APP_SERVICE.calculateLevel( assessFormId, finalTotalScore);
            if (actl != null) {
                getModel().setValue("atcl", actl, currentRow);
            }
        } else {
            // Resetting atv to zero leaves batcs and the current atcs as they were.
            this.getView().showTipNotification(ResManager.loadKDString("调整值已超出可评分范围：{0}~{1}。", "EvaluateAdjustmentEdit_36", "opmc-epa-formplugin", new Object[]{adjusetscorelowerlimit, adjustscoreuplimit}));
            getModel().setValue("atv", BigDecimal.ZERO, currentRow);
        }
    }

    /**
     * Covers the same batch as getTaskList but includes only expired tasks and applies no handler
     * filter. preOpenForm uses it only to choose the cancel message.
     */
    private List<Map<String, Object>> getExpiredTaskList( final FormShowParameter parameter ) {
        Object batchTaskIdObj = parameter.getCustomParam( "batchTaskId" );
        if ( batchTaskIdObj != null ) {
            ActEvalObjAdjApplicationService APP_SERVICE = new ActEvalObjAdjApplicationService();
            Long batchTaskId = Long.parseLong( (String)batchTaskIdObj );
            QFilter taskStatusFilter = new QFilter("taskstatus", "in", Collections.singletonList(FlowRuTaskStatusEnum.EXPIRED.getCode()));
            return APP_SERVICE.getBatchTaskList(batchTaskId, taskStatusFilter);
        }
        return new ArrayList<>(10);
    }
}
