/*
 * Builds the batch-add dialog for execution schemes under one assessment scheme, using the custom
 * parameters schemeId, objectscope, org and adminorg that every step reads from the show
 * parameter. After binding, the object scope combo is filled and the "schemeentry" grid gets one
 * proposed row for each time-tag slot of each selected scope that has no execution scheme yet.
 * Each row gets a generated number and name. The user assigns assess forms and workflows per row,
 * or in bulk through the header fields assess_form and workflow_form, whose new values are copied
 * onto the selected rows. On batchsave, beforeDoOperation checks permission, emptiness and
 * duplicate names. afterDoOperation then holds a lock keyed by the scheme id, turns rows that have
 * a workflow into execution schemes with dynamic permission configs, saves both in one
 * transaction, returns counts to the parent and closes.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IDynPermissionExtProcessService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 考核计划执行方案-批量新增
 */
public class ExecuteSchemeBatchAddPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Written to only when the batch save or the permission-config save throws, just before
     * rollback.
     */
    private static final Log LOG = LogFactory.getLog(ExecuteSchemeBatchAddPlugin.class);
    /**
     * Property path read from each period-config row; TAG_MAP turns its value into a time-tag
     * family letter.
     */
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";
    /**
     * Header field for bulk assignment: a value picked here is copied to every selected grid row
     * in propertyChanged, and the field is then cleared.
     */
    private static final String ASSESS_FORM = "assess_form";
    private static final String WORKFLOW_FORM = "workflow_form";
    // 取值范围：H1 H2
    private static final String[] TIME_TAG_H = {"H1", "H2"};

    // 取值范围：Q1 Q2 Q3 Q4
    private static final String[] TIME_TAG_Q = {"Q1", "Q2", "Q3", "Q4"};

    // 取值范围：M1-M12
    private static final String[] TIME_TAG_M = {"M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8", "M9",
            "M10", "M11", "M12"};

    // 全部时间标签的排列顺序
    private static final String[] TIME_TAG_ALL = {"M1", "M2", "M3", "Q1", "M4", "M5", "M6", "Q2", "H1", "M7", "M8", "M9", "Q3", "M10", "M11", "M12", "Q4", "H2", "Y"};

    /**
     * 考核对象范围ID
     */
    public static final String ASSESSSCOPE_ID = "assessscope.id";

    /**
     * 考核计划方案id
     */
    public static final String SCHEME_ID = "scheme.id";

    /**
     * 考核对象范围
     */
    private static final String OBJECTSCOPECOMBO = "objectscopecombo";
    /**
     * 评价数据
     */
    public static final String EVAL_DATA = "10";
    /**
     * 汇总数据
     */
    public static final String SUM_DATA = "20";

    /**
     * Entity number of execution schemes, used both for the add-permission check and for batch
     * code generation in dealWithSetter.
     */
    private static final String EPA_EXCUTESCHEME = "epa_executescheme";

    /**
     * 评价结点
     */
    private static Long EVA_NODE = 4L;

    /**
     * 汇总结点
     */
    private static Long SUM_NODE = 5L;

    /**
     * Maps a period-config cycle type number to the family letter that buildAllTreeNode switches
     * on, e.g. "1030_S" gives "Q". A number missing here yields a null key, and the TreeMap in
     * bulidSalaryTypeTree rejects that with a NullPointerException.
     */
    private final Map<String, String> TAG_MAP =
            ImmutableBiMap.<String, String>builder()
                    .put("1010_S", "Y")
                    .put("1020_S", "H")
                    .put("1030_S", "Q")
                    .put("1040_S", "M")
                    .build();

    /**
     * Fills the scope combo before addBatchList runs, because dealWithSetter builds the rows from
     * the combo's current value.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A passed, nonzero objectscope pins the dialog to that single scope; otherwise every
        // scope of the scheme is preselected.
        Long objectScopeId = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        MulBasedataEdit edit = (MulBasedataEdit) this.getControl(OBJECTSCOPECOMBO);
        DynamicObjectCollection scopeCollection = new DynamicObjectCollection();
        ObjectScopeApplicationService objectScopeService = new ObjectScopeApplicationService();
        // Long.compare(0, id) is 0 only when id is 0, so this branch needs an id that is both
        // present and nonzero.
        if (objectScopeId != null && 0 != Long.compare(0, objectScopeId)) {
            DynamicObject objectScope = objectScopeService.queryOne(objectScopeId);
            scopeCollection.add(objectScope);
            // The combo is disabled so the user cannot widen the pinned scope; its property change
            // would otherwise rebuild the grid.
            this.getView().setEnable(false, OBJECTSCOPECOMBO);
            this.getModel().setValue(OBJECTSCOPECOMBO, scopeCollection);
        } else {
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            DynamicObject[] objectScopes = objectScopeService.queryListBySchemeId(schemeId);
            // The multi-basedata field is set from an array of primary keys rather than loaded
            // objects.
            List list = Arrays.stream(objectScopes).map(scope -> scope.getLong("id")).collect(Collectors.toList());
            this.getModel().setValue(OBJECTSCOPECOMBO, list.toArray());
        }
        // Rebuilds the grid from the combo just set; changing the combo later repeats this through
        // propertyChanged, which drops any edits on the rows.
        this.addBatchList();

        // 设置评估表单为必输
        BasedataEdit assessformEdit = (BasedataEdit) this.getControl("assessform");
        // The grid column is made mandatory in the UI; afterDoOperation still enforces the form
        // only for workflows that show node 1.
        assessformEdit.setMustInput(true);

        // Refresh is needed because the combo's value and enabled state were changed in code after
        // binding.
        this.getView().updateView(OBJECTSCOPECOMBO);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Handles three operation keys: batchsave validates, and the two donothing_* keys open a
        // bulk F7 for the selected rows.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        if ("batchsave".equals(key)) {
            // 权限校验
            boolean hasPermission = PermissionServiceHelper.hasPermission(
                    RequestContext.get().getCurrUserId(),
                    EPA_EXCUTESCHEME,
                    "47156aff000000ac");
            // Without the permission item on the execute scheme entity the save is cancelled
            // before any row is read.
            if (!hasPermission) {
                String noPermMsg = ResManager.loadKDString("无“考核计划执行方案”的“新增”权限，请联系管理员。", "ExecuteSchemeBatchAddPlugin_0", "opmc-epa-formplugin");
                this.getView().showErrorNotification(noPermMsg);
                args.setCancel(true);
            } else {
                // Reads the grid rows that afterDoOperation later converts.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("schemeentry");
                if (entryEntity.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("暂无可生成的数据。", "ExecuteSchemeBatchAddPlugin_1", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    // The parent still gets the "batchsave" marker even though nothing can be
                    // generated, while the operation itself is cancelled.
                    this.getView().returnDataToParent("batchsave");
                } else {
                    // Order matters: checkDataRepeat returns at once if checkEntryRepeat already
                    // cancelled, so at most one duplicate message appears.
                    this.checkEntryRepeat(args, entryEntity);
                    this.checkDataRepeat(args, entryEntity);
                }

            }
        }

        IFormView view = this.getView();
        // Bulk assess-form assignment needs at least one selected row; the form picked in the F7
        // reaches the rows through propertyChanged on assess_form.
        if ("donothing_setassessform".equals(key)) {
            if (this.checkselect(args)) {
                return;
            }
            // The listener is added before click() so beforeF7Select can filter the list that
            // click() opens.
            BasedataEdit baseData = view.getControl("assess_form");
            baseData.addBeforeF7SelectListener(this);
            baseData.click();
        }
        if ("donothing_setworkflow".equals(key)) {
            if (this.checkselect(args)) {
                return;
            }
            BasedataEdit baseData = view.getControl("workflow_form");
            // Same flow for workflows: the pick lands in workflow_form and is then copied to the
            // selected rows.
            baseData.addBeforeF7SelectListener(this::beforeF7Select);
            baseData.click();
        }
    }

    /**
     * Returns true after cancelling the operation and showing a tip when no grid row is selected,
     * so callers just return.
     */
    private boolean checkselect(BeforeDoOperationEventArgs args) {
        EntryGrid treeEntryGrid = this.getControl("schemeentry");
        // Indexes come from the grid's current selection and are used directly as entry row
        // indexes by the setters below.
        int[] selectRows = treeEntryGrid.getSelectRows();
        if (selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExecuteSchemeBatchAddPlugin_2", "opmc-epa-formplugin"));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * Writes the same workflow into "perfworkflow" of every selected row; with no rows selected
     * nothing changes.
     */
    private void setWorkFlowValue(DynamicObject itemData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        EntryGrid treeEntryGrid = this.getControl("schemeentry");
        int[] selectRows = treeEntryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            model.setValue("perfworkflow", itemData, selectRow);
        }

    }

    /**
     * Writes the same assess form into "assessform" of every selected row, mirroring
     * setWorkFlowValue.
     */
    private void setAssessFormValue(DynamicObject itemData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        EntryGrid treeEntryGrid = this.getControl("schemeentry");
        int[] selectRows = treeEntryGrid.getSelectRows();
        for (int selectRow : selectRows) {
            model.setValue("assessform", itemData, selectRow);
        }
    }

    /**
     * Runs after batchsave even when the operation failed; the lock is still taken and released,
     * but rows are converted only when the result is successful.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String key = args.getOperateKey();
        if ("batchsave".equals(key)) {
            boolean success = operationResult.isSuccess();
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            // 获取生成执行方案的参数
            AssessSchemeApplicationService assessSchemeService = new AssessSchemeApplicationService();
            // Loads only the incremental-generation fields that are copied onto rows whose time
            // tag matches the scheme's mpsoptimetag.
            DynamicObject schemeDyn = assessSchemeService.queryOne("mpsoptimetag,mprule,isgenextmpsop,mpgenway,isneedmpgenway,mpsopcategory", schemeId);

            // 分布式锁
            DataMutex dataMutex = DataMutex.create();
            // Lock key is the scheme id plus a suffix, e.g. scheme 1001 gives "1001BATCHSAVE",
            // with the entity set to epa_scheme and the operation to modify. A second batch save
            // on the same scheme fails to acquire it and gets the retry message.
            String lockKey = String.valueOf(schemeId) + "BATCHSAVE";
            try {
                MutexLockInfo mutexLockInfo = new MutexLockInfo();
                mutexLockInfo.setDataObjId(lockKey);
                mutexLockInfo.setEntityNumber("epa_scheme");
                mutexLockInfo.setOperationKey("modify");
                mutexLockInfo.setStrict(true);
                mutexLockInfo.setCallSource("default");
                boolean require = dataMutex.require(mutexLockInfo);
                if (!require) {
                    String lockMsg = String.format(ResManager.loadKDString("考核执行计划正在生成，请稍后重试。",
                            "ExecuteSchemeBatchAddPlugin_3", "opmc-epa-formplugin"));
                    // The message goes to the parent view, because this dialog is closed on
                    // success.
                    this.getView().getParentView().showErrorNotification(lockMsg);
                    return;
                }
                if (success) {
                    DynamicObjectCollection entryEntity = new DynamicObjectCollection();
                    entryEntity = this.getModel().getEntryEntity("schemeentry");
                    DynamicObjectCollection cols = new DynamicObjectCollection();
                    new DynamicObjectCollection();
                    // Filled in step with cols, one config per saved execution scheme, so both
                    // lists stay the same length.
                    List<DynamicPermissionConfigVO> dynamicPermissionConfigVOList = new ArrayList<>(entryEntity.size());
                    // 设置时间标签的优先级
                    List<String> timaTaglist = Arrays.stream(TIME_TAG_ALL).collect(Collectors.toList());
                    // Priority for each row is its time tag's position in TIME_TAG_ALL, e.g. "M1"
                    // gives 0, "Q1" gives 3, "Y" gives 18, and a name not in the list gives -1.
                    ExecuteSchemeApplicationService executeSchemeService = new ExecuteSchemeApplicationService();
                    for (DynamicObject obj : entryEntity) {
                        // Rows without a workflow are skipped silently: they count in "all" but
                        // not in "success" of the result map.
                        if (obj.getDynamicObject("perfworkflow") == null) {
                            continue;
                        }
                        // A fresh execution scheme object is filled field by field from the grid
                        // row; timetag, objectscope, org and adminorg must be set, or getLong on
                        // null throws.
                        DynamicObject emptyObj = executeSchemeService.generateEmpty();
                        DynamicObject perfWorkFlow = obj.getDynamicObject("perfworkflow");
                        emptyObj.set("scheme", schemeId);
                        emptyObj.set("number", obj.getString("number"));
                        emptyObj.set("name", obj.getString("name"));
                        emptyObj.set("timetag", obj.getDynamicObject("timetag").getLong("id"));
                        emptyObj.set("assessscope", obj.getDynamicObject("objectscope").getLong("id"));
                        emptyObj.set("perfworkflow", obj.getDynamicObject("perfworkflow").getLong("id"));
                        emptyObj.set("creator", RequestContext.get().getCurrUserId());
                        emptyObj.set("org", obj.getDynamicObject("org").getLong("id"));
                        emptyObj.set("adminorg", obj.getDynamicObject("adminorg").getLong("id"));
                        // 将执行方案的评估表单为空的提示加上
                        DynamicObjectCollection entryentities = perfWorkFlow.getDynamicObjectCollection("entryentity");
                        List<Long> nodes = entryentities.stream().filter(node -> node.getBoolean("isshow"))
                                .map(data -> data.getLong("node.id")).collect(Collectors.toList());
                        // An assess form is required only when the workflow has a visible entry
                        // whose node id is 1.
                        List<DynamicObject> entryList = entryentities.stream().filter(data -> data.getBoolean("isshow") && data.getLong("node.id") == 1L).collect(Collectors.toList());
                        // If the required form is missing, the whole batch stops before saving;
                        // the row number in the message is cols.size() + 1, counted among accepted
                        // rows only. Example: if row 1 had no workflow and row 2 lacks its form,
                        // the message says row 1.
                        Boolean mustInput = entryList.size() > 0;
                        if (mustInput) {
                            if (obj.getDynamicObject("assessform") == null) {
                                String tipName = ResManager.loadKDString("请正确填写第{0}行，“评估表单”",
                                        "ExecuteSchemeBatchAddPlugin_4", "opmc-epa-formplugin", (cols.size() + 1));
                                this.getView().showErrorNotification(tipName);
                                // Leaving here saves nothing, and the outer finally still releases
                                // the lock.
                                return;
                            } else {
                                emptyObj.set("assessform", obj.getDynamicObject("assessform").getLong("id"));
                            }
                        } else {
                            // Without node 1 the form is optional, but a chosen form is still
                            // stored.
                            if (obj.getDynamicObject("assessform") != null) {
                                emptyObj.set("assessform", obj.getDynamicObject("assessform").getLong("id"));
                            }
                        }
                        // 时间标签与方案的增量时间标签一致时，带出方案的增量相关设置
                        if (schemeDyn.getDynamicObject("mpsoptimetag") != null &&
                                schemeDyn.getDynamicObject("mpsoptimetag").getLong("ID")
                                        == emptyObj.getLong("timetag")
                                && schemeDyn.getBoolean("isneedmpgenway")) {
                            // Reached only when the row's time tag id equals the scheme's
                            // mpsoptimetag id and isneedmpgenway is true; the five incremental
                            // settings are then copied as-is.
                            emptyObj.set("mprule", schemeDyn.get("mprule"));
                            emptyObj.set("isgenextmpsop", schemeDyn.get("isgenextmpsop"));
                            emptyObj.set("mpsopcategory", schemeDyn.get("mpsopcategory"));
                            emptyObj.set("mpgenway", schemeDyn.get("mpgenway"));
                            emptyObj.set("isneedmpgenway", schemeDyn.get("isneedmpgenway"));
                        }
                        // New schemes are created enabled ("1") with status "C"; assesssumtype is
                        // taken from the row.
                        emptyObj.set("assesssumtype", obj.getString("assesssumtype"));
                        emptyObj.set("enable", "1");
                        emptyObj.set("status", "C");

                        // 设置时间标签的优先级
                        String tagName = obj.getDynamicObject("timetag").getString("name");
                        // Looks up by time tag name, so the priority depends on preset tags being
                        // named like the TIME_TAG_ALL entries.
                        int index = timaTaglist.indexOf(tagName);
                        emptyObj.set("index", index);
                        // The id is assigned here, before the object is passed to
                        // PresetPermissionUtils, rather than left to batchSave.
                        emptyObj.set("id", DBServiceHelper.genGlobalLongId());
                        // 根据规则生成动态权限预制数据
                        DynamicPermissionConfigVO dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(emptyObj);
                        // A missing config aborts the whole batch with an exception before
                        // anything is saved; the finally releases the lock.
                        if (dynamicPermissionConfigVO == null) {
                            throw new KDException(new ErrorCode("dynamicPermissionConfigVO", ResManager.loadKDString("生成动态权限预制数据失败",
                                    "ExecuteSchemeBatchAddPlugin_5", "opmc-epa-formplugin")));
                        }
                        // The config's assess form drives two adjustments. Non-scoring items with
                        // the WEIGHT or AVG_WEIGHT calc way go through modifyFieldDisplay.
                        // AVG_WEIGHT also hides the weight field, so an AVG_WEIGHT form with
                        // non-scoring items gets both.
                        DynamicObject assessDy = dynamicPermissionConfigVO.getAssessForm();
                        String hasNotScore = assessDy.getString("hasnotscore");
                        String scoreCalcWay = assessDy.getString("scorecalcway");
                        // 是否有不计分
                        // 记分方式为加权、权重
                        if("1".equals(hasNotScore) &&
                                (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) ||
                                        ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay))){
                            modifyFieldDisplay(dynamicPermissionConfigVO);
                        }
                        // 记分方式为加权
                        if(ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
                            modifyWeightFieldPermission(dynamicPermissionConfigVO);
                        }
                        // 处理插件，可修改动态权限配置
                        DynPermissionExtProcessService service = new DynPermissionExtProcessService();
                        // Routes updatePermissionSetting through HRPluginProxy under the named
                        // extension point, so a registered extension can change the config before
                        // it is stored.
                        HRPluginProxy<IDynPermissionExtProcessService> proxy = new HRPluginProxy<>
                                (service, IDynPermissionExtProcessService.class,
                                "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService#updatePermissionSetting",
                                        (PluginFilter)null);
                        proxy.callReplaceIfPresent(processService -> processService
                                .updatePermissionSetting(dynamicPermissionConfigVO));
                        // Added only after every check on the row has passed, which keeps the two
                        // lists aligned.
                        dynamicPermissionConfigVOList.add(dynamicPermissionConfigVO);
                        cols.add(emptyObj);
                    }
                    // Both saves share one transaction handle; closing it in finally ends the
                    // transaction after either path.
                    TXHandle txHandle = TX.required();

                    try {
                        try {
                            executeSchemeService.batchSave(cols);
                            // 保存动态权限配置
                            this.saveDynamicPermissionConfigVO(dynamicPermissionConfigVOList);
                        } catch (Exception ex) {
                            // On any failure the lock is released, the transaction marked for
                            // rollback and the exception rethrown, so neither the execution
                            // schemes nor the permission configs persist.
                            LOG.error(ex);
                            dataMutex.release(lockKey, "epa_scheme", "modify");
                            txHandle.markRollback();
                            throw ex;
                        }
                        // Example: 5 grid rows of which 2 lack a workflow gives all = 5 and
                        // success = 3; the "batchsave" entry lets the parent recognise the result.
                        Map<String, Object> result = new HashMap<>();
                        result.put("all", entryEntity.size());
                        result.put("success", cols.size());
                        result.put("batchsave", "batchsave");
                        this.getView().returnDataToParent(result);
                        this.getView().close();
                    } finally {
                        if (txHandle != null) {
                            txHandle.close();
                        }
                    }
                    dataMutex.release(lockKey, "epa_scheme", "modify");
                }
            } finally {
                dataMutex.release(lockKey, "epa_scheme", "modify");
            }
        }

    }

    /**
     * 权重字段不显示、不可编辑、非必录
     * @param dynamicPermissionConfigVO
     */
    private void modifyWeightFieldPermission(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        // Edits the config in place, walking every content area of every map key.
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        for(Map.Entry<Long,List<ContentAreaEntry>> areaEntry:contentAreaEntriesMap.entrySet()){
            List<ContentAreaEntry> areaEntryList = areaEntry.getValue();
            for(ContentAreaEntry contentAreaEntry:areaEntryList){
                List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();
                for(ContentFieldEntry contentFieldEntry:fieldEntryList){
                    Long fieldId = contentFieldEntry.getAreaFieldId();
                    // Only fields whose area field id equals FieldEnum.WEIGHT's value are touched:
                    // they become hidden (closed but re-openable), not modifiable and not
                    // required.
                    if(FieldEnum.WEIGHT.getValue().equals(fieldId)){
                        contentFieldEntry.setFieldDisplay(false);
                        contentFieldEntry.setFieldDisplaySetting(FieldDisplayEnum.CLOSE_CAN_OPEN.getValue());
                        contentFieldEntry.setFieldModify(false);
                        contentFieldEntry.setFieldUpdateSetting(FieldUpdateEnum.NONE.getValue());
                        contentFieldEntry.setFieldMustInput(false);
                        contentFieldEntry.setFieldRequiredSetting(FieldRequiredEnum.NONE.getValue());
                    }
                }
            }
        }
    }

    /**
     * 是否有不计分
     * @param dynamicPermissionConfigVO
     */
    private void modifyFieldDisplay(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        // 修改字段显示
        List<Long> fieldIdArr = Arrays.stream(new Long[]{1539763738477875200L,
                        1539870165678709760L, 1539882436073115648L}).collect(Collectors.toList());
        // Walks every content area of every key and edits the config in place, like
        // modifyWeightFieldPermission.
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        for(Map.Entry<Long,List<ContentAreaEntry>> areaEntry:contentAreaEntriesMap.entrySet()){
            List<ContentAreaEntry> areaEntryList = areaEntry.getValue();
            for(ContentAreaEntry contentAreaEntry:areaEntryList){
                List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();
                for(ContentFieldEntry contentFieldEntry:fieldEntryList){
                    Long fieldId = contentFieldEntry.getAreaFieldId();
                    // Only the three fixed area field ids listed above are touched; the boolean
                    // flags are left unchanged.
                    if(fieldIdArr.contains(fieldId)){
                        // Display, update and required settings all become "20" for the matched
                        // fields.
                        contentFieldEntry.setFieldDisplaySetting("20");
                        contentFieldEntry.setFieldUpdateSetting("20");
                        contentFieldEntry.setFieldRequiredSetting("20");
                    }
                }
            }
        }
    }

    /**
     * 保存动态权限配置
     *
     * @param dynamicPermissionConfigVOList
     */
    private void saveDynamicPermissionConfigVO(List<DynamicPermissionConfigVO> dynamicPermissionConfigVOList) {
        // All configs are inserted in a single call, inside the caller's transaction.
        DynPermissionConfigService configService = new DynPermissionConfigService();
        configService.insertDynamicPermission(dynamicPermissionConfigVOList.toArray(new DynamicPermissionConfigVO[0]));
    }

    /**
     * 执行方案多行重复校验
     *
     * @param args
     * @param entryEntity
     */
    private void checkEntryRepeat(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        StringBuilder tipFirst = new StringBuilder();
        // Groups rows by name; a row whose name is null makes groupingBy throw a
        // NullPointerException.
        Map<String, List<DynamicObject>> nameMap = entryEntity.stream().collect(Collectors.groupingBy((obj) -> {
            return obj.getString("name");
        }));
        // Fewer groups than rows means some name repeats. Example: names A, B, A give 2 groups for
        // 3 rows.
        if (nameMap.size() != entryEntity.size()) {
            Iterator iterator = nameMap.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = (Map.Entry)iterator.next();
                String name = (String)entry.getKey();
                // Stops at the first repeated name found in map iteration order, so only one name
                // is reported even when several repeat.
                if (nameMap.get(name).size() > 1) {
                    String tipName = ResManager.loadKDString("考核执行计划名称：{0}", "ExecuteSchemeBatchAddPlugin_6", "opmc-epa-formplugin", new Object[]{name});
                    tipFirst.append(tipName);
                    args.setCancel(true);
                    break;
                }
            }
        }

        // Adds the suffix and shows the message only when this method or an earlier step cancelled
        // the operation.
        if (args.isCancel()) {
            String tipLast = ResManager.loadKDString(" 存在重复", "ExecuteSchemeBatchAddPlugin_7", "opmc-epa-formplugin", new Object[0]);
            tipFirst.append(tipLast);
            this.getView().showErrorNotification(tipFirst.toString());
        }

    }

    /**
     * 方案内重复，不允许重名
     *
     * @param args
     * @param entryEntity
     */
    private void checkDataRepeat(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        // Skipped when checkEntryRepeat or an earlier step already cancelled, so the user sees one
        // message at a time.
        if (args.isCancel()) {
            return;
        }
        StringBuilder tipFirst = new StringBuilder();
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        ExecuteSchemeApplicationService executeSchemeService = new ExecuteSchemeApplicationService();
        // Loads every execution scheme already under the scheme; a grid name equal to any of their
        // names blocks the save.
        DynamicObject[] datas = executeSchemeService.queryListBySchemeId(schemeId, null);
        List<String> nameList = Arrays.stream(datas).map(obj -> obj.getString("name")).collect(Collectors.toList());
        // Stops at the first grid row that clashes, reporting just that name.
        for (DynamicObject dy : entryEntity) {
            String name = dy.getString("name");
            if (nameList.contains(name)) {
                String tipName = ResManager.loadKDString("考核执行计划名称：{0}", "ExecuteSchemeBatchAddPlugin_6", "opmc-epa-formplugin", new Object[]{name});
                tipFirst.append(tipName);
                args.setCancel(true);
            }
            if (args.isCancel()) {
                String tipLast = ResManager.loadKDString(" 存在重复", "ExecuteSchemeBatchAddPlugin_7", "opmc-epa-formplugin", new Object[0]);
                tipFirst.append(tipLast);
                this.getView().showErrorNotification(tipFirst.toString());
                break;
            }
        }

    }

    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Listeners go on the grid's base-data columns and the scope combo; the hidden bulk fields
        // get theirs only when their operation runs.
        super.registerListener(e);
        BasedataEdit ruleEdit = this.getView().getControl(OBJECTSCOPECOMBO);
        // 工作流
        BasedataEdit hisModelBasedataEdit = this.getControl("perfworkflow");
        // 评估表单
        BasedataEdit assessformBasedataEdit = this.getControl("assessform");
        // 工作流
        hisModelBasedataEdit.addBeforeF7SelectListener(this);
        // 考核对象范围
        ruleEdit.addBeforeF7SelectListener(this);
        // 评估表单
        assessformBasedataEdit.addBeforeF7SelectListener(this);
        // The row-click listener is registered here, but no row-click handler is defined in this
        // class.
        EntryGrid entryGrid = this.getControl("schemeentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * 属性值变更
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData changeData;

        // Dispatches on the changed field's key; several blocks can run, but only one matches a
        // given key.
        String fieldKey = args.getProperty().getName();
        // Any scope change rebuilds every proposed row from scratch, losing per-row edits.
        if (OBJECTSCOPECOMBO.equals(fieldKey)) {
            this.addBatchList();
            // 清除掉已勾选的评估表单、工作流的值
            this.getModel().setValue(WORKFLOW_FORM, null);
            // Clearing the bulk fields after the rebuild keeps an earlier pick from being applied
            // to the new rows.
            this.getModel().setValue(ASSESS_FORM, null);
        }

        // A header field has a single change entry, so index 0 is the new pick; a cleared value
        // (null) copies nothing.
        if (ASSESS_FORM.equals(fieldKey)) {
            args.getVarMap();

            changeData = args.getChangeSet()[0];
            DynamicObject changeData1 = (DynamicObject) changeData.getNewValue();
            if (changeData1 != null) {
                this.setAssessFormValue(changeData1);
            }

        }

        // Same copy flow as assess_form, for the workflow column.
        if (WORKFLOW_FORM.equals(fieldKey)) {
            args.getVarMap();
            changeData = args.getChangeSet()[0];
            DynamicObject changeData1 = (DynamicObject) changeData.getNewValue();
            if (changeData1 != null) {
                this.setWorkFlowValue(changeData1);
            }
        }
        this.getModel().setValue(WORKFLOW_FORM, null);
        this.getModel().setValue(ASSESS_FORM, null);
    }

    /**
     * F7事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The field key picks which filters apply; the assess-form filters serve both the grid
        // column and the bulk header field.
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        // Limits the scope F7 to scopes whose scheme.id is the current scheme.
        if (OBJECTSCOPECOMBO.equals(fieldKey)) {
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");

            //通过计划方案查询考核对象范围
            AssessSchemeApplicationService assessSchemeService = new AssessSchemeApplicationService();
            assessSchemeService.queryListBySchemeId(schemeId);
            QFilter ruleFilter = new QFilter(SCHEME_ID, "in", schemeId);
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
        }
        if ("perfworkflow".equals(fieldKey)) {
            IEntryOperate entryOperate = (IEntryOperate) this.getView().getModel();
            // Filters are built for the grid's current row; getFilter does not use the row's data.
            int row = entryOperate.getEntryCurrentRowIndex("schemeentry");
            DynamicObject data = (DynamicObject) entryOperate.getEntryRowEntity("schemeentry", row);
            // Keeps only workflows with a visible entry, excludes type "20", and limits to the
            // user's permitted orgs and to workflows whose activityid is null or 0.
            QFilter ruleFilter = getFilter(data);
            // 排除考核流程类型为20的流程
            ruleFilter.and(new QFilter("epaworkflowtype", "!=", "20"));
            // 增加 使用组织、活动 过滤条件
            String appId = DataValidateServiceHelper.getBizAppId("epa_perfworkflow");
            // Orgs where the user holds the given permission item on epa_perfworkflow, within the
            // app that owns that entity.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                    "epa_perfworkflow", "47150e89000000ac");
            QFilter filter1 = BaseDataServiceHelper.getBaseDataFilter("epa_perfworkflow", result.getHasPermOrgs(), true);
            // Excludes workflows tied to an activity: only a null or zero activityid passes.
            QFilter qFilter = new QFilter("activityid", "is null", null).or(new QFilter("activityid", "=", 0));
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            beforeF7SelectEvent.getCustomQFilters().add(filter1);
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
        }
        // The bulk workflow F7 uses the same conditions as the grid column, applied whatever rows
        // are selected.
        if (WORKFLOW_FORM.equals(fieldKey)) {
            EntryGrid treeEntryGrid = this.getControl("schemeentry");
            treeEntryGrid.getSelectRows();
            // Requires at least one entry with isshow = "1"; epaworkflowtype "20" is excluded as
            // in the grid column.
            QFilter ruleFilter = new QFilter("entryentity.isshow", "=", "1");
            ruleFilter.and(new QFilter("epaworkflowtype", "!=", "20"));

            // 增加 使用组织、活动 过滤条件
            String appId = DataValidateServiceHelper.getBizAppId("epa_perfworkflow");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                    "epa_perfworkflow", "47150e89000000ac");
            QFilter filter1 = BaseDataServiceHelper.getBaseDataFilter("epa_perfworkflow", result.getHasPermOrgs(), true);
            QFilter qFilter = new QFilter("activityid", "is null", null).or(new QFilter("activityid", "=", 0));
            beforeF7SelectEvent.getCustomQFilters().add(filter1);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);


        }

        // Assess forms are limited to the user's permitted orgs and to forms not tied to an
        // activity, and the F7 caption is set to the localized "评估表单".
        if (ASSESS_FORM.equals(fieldKey) || "assessform".equals(fieldKey)) {
            String caption = ResManager.loadKDString("评估表单", "ExecuteSchemeBatchAddPlugin_8", "opmc-epa-formplugin");
            // 增加 使用组织、活动 过滤条件
            String appId = DataValidateServiceHelper.getBizAppId("epa_assessform");
            // Permission orgs are looked up for epa_assessform with the same permission item as
            // for workflows.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                    "epa_assessform", "47150e89000000ac");
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("epa_assessform", result.getHasPermOrgs(), true);
            // Uses the "activity" property here, while workflows use "activityid".
            QFilter qFilter = new QFilter("activity", "is null", null).or(new QFilter("activity", "=", 0));

            beforeF7SelectEvent.getCustomQFilters().add(filter);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);


            // Sets the caption on the F7's show parameter, so it applies to the selection window
            // that opens.
            beforeF7SelectEvent.getFormShowParameter().setCaption(caption);
        }

    }

    /**
     * Ignores its argument and always returns the same isshow = "1" filter.
     */
    private QFilter getFilter(DynamicObject data) {
        QFilter ruleFilter = new QFilter("entryentity.isshow", "=", "1");
        return ruleFilter;
    }

    /**
     * Replaces the whole grid with freshly computed rows; the column order set here must match the
     * value order in dealWithSetter's addRow.
     */
    private void addBatchList() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are deleted and recreated between beginInit and endInit, and the grid is refreshed
        // afterwards.
        model.beginInit();
        // Columns: number, name, timetag, objectscope, assessform, perfworkflow, org, adminorg;
        // assessform and perfworkflow always start empty.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("number", new Object[0]);
        setter.addField("name", new Object[0]);
        setter.addField("timetag", new Object[0]);
        setter.addField("objectscope", new Object[0]);
        setter.addField("assessform", new Object[0]);
        // 工作流
        setter.addField("perfworkflow", new Object[0]);
        setter.addField("org", new Object[0]);
        setter.addField("adminorg", new Object[0]);

        // Adds rows to the setter; if no scope is selected it adds none, and the grid ends up
        // empty.
        this.dealWithSetter(setter);
        model.deleteEntryData("schemeentry");
        model.batchCreateNewEntryRow("schemeentry", setter);
        model.endInit();
        this.getView().updateView("schemeentry");
    }

    /**
     * Turns each time-tag slot without an execution scheme into one proposed row.
     */
    private void dealWithSetter(TableValueSetter setter) {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        MulBasedataDynamicObjectCollection assessscope = null;
        ExecuteSchemeApplicationService executeSchemeService = new ExecuteSchemeApplicationService();
        DynamicObject excuteScheme = executeSchemeService.generateEmpty();
        AssessSchemeApplicationService assessSchemeService = new AssessSchemeApplicationService();
        DynamicObject schemeDyn = assessSchemeService.queryOneById(schemeId);
        // org and adminorg are parsed through string concatenation; a missing parameter becomes
        // "null" and throws NumberFormatException.
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("org") + "");
        Long adminId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("adminorg") + "");
        if (this.getModel().getValue(OBJECTSCOPECOMBO) != null) {
            assessscope = (MulBasedataDynamicObjectCollection) this.getModel().getValue(OBJECTSCOPECOMBO);
            // Nodes come back ordered by TIME_TAG_ALL, and within one tag in scope order, which is
            // what the i % size lookup below relies on.
            List<TreeNode> bulidSalaryTypeTree = this.bulidSalaryTypeTree(assessscope);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_timestamp");
            // Only system-preset time tags are used, keyed by name; when two tags share a name,
            // the later one wins.
            DynamicObject[] timetags = serviceHelper.query(new QFilter[]{new QFilter("issyspreset", "=", '1')});
            Map<String, DynamicObject> tags = Arrays.stream(timetags)
                    .collect(Collectors.toMap(tagObj -> tagObj.getString("name"),
                            Function.identity(), (key1, key2) -> key2));
            // 当前标定数
            int i = 0;
            // 生成编码数
            int j = 0;
            // 考核对象范围个数
            int size = assessscope.size();
            //批量生成编码
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(EPA_EXCUTESCHEME, excuteScheme, "", bulidSalaryTypeTree.size());

            // One code is requested per node, including nodes that already have a scheme, but j
            // moves on only when a row is added, so codes are used in order with any extras left
            // unused.
            for (TreeNode treeNode : bulidSalaryTypeTree) {
                // 获取方案
                DynamicObject excutescheme = (DynamicObject) treeNode.getData();
                // A node carrying data already has an execution scheme; i still advances so the
                // scope index stays aligned.
                if (excutescheme != null) {
                    i++;
                    continue;
                }
                ResManager.loadKDString("考核执行计划", "ExecuteSchemeBatchAddPlugin_9", "opmc-epa-formplugin");
                // The node's long number, such as "Q2", must match a preset tag name, otherwise
                // the lookup returns null and getString throws.
                String timeName = (tags.get(treeNode.getLongNumber())).getString("name");
                // Name is scheme name, tag name and scope name joined by "-", e.g.
                // "Sales-Q2-East". The scope is assessscope.get(i % size), so with 2 scopes nodes
                // 0, 1, 2, 3 map to scopes 0, 1, 0, 1.
                String name = schemeDyn.getString("name") + "-" + timeName +
                        "-" + ((DynamicObject) assessscope.get(i % size)).getDynamicObject("fbasedataid").getString("name");
                // Number is the scheme number followed by the generated code; the scope id is
                // passed as a string.
                setter.addRow(new Object[]{schemeDyn.getString("number") + numbers[j], name,
                        tags.get(treeNode.getLongNumber()).getLong("id"),
                        ((DynamicObject) assessscope.get(i % size)).getDynamicObject("fbasedataid").getString("id"), null,
                        null, orgId, adminId});
                i++;
                j++;
            }
        }
    }


    /**
     * For each selected scope, existing execution schemes and the scheme's period config are
     * queried, and one node per time slot is added. Existing schemes become data nodes and empty
     * slots become placeholder nodes, and the combined list is sorted at the end.
     */
    private List<TreeNode> bulidSalaryTypeTree(MulBasedataDynamicObjectCollection assessscopes) {
        List<TreeNode> allTreeNodes = new ArrayList<>();
        ExecuteSchemeApplicationService executeSchemeService = new ExecuteSchemeApplicationService();
        AssessSchemeApplicationService assessSchemeService = new AssessSchemeApplicationService();
        for (DynamicObject assessscope : assessscopes) {
            Long assessscopeId = assessscope.getDynamicObject("fbasedataid").getLong("id");
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            // Existing schemes of this scheme and scope, loaded with the fields the tree needs and
            // sorted by time tag number descending.
            DynamicObject[] excuteSchemes = executeSchemeService.query("scheme,timetag.name,objectscope,assessscope.name,assesssumtype,name,number,assessform,perfworkflow,sumperiod", new QFilter[]{new QFilter("scheme.id", "=", schemeId), new QFilter("assessscope.id", "in", assessscopeId)}, "timetag.number desc");
            // The scheme and its period config are read again on every pass of the loop, although
            // they depend only on schemeId.
            DynamicObject scheme = assessSchemeService.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
            DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
            // With no period-config rows, a single synthetic row holding the scheme's own cycle
            // type is used, so at least one family is built.
            if (periodconfentity.size() == 0) {
                periodconfentity = new DynamicObjectCollection();
                DynamicObject periodconf = assessSchemeService.generateEmptyEntryDynamicObject("periodconfentity");
                periodconf.set("pcycletype", scheme.get("cycletype"));
                periodconfentity.add(periodconf);
            }

            // A TreeMap visits its keys alphabetically (H, M, Q, Y), so node order here does not
            // matter; sort reorders afterwards.
            Map<String, String> parentMap = new TreeMap<>();
            this.buildParentMap(periodconfentity, parentMap);

            // Existing schemes grouped by time tag name, e.g. "Q1" to its list; the build methods
            // look up these names.
            Map<String, List<DynamicObject>> map = Arrays.stream(excuteSchemes).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("timetag.name")));
            this.buildAllTreeNode(parentMap, allTreeNodes, map);
        }

        // Nodes from all scopes are merged, so scope-specific data nodes and placeholders are
        // mixed before sorting.
        List<TreeNode> treeNodeList = this.sort(allTreeNodes);
        return treeNodeList;
    }

    private List<TreeNode> sort(List<TreeNode> topTreeNodes) {
        // groupingBy keeps encounter order within each tag, so nodes for one tag stay in scope
        // order after sorting.
        Map<String, List<TreeNode>> map = topTreeNodes.stream().collect(Collectors.groupingBy(TreeNode::getLongNumber));
        List<TreeNode> treeNodeList = new ArrayList<>();
        // Tags are concatenated in TIME_TAG_ALL order, e.g. M1, M2, M3, Q1, …; nodes whose long
        // number is not in the list are dropped.
        for (int i = 0; i < TIME_TAG_ALL.length; i++) {
            List<TreeNode> treeNodes = map.get(TIME_TAG_ALL[i]);
            if (!CollectionUtils.isEmpty(treeNodes)) {
                treeNodeList.addAll(treeNodes);
            }
        }
        return treeNodeList;
    }

    /**
     * Records each period family with the previous row's family as its value, and "top0" for the
     * first row. Example: rows 1010_S, 1030_S give {Y: top0, Q: Y}.
     */
    private void buildParentMap(DynamicObjectCollection periodconfentity, Map<String, String> parentMap) {
        for (int i = 0; i < periodconfentity.size(); i++) {
            DynamicObject entryentity = (DynamicObject) periodconfentity.get(i);
            String tag = entryentity.getString(PCYCLETYPE_NUMBER);
            // Uses the preceding row, so the config rows' order sets each family's value;
            // buildAllTreeNode reads only the keys.
            if (i > 0) {
                parentMap.put(TAG_MAP.get(tag), TAG_MAP.get(((DynamicObject) periodconfentity.get(i - 1)).getString(PCYCLETYPE_NUMBER)));
            } else {
                parentMap.put(TAG_MAP.get(tag), "top0");
            }
        }
    }

    private void buildAllTreeNode(Map<String, String> parentMap, List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        // Each configured family adds its full set of slots; keys other than Y, H, Q and M add
        // nothing.
        parentMap.forEach((key, value) -> {
            switch (key) {
                case "Y":
                    this.buildYTreeNode(allTreeNodes, map);
                    break;
                case "H":
                    this.buildHTreeNode(allTreeNodes, map);
                    break;
                case "Q":
                    this.buildQTreeNode(allTreeNodes, map);
                    break;
                case "M":
                    this.buildMTreeNode(allTreeNodes, map);
                    break;
            }
        });
    }

    private void buildYTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        // Existing yearly schemes each become a data node; with none, one placeholder "Y" node is
        // added, which dealWithSetter turns into a new row.
        if (map.get("Y") != null) {
            List<DynamicObject> datas = map.get("Y");
            for (DynamicObject data : datas) {
                TreeNode treeNode = new TreeNode();
                treeNode.setData(data);
                treeNode.setId(data.getString("id"));
                treeNode.setLongNumber("Y");
                allTreeNodes.add(treeNode);
            }
        } else {
            TreeNode treeNode = new TreeNode();
            treeNode.setId("Y");
            treeNode.setLongNumber("Y");
            allTreeNodes.add(treeNode);
        }
    }

    /**
     * Repeats the pattern for H1 and H2: one data node per existing scheme of that half, or a
     * placeholder.
     */
    private void buildHTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        for (int i = 0; i < TIME_TAG_H.length; i++) {
            if (map.get(TIME_TAG_H[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_H[i]);
                for (DynamicObject data : datas) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setId(data.getString("id"));
                    treeNode.setLongNumber(TIME_TAG_H[i]);
                    allTreeNodes.add(treeNode);
                }
            } else {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(TIME_TAG_H[i]);
                treeNode.setLongNumber(TIME_TAG_H[i]);
                allTreeNodes.add(treeNode);
            }
        }
    }

    /**
     * Same pattern for Q1 to Q4; the node created before the check is used only for the
     * placeholder branch.
     */
    private void buildQTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        for (int i = 0; i < TIME_TAG_Q.length; i++) {
            TreeNode treeNode = new TreeNode();
            if (map.get(TIME_TAG_Q[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_Q[i]);
                for (DynamicObject data : datas) {
                    treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setId(data.getString("id"));
                    treeNode.setLongNumber(TIME_TAG_Q[i]);
                    allTreeNodes.add(treeNode);
                }
            } else {
                treeNode.setId(TIME_TAG_Q[i]);
                treeNode.setLongNumber(TIME_TAG_Q[i]);
                allTreeNodes.add(treeNode);
            }
        }
    }

    /**
     * Same pattern for M1 to M12; only placeholder month nodes get the "top0" parent id.
     */
    private void buildMTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map) {
        for (int i = 0; i < TIME_TAG_M.length; i++) {
            if (map.get(TIME_TAG_M[i]) != null) {
                List<DynamicObject> datas = map.get(TIME_TAG_M[i]);
                for (DynamicObject data : datas) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setData(data);
                    treeNode.setLongNumber(TIME_TAG_M[i]);
                    treeNode.setId(data.getString("id"));
                    allTreeNodes.add(treeNode);
                }
            } else {
                TreeNode treeNode = new TreeNode();
                treeNode.setParentid("top0");
                treeNode.setLongNumber(TIME_TAG_M[i]);
                treeNode.setId(TIME_TAG_M[i]);
                allTreeNodes.add(treeNode);
            }
        }
    }
}
