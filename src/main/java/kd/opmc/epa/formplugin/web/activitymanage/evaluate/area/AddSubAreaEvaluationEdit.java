/*
 * Runs the plus/minus (add and subtract score) area of an evaluation page. Each row of the
 * entryentity grid is one indicator whose score soe is entered by the evaluator, and the header
 * total ssr is derived from those rows. Loading goes through initialize and
 * loadCustomControlMetas, which read the area configuration named by the confid show parameter and
 * draw the columns. For a new record afterCreateNewData then builds the rows, and afterBindData
 * fills tips, merged rows, defaults and the first ssr. Context such as task, area and JSON merge
 * lists arrives in the show parameters, while the page cache carries flags between these steps and
 * to parent views. Edits pass through propertyChanged, and save and recalculate are intercepted in
 * beforeDoOperation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldItemTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ActEvalIndFieldTipsDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalFieldEnterBo;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.utils.EvalOverallPermUtils;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IisAllImportIndicatorsService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.IisAllImportIndicatorsServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.EvaluationShowCartEntryTipsUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;

/**
 * 区域评估-加减分区域
 */
public class AddSubAreaEvaluationEdit extends HRDataBaseEdit implements RowClickEventListener, BasedataEditListener {

    /**
     * Value of a configuration row's showarea that always puts that row's field into the list
     * built by getIndcatorDetailField, whatever the field's category.
     */
    public final static String NUM_STR_2 = "2";
    private static final Log LOGGER = LogFactory.getLog(AddSubAreaEvaluationEdit.class);
    /**
     * Header fields that afterCreateNewData copies from custom show parameters of the same name; a
     * parameter that is absent (null) leaves its field unchanged.
     */
    private final static String[] AREA_INIT_FIELDS = {"actevalobj", "assessyear", "assessperiod", "activity", "perforg",
            "flowrunode", "flowrurole", "flowrutask", "flowruproc", "area"};
    /**
     * Context fields written to every row by setInitEntryFields, each under the field name with an
     * "ind" prefix, e.g. activity goes to indactivity and flowrutask to indflowrutask.
     */
    private final static String[] INDICATOR_INIT_FIELDS = {"actevalobj", "assessyear", "assessperiod", "activity",
            "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc", "area"};
    /**
     * Subset of INDICATOR_INIT_FIELDS whose row values come from the owning task's info map
     * instead of the show parameters, because in a merge each row can belong to a different task.
     */
    private final static String[] MERGE_IND_FIELDS = {"flowrunode", "flowrurole", "flowrutask", "flowruproc"};
    /**
     * Text fields copied from an indicator or a finish record onto a matching row by
     * setEntryRowDataFromInd and setEntryRowInitData, with null written as an empty string.
     */
    private static String[] SET_STRING_FIELDS = {"qualityres", "finishdesc"};
    private static final List<String> ADDSUB_AREA_IGNORE_FILED_LIST = new ArrayList<>(16);
    /**
     * Key of the dropdown column that mirrors soe in interval mode; handlePackageDataEvent,
     * syncSoe2Combo and propertyChanged all match on it.
     */
    public static final String SOECOMBO = "soecombo";
    public static final String TASK_WEIGHT_PREFIX = "TASK_WEIGHT_";

    static {
        ADDSUB_AREA_IGNORE_FILED_LIST.add("indctrtype");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("indctrdesc");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("evalcriteria");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("evaltype");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("qualitytarget");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("unit");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("indctrsource");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("remarks");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("isveto");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("indctrnumber");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("qualitydare");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("qualitybase");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("planfinishdate");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("subscoremin");
        ADDSUB_AREA_IGNORE_FILED_LIST.add("addscoremax");
    }

    /**
     * Adds the per-row option handler to the grid, then caches three facts from the area
     * configuration for later events: isPartInStr (read by reCalculateIndScore),
     * IS_ALLOW_EVAL_AREA (always "true" here) and areaCustomerName. If no configuration is found
     * for confid, nothing is cached, so isPartInStr stays absent and recalculation later does
     * nothing.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // With this listener, every time the grid packs data for the soecombo column,
        // handlePackageDataEvent can replace the options with that row's own list.
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);


        // confid is cast straight to Long, so the parameter must be a Long when present.
        Long confId = (Long) getView().getFormShowParameter().getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
        if (conf != null) {
            boolean isPartIn = conf.getBoolean("ispartin");
            getView().getPageCache().put("isPartInStr", String.valueOf(isPartIn));
            boolean isAllowEval = true;
            getView().getPageCache().put("IS_ALLOW_EVAL_AREA", String.valueOf(isAllowEval));
            String areaName = conf.getString("areacustname");
            getView().getPageCache().put("areaCustomerName", areaName);
        }
    }

    /**
     * Runs before the controls are built, so the grid columns are drawn here from the
     * configuration. It first writes score-system and limit values onto the show parameter, then
     * works out which configured fields to leave out, and finally hands the configuration, that
     * list and the user's field permissions to customDrawArea.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);

        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);

        // Called before drawing so the areaScoreSystemId, areaMaxScore, plusLimit and minusLimit
        // custom params are already on this show parameter when customDrawArea receives it.
        initRecalculateParameter(formShowParameter, conf);

        List<String> indicatorDesList = getIndcatorDetailField(conf);
        // The collected list becomes the ignore list for customDrawArea; indctrname is taken out
        // of it so the name column is always drawn, which freezeEntryCol later pins.
        indicatorDesList.remove("indctrname");
        String[] ignoreFields = indicatorDesList.toArray(new String[0]);
        // Field permission settings come from the show parameter and are passed along so the
        // drawing step can apply them per field.
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(formShowParameter);
        EvaluteDrawEntryEntityUtils.customDrawArea(args, conf, ignoreFields, AssessRuleConstants.PLUS_MINUS_AREA_PK, fieldEntryEvaDtos);
    }

    //获取区域指标配置中，显示在区域 的字段
    private List<String> getIndcatorDetailField(DynamicObject conf) {
        // Walks the configuration rows and collects a field number when showarea equals "2", or
        // when showarea is empty and the field's category is "10". For example rows (showarea "2",
        // soe), (showarea empty, category "10", unit) and (showarea "1", remarks) yield [soe,
        // unit]. A configuration with no entry collection gives an empty list.
        List<String> indicatorDesList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        if (entryEntity != null) {
            for (DynamicObject configCol : entryEntity) {
                String showArea = configCol.getString("showarea");
                String fieldNumber = configCol.getString("areafield.number");
                String fieldCategory = configCol.getString("areafield.category");
                if (showArea.equals(NUM_STR_2)) {
                    indicatorDesList.add(fieldNumber);
                } else {
                    if (HRStringUtils.isEmpty(showArea) && fieldCategory.equals("10")) {
                        indicatorDesList.add(fieldNumber);
                    }
                }
            }
        }
        return indicatorDesList;
    }

    /**
     * Runs only for a new record: marks binding as in progress, copies header context from show
     * parameters, builds rows through initIndicatorEntry, computes ssr once from the task weight
     * and finally caches isFirstLoad as "true".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // cacheBindingData(true) opens a bracket that the finally block of afterBindData closes
        // with false, so both steps of loading a new record sit inside it.
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
        FormShowParameter parameter = getView().getFormShowParameter();
        for (String initField : AREA_INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
        // Rows are created before the total is calculated on the next line, so the calculation
        // sees every indicator row.
        initIndicatorEntry(parameter);
        // flowrutask is cast to Long and the weight is looked up through the page-cache variant of
        // queryTaskWeight.
        ObjEvaluationUtils.calculateSSR(getView(), ObjEvaluationUtils.queryTaskWeight(getPageCache(), (Long) parameter.getCustomParam("flowrutask")), false);
        this.getView().getPageCache().put("isFirstLoad", "true");
    }

    /**
     * Prepares the page before data is bound, for new and existing records alike.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Written before any row data is bound, so the switch is already in the page cache for
        // every row bound afterwards.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
        // Opened here as well because an existing record never passes through afterCreateNewData;
        // afterBindData closes it in its finally block.
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
        freezeEntryCol();
    }

    /**
     * Marks the indctrname column as fixed in the grid; a missing grid control is ignored.
     */
    private void freezeEntryCol() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.setColumnProperty("indctrname", "isFixed", true);
        }
    }

    /**
     * Does work only in interval mode. It hides the numeric soe column and copies each row's soe
     * into soecombo as a scaled plain string, or null when soe is empty. It then stores each row's
     * allowed scores as JSON in soecomboitems so handlePackageDataEvent can build that row's
     * dropdown. Both soe and the dropdown items go through setScaleTypeOfFormSetting and
     * toPlainString, so the selected value matches an option string exactly.
     */
    public void renderPrepareForSoeCombo(DynamicObject conf) {
        if (isIntervalAreaFromConf(conf)) {
            this.getView().setVisible(false, "soe");
            List<Long> scoreInterValIdList = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            //处理覆盖评分
            if (entryEntity != null) {
                for (DynamicObject entry : entryEntity) {
                    if (entry != null) {
                        long interValScoreId = entry.getLong("indicator.intervalscore.id");
                        // Only non-zero interval score ids are collected, so rows without one add
                        // nothing to the batch query.
                        if (interValScoreId != 0L) {
                            scoreInterValIdList.add(interValScoreId);
                        }
                        //评分/评定等级-加分改分
                        BigDecimal soe = entry.getBigDecimal("soe");
                        //为空，置空
                        if (soe == null) {
                            // An empty score clears the dropdown value so the row shows no
                            // selection.
                            entry.set("soecombo", null);
                        } else {
                            //处理精度
                            BigDecimal scoreScale = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), soe);

                            //转换成字段值，供下拉使用
                            entry.set("soecombo", scoreScale.toPlainString());
                        }
                    }
                    this.getView().updateView("entryentity");
                }
            }
            //根据覆盖Id集合，填充数据集合
            if (!scoreInterValIdList.isEmpty()) {
                ActEvalObjDetailApplicationService applicationService = new ActEvalObjDetailApplicationService();
                // A null result is treated as an empty map, in which case every row receives "[]".
                Map<Long, List<Map<String, Object>>> intervalScoreDataMap = applicationService.getIntervalScoreData(scoreInterValIdList) == null ? new HashMap<>(16) : applicationService.getIntervalScoreData(scoreInterValIdList);
                //遍历缓存
                if (entryEntity != null) {
                    for (DynamicObject entry : entryEntity) {
                        if (entry != null) {
                            long interValScoreId = entry.getLong("indicator.intervalscore.id");
                            // Ids with no data, including 0, get an empty list serialised as "[]";
                            // handlePackageDataEvent then sets an empty option list for that row.
                            List<Map<String, Object>> scoreItemList = intervalScoreDataMap.get(interValScoreId) == null ? new ArrayList<>(10) : intervalScoreDataMap.get(interValScoreId);
                            entry.set("soecomboitems", JSON.toJSONString(scoreItemList));
                        }
                    }
                    this.getView().updateView("entryentity");
                }
            }
        }
    }


    /**
     * Reads isimport in either stored form: a Boolean is used as it is, and a String counts only
     * when it is exactly "1". Anything else, including a null row, a null value or the string
     * "true", gives false.
     */
    public boolean isImportIndicator(DynamicObject rowData) {
        boolean result = false;
        if (rowData == null) {
            return result;
        }
        Object isImport = rowData.get("isimport");
        if (isImport instanceof Boolean) {
            result = (Boolean) isImport;
        } else if (isImport instanceof String) {
            result = "1".equals(isImport);
        }
        return result;
    }

    /**
     * Supplies per-row options for the soecombo column from the row's soecomboitems JSON. Every
     * item with a non-null score is scaled like soe and offered with the same plain string as
     * caption and value. A null or blank JSON leaves the control's default options unchanged,
     * while "[]" sets an empty list. Events from other controls or columns are ignored.
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        if (ctl instanceof ComboEdit && SOECOMBO.equals(((ComboEdit) ctl).getKey())) {
            DynamicObject rowData = packageDataEvent.getRowData();
            if (rowData != null) {
                String soeComboItems = rowData.getString("soecomboitems") == null ? "" : rowData.getString("soecomboitems");
                if (!HRStringUtils.isBlank(soeComboItems)) {
                    List<Object> comboList = new ArrayList<>(10);
                    // Each JSON element is read as a map holding a score key; null elements and
                    // elements without a score are skipped below.
                    List<Map<String, Object>> list = (List<Map<String, Object>>) JSON.parseObject(soeComboItems, List.class);
                    if (list != null) {
                        for (Map<String, Object> itemMap : list) {
                            if (itemMap == null) {
                                continue;
                            }
                            // The score is cast directly to BigDecimal before it is scaled.
                            BigDecimal score = (BigDecimal) itemMap.get("score");
                            if (score == null) {
                                continue;
                            }
                            score = ObjEvaluationUtils.setScaleTypeOfFormSetting(getView(), score);

                            String catption = score.toPlainString();
                            // Caption and value are the same string, e.g. score 3.5 becomes the
                            // item ("3.5", "3.5"), and propertyChanged later turns the chosen
                            // value back into soe with new BigDecimal.
                            ComboItem comboItem = new ComboItem(new LocaleString(catption), score.toPlainString());
                            comboList.add(comboItem);
                        }
                    }
                    packageDataEvent.setComboList(comboList);
                }
            }
        }
    }

    /**
     * Main setup after binding, in this order: grid column options, header bounds and weights,
     * area tip, row context fields, score-limit tips, history display, required-field cache,
     * editability, merge row rebuild and merge initialisation, carry-over from earlier nodes,
     * default scores, ssr calculation and caching, an optional first score calculation, and
     * finally tips, row locks, the import flag and the interval dropdown. Any exception is logged
     * and rethrown, and the finally block always closes the binding bracket.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // Tells the client grid that soecombo options are dynamic, so it can show the per-row
            // lists that handlePackageDataEvent supplies.
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{"soecombo", "isDynamicOption", true});

            //禁用字段 排序、筛选
            EntryGrid grid = getView().getControl("entryentity");
            // Sorting and filtering are both turned off for the soecombo column.
            grid.setColumnProperty("soecombo", "sort", false);
            grid.setColumnProperty("soecombo", "filter", false);

            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            Long confId = (Long) getView().getFormShowParameter().getCustomParam("confid");
            AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
            DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);

            // The header's area must be set by now, either copied from parameters in
            // afterCreateNewData or loaded with the record; its minareascore and maxareascore feed
            // the header fields and the area tip.
            DynamicObject areaDy = this.getModel().getDataEntity().getDynamicObject("area");
            getView().updateControlMetadata("ssr", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
            getView().updateControlMetadata("ssrec", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
            this.getModel().setValue("minareascore", areaDy.get("minareascore"));
            this.getModel().setValue("maxareascore", areaDy.get("maxareascore"));
            // Node and role weights are read through the header's flowrunode and flowrurole
            // references and copied to flat header fields.
            this.getModel().setValue("nodeweight", this.getModel().getDataEntity().get("flowrunode.nodeweight"));
            this.getModel().setValue("roleweight", this.getModel().getDataEntity().get("flowrurole.roleweight"));
            setAreaTips(areaDy, conf);
            // Must follow row creation: for a new record with merge parameters it writes the ind*
            // context fields onto every existing row.
            setInitEntryFields();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<Long> indicatorIds = new ArrayList<>(16);
            ActEvalIndFieldTipsDto actEvalIndFieldTipsDto = new ActEvalIndFieldTipsDto();
            actEvalIndFieldTipsDto.setTitle(ResManager.loadKDString("分数限制", "AddSubAreaEvaluationEdit_0", "opmc-epa-formplugin", new Object[0]));
            List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = new ArrayList<>(10);
            // Builds one tip line per row from the indicator's subscoremin and addscoremax, each
            // replaced by 0 when null and then scaled by the form setting. For example a minimum
            // of -5 and a missing maximum give "[-5 ~ 0]", before scaling.
            for (DynamicObject dynamicObject : entryEntity) {
                indicatorIds.add(dynamicObject.getLong("indicator.id"));
                String indctrname = dynamicObject.getString("indicator.indctrname");
                BigDecimal minDecimal = dynamicObject.getBigDecimal("indicator.subscoremin") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("indicator.subscoremin");
                BigDecimal maxDecimal = dynamicObject.getBigDecimal("indicator.addscoremax") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("indicator.addscoremax");
                minDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(getView(), minDecimal) == null ? BigDecimal.ZERO : ObjEvaluationUtils.setScaleTypeOfFormSetting(getView(), minDecimal);
                String subscoremin = minDecimal.toPlainString();
                maxDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(getView(), maxDecimal) == null ? BigDecimal.ZERO : ObjEvaluationUtils.setScaleTypeOfFormSetting(getView(), maxDecimal);
                String addscoremax = maxDecimal.toPlainString();
                ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto = new ActEvalIndFieldItemTipsDto(indctrname, String.format("[%s ~ %s]", subscoremin, addscoremax));
                actEvalIndFieldItemTipsDtos.add(actEvalIndFieldItemTipsDto);

            }
            actEvalIndFieldTipsDto.setActEvalIndFieldItemTipsList(actEvalIndFieldItemTipsDtos);
            // The DTO is cached as JSON under actEvalIndFieldTips, and the same object is later
            // turned into the column tooltip by setSoeFieldTips.
            this.getView().getPageCache().put("actEvalIndFieldTips", JSON.toJSONString(actEvalIndFieldTipsDto));

            // Evaluation history for all row indicators is fetched in one call and handed to the
            // grid display for this area type.
            Map<Long, List<DynamicObject>> recordHisMap = APP_SERVICE.queryIndicatorEvalRecordHis(indicatorIds, AreaRegEnum.PLUS_MINUS_AREA);
            EvaluationShowCartEntryTipsUtils.showGridEntryDetail(this.getView(), recordHisMap, AreaRegEnum.PLUS_MINUS_AREA);

            ObjEvaluationUtils.cacheMustInputFieldInfo(this.getView(), conf, conf.getString("areacustname"), AreaRegEnum.PLUS_MINUS_AREA, false);

            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // View status disables the whole grid; every other status enables it.
            this.getView().setEnable(status == OperationStatus.VIEW ? Boolean.FALSE : Boolean.TRUE, "entryentity");
            Long taskId = (Long) getView().getFormShowParameter().getCustomParam("flowrutask");
            // The task record is needed further down for taskstatus and isrollbacked.
            DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
            //判断 是否需要合并,满足合并条件 添加单据体
            addMergeIndicators();
            //合并任务，计算真实已经评估指标信息
            doInitForMerge(conf);
            //处理前置区域带值
            ObjEvaluationUtils.dealPreNodeCarryInfo(this.getView(), status, taskId, AreaRegEnum.PLUS_MINUS_AREA, null);
            //设置为最优列宽
            Map<String, Object> map = new HashMap<>(16);
            // This preset column sizing is applied to the grid by updateControlMetadata, after the
            // default-score pass.
            map.put("columnResizeMode", "preset");
            //任务状态为20或30时， soe 为空则设置默认值
            String taskstatus = taskObj.getString("taskstatus");
            // Only for task status "20" or "30". It looks at the first configuration field keyed
            // soe or evalscore, and if the user lacks modify permission on it, fills every empty
            // soe with the larger of 0 and the indicator's scaled subscoremin. For example
            // subscoremin -3 gives 0, while subscoremin 2 gives 2.
            if (HRStringUtils.equalsIgnoreCase(taskstatus, "20")
                    || HRStringUtils.equalsIgnoreCase(taskstatus, "30")) {
                List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = ObjEvaluationUtils.getPermFieldSetting(getView().getFormShowParameter());
                Map<Long, ContentFieldEntryEvaDto> filePermMap = EvaluteDrawEntryEntityUtils.change2PermMap(fieldEntryEvaDtos);
                DynamicObjectCollection confEntryEntity = conf.getDynamicObjectCollection("entryentity");
                for (DynamicObject fieldInfo : confEntryEntity) {
                    String fieldKey = fieldInfo.getString("areafield.number");
                    if ("soe".equals(fieldKey) || "evalscore".equals(fieldKey)) {
                        long areaFieldId = fieldInfo.getLong("areafield.id");
                        ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
                        if (!permFileDto.getFieldModifyItem()) {
                            //无修改权限时，空评分取0与减分下限中的较大值
                            for (int i = 0; i < entryEntity.size(); i++) {
                                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                                if (this.getModel().getValue("soe", i) == null) {
                                    BigDecimal minDecimal = dynamicObject.getBigDecimal("indicator.subscoremin") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("indicator.subscoremin");
                                    minDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(getView(), minDecimal) == null ? BigDecimal.ZERO : ObjEvaluationUtils.setScaleTypeOfFormSetting(getView(), minDecimal);
                                    // compareTo picks minDecimal when it is 0 or more, otherwise
                                    // 0.
                                    this.getModel().setValue("soe", new BigDecimal("0").compareTo(minDecimal) <= 0 ? minDecimal : new BigDecimal("0"), i);
                                }
                            }
                        }
                        // The loop ends at the first soe or evalscore field, whether or not any
                        // default was written.
                        break;
                    }
                }
            }
            this.getView().updateControlMetadata("entryentity", map);
            // The total is calculated after default scores are in place, so the values cached next
            // reflect them.
            ObjEvaluationUtils.calculateSSR(this.getView(), APP_SERVICE.queryTaskWeight(taskId), false);
            cacheSsrData();
            // Set only after the first ssr calculation and caching, marking the load as complete.
            this.getView().getPageCache().put("page_load_finished_key", "true");
            // 新增或任务未反弹时，重新计算分数
            boolean isrollbacked = taskObj.getBoolean("isrollbacked");
            // The first score calculation runs for a new record or a task that has not been rolled
            // back; a rolled-back task opened in edit or view keeps its stored scores.
            if (status == OperationStatus.ADDNEW || !isrollbacked) {
                ObjEvaluationUtils.calculateScoreFirst(this.getView());
            }
            //设置评分Tips
            setSoeFieldTips(actEvalIndFieldTipsDto);

            //跨区域评估，设置不可编辑行
            setNotEditRowOfCross();

            // Publishes whether all indicators are imported to the page cache two view levels up.
            cacheIsAllImportIndicators();

            // The area starts expanded, so only the collapse control is visible.
            this.getView().setVisible(Boolean.FALSE, new String[]{"expandvector"});

            Long nodeId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrunode");
            // ssrap is shown according to the evalscore entry of the node's permission map; a
            // missing entry means it is shown.
            Map<String, Boolean> soeShowPerm = EvalOverallPermUtils.getSonPermMapByRunnode(conf, null, nodeId);
            Boolean isShowSon = soeShowPerm.get("evalscore") == null ? true : soeShowPerm.get("evalscore");
            this.getView().setVisible(isShowSon, new String[]{"ssrap"});
            // Runs last so the dropdown values reflect the defaults and any recalculated soe
            // written above.
            renderPrepareForSoeCombo(conf);
        } catch (Exception excep) {
            // Logged and rethrown so the caller still sees the failure; the finally block closes
            // the binding bracket either way.
            LOGGER.error(excep.getMessage(), excep);
            throw excep;
        } finally {
            //启用数据绑定
            ObjEvaluationUtils.cacheBindingData(this.getView(), false);
        }

    }

    /**
     * Writes "true" or "false" under isAllImportIndicators_PLUS_MINUS into the page cache of the
     * parent's parent view, so this form must sit two view levels deep.
     */
    private void cacheIsAllImportIndicators() {
        IFormView parentViews = this.getView().getParentView().getParentView();
        if (isAddSubAllImportIndicators(this.getView())) {
            parentViews.getPageCache().put("isAllImportIndicators_PLUS_MINUS", "true");
        } else {
            parentViews.getPageCache().put("isAllImportIndicators_PLUS_MINUS", "false");
        }
    }

    /**
     * Gets the answer from the extension point. The proxy is built around the default
     * implementation and called through callReplaceIfPresent, and the first element of the
     * returned list is used. A null or empty list gives false.
     */
    public boolean isAddSubAllImportIndicators(IFormView view) {
        IisAllImportIndicatorsServiceImpl isAllImportIndicatorsService = new IisAllImportIndicatorsServiceImpl();
        HRPluginProxy<IisAllImportIndicatorsService> proxy = HRPlugInProxyFactory.create(isAllImportIndicatorsService, IisAllImportIndicatorsService.class, "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IisAllImportIndicatorsService#isAllImportIndicators", (PluginFilter) null);
        // The view is passed on so the implementation can inspect this form's rows.
        List<Boolean> booleans = proxy.callReplaceIfPresent(service -> service.isAllImportIndicators(view));
        if (booleans != null && booleans.size() > 0) {
            return booleans.get(0);
        }
        return false;
    }

    //判断是否需要合并,将后边的指标追加进去
    private void addMergeIndicators() {
        // Rebuilds the grid from every merged task when the mergeTaskInds map holds more than one
        // task. It gathers the indicator ids each task lists for this area, sorts them, and
        // creates one fresh row per id. Each row takes its context from the parameters and its
        // owning task, overridden field by field by that indicator's existing plus/minus record
        // when there is one. Nothing changes when either merge parameter is empty or only one task
        // is present.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long areaId = (Long) formShowParameter.getCustomParam("area");
        String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
        String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
        Long taskId = (Long) formShowParameter.getCustomParam("flowrutask");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
            List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
            // mergeTaskInds maps a task id to a map of area id to indicator ids; only the list
            // stored under this form's area is used.
            Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) JSON.parseObject(mergeTaskIndsStr, Map.class);
            Map<Long, Map<String, Object>> taskInfoMap = APP_SERVICE.queryTaskMap(mergeTaskIds);
            List<Long> mergeIndIdList = new ArrayList<>(10);
            List<Long> mergeTaskIdList = new ArrayList<>(10);
            Map<Long, Long> indTaskMap = new HashMap<>(16);
            // Only a real merge, with two or more tasks in the map, replaces the rows.
            if (mergeTaskInds.size() > 1) {
                //指标组装
                for (int j = 0; j < mergeTaskIds.size(); j++) {
                    Long taskItemId = mergeTaskIds.get(j);  //任务ID
                    mergeTaskIdList.add(taskItemId);
                    Map<Long, List<Long>> areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
                    // Tasks whose map lacks this area contribute no indicators.
                    if (areaRegIndicaItemMap.containsKey(areaId)) {  //区域一致
                        List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
                        if (areaIndItemList != null) {
                            mergeIndIdList.addAll(areaIndItemList);
                            for (int i = 0; i < areaIndItemList.size(); i++) {
                                // When the same indicator id appears under several tasks, the last
                                // task in mergeTaskIds ends up owning it.
                                indTaskMap.put(areaIndItemList.get(i), taskItemId);
                            }
                        }
                    }
                }
                // Sorted ascending by id, so row i is built from mergeIndIdList.get(i); the
                // displayed order is set afterwards by the entryseq sort.
                Collections.sort(mergeIndIdList);
                //添加分录行
                this.getModel().getEntryEntity("entryentity");
                if (!mergeIndIdList.isEmpty()) {
                    int row = mergeIndIdList.size();
                    // Existing rows are dropped and exactly as many new rows as ids are created,
                    // with the value writes below placed between beginInit and endInit.
                    model.deleteEntryData("entryentity");
                    model.beginInit();
                    model.batchCreateNewEntryRow("entryentity", row);
                    //查询前置记录
                    Map<Long, DynamicObject> addSubEvalRecordMap = APP_SERVICE.queryEvalRecordByTaskIdsAndIndIds(AreaRegEnum.PLUS_MINUS_AREA, mergeTaskIdList, mergeIndIdList);
                    // Every new row gets the current user as creator and modifier and the same
                    // timestamp.
                    Long userId = RequestContext.get().getCurrUserId();
                    Date now = new Date();
                    for (int i = 0; i < row; i++) {
                        Long indId = mergeIndIdList.get(i);
                        DynamicObject evalObj = addSubEvalRecordMap.get(indId);
                        Long taskItemId = indTaskMap.get(indId);
                        Map<String, Object> taskMap = taskInfoMap.get(taskItemId);
                        //默认值赋值
                        Long actEvalObjId = (Long) formShowParameter.getCustomParam("actevalobj"); //被评对象
                        // assessyear is unboxed with an int cast, so the parameter must be present
                        // and hold an Integer.
                        int assessYear = (int) formShowParameter.getCustomParam("assessyear"); //考年
                        String assessPeriod = (String) formShowParameter.getCustomParam("assessperiod");  //考期
                        Long activityId = (Long) formShowParameter.getCustomParam("activity");  //考核活动
                        Object perforgId = formShowParameter.getCustomParam("perforg"); //绩效组织
                        // Workflow fields come from the owning task's info map, so each row
                        // records the task it was merged from.
                        Long flowrutaskId = (Long) taskMap.get("flowrutask"); //工作流任务
                        Long flowrunodeId = (Long) taskMap.get("flowrunode"); //工作流环节
                        Long flowruroleId = (Long) taskMap.get("flowrurole"); //工作流角色
                        Long flowruprocId = (Long) taskMap.get("flowruproc"); //工作流流程
                        Long areaInsId = (Long) formShowParameter.getCustomParam("area");//区域
                        //最终分数 任务完成时间 定性 完成情况
                        BigDecimal soe = BigDecimal.ZERO;
                        // Defaults for an indicator without a record: score 0, finish date now,
                        // empty texts and editable.
                        Date realFinishDate = new Date();
                        String qualityRes = "";
                        ILocaleString finishDes = new LocaleString("");
                        ILocaleString evalDesc = new LocaleString("");  //评估描述
                        Boolean iscanedit = Boolean.TRUE;
                        // An existing record overrides every default, including iscanedit, which
                        // setNotEditRowOfCross later reads to lock rows.
                        if (evalObj != null) {
                            actEvalObjId = evalObj.getLong("actevalobj");
                            assessYear = evalObj.getInt("assessyear");
                            assessPeriod = evalObj.getString("assessperiod");
                            activityId = evalObj.getLong("activity");
                            perforgId = evalObj.getLong("perforg");
                            flowrutaskId = evalObj.getLong("flowrutask.id");
                            flowrunodeId = evalObj.getLong("flowrunode.id");
                            flowruroleId = evalObj.getLong("flowrurole.id");
                            flowruprocId = evalObj.getLong("flowruproc");
                            areaInsId = evalObj.getLong("area");
                            soe = evalObj.getBigDecimal("soe");
                            realFinishDate = evalObj.getDate("realfinishdate");
                            qualityRes = evalObj.getString("qualityres");
                            finishDes = evalObj.getLocaleString("finishdesc");
                            evalDesc = evalObj.getLocaleString("evaldesc");
                            iscanedit = evalObj.getBoolean("iscanedit");
                        }
                        // Row i receives the i-th sorted indicator id along with its context,
                        // score and text values.
                        this.getModel().setValue("indicator", indId, i);
                        this.getModel().setValue("indactevalobj", actEvalObjId, i);
                        this.getModel().setValue("indassessyear", assessYear, i);
                        this.getModel().setValue("indassessperiod", assessPeriod, i);
                        this.getModel().setValue("indactivity", activityId, i);
                        this.getModel().setValue("indperforg", perforgId, i);
                        this.getModel().setValue("indflowrutask", flowrutaskId, i);
                        this.getModel().setValue("indflowruproc", flowruprocId, i);
                        this.getModel().setValue("indflowrunode", flowrunodeId, i);
                        this.getModel().setValue("indflowrurole", flowruroleId, i);
                        this.getModel().setValue("indarea", areaInsId, i);
                        this.getModel().setValue("soe", soe, i);
                        this.getModel().setValue("evaldesc", evalDesc, i);
                        this.getModel().setValue("realfinishdate", realFinishDate, i);
                        this.getModel().setValue("qualityres", qualityRes, i);
                        this.getModel().setValue("finishdesc", finishDes, i);
                        this.getModel().setValue("iscanedit", iscanedit, i);
                        this.getModel().setValue("indcreator", userId, i);
                        this.getModel().setValue("indcreatetime", now, i);
                        this.getModel().setValue("indmodifier", userId, i);
                        this.getModel().setValue("indmodifytime", now, i);
                    }
                    // endInit closes the init bracket before the grid is redrawn.
                    model.endInit();
                    this.getView().updateView("entryentity");
                    //单据体排序（指标序号从小到大排序）
                    DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    if (entryColl != null) {
                        // Orders rows by ascending indicator.entryseq; a null row sorts after
                        // every non-null row.
                        entryColl.sort((o1, o2) -> {
                            if (o1 == null || o2 == null) {
                                return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
                            }
                            int seq1 = o1.getInt("indicator.entryseq");
                            int seq2 = o2.getInt("indicator.entryseq");
                            return Integer.compare(seq1, seq2);
                        });
                    }
                }
            }
        }
    }

    //合并任务，查询评估记录，设置可评估指标相关信息
    private void doInitForMerge(DynamicObject conf) {
        // Runs only for a cross evaluation with more than one merge task. For each task it
        // collects the indicator ids listed under this area, removes those that already have an
        // evaluation record according to queryEvalRecord, and initialises the remaining rows
        // through initIndicatorEntryForMerge. For example, if task 7 lists [11, 12, 13] and a
        // record exists for 12, then only the rows for 11 and 13 are initialised.
        if (isCrossMerge()) {
            String mergeTaskIndsStr = (String) getView().getFormShowParameter().getCustomParam("mergeTaskInds");
            Map<Long, List<Long>> taskIndMap = new HashMap<>(16);
            //合并指标情况
            if (HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
                Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) JSON.parseObject(mergeTaskIndsStr, Map.class);
                if (mergeTaskInds != null) {
                    Long areaId = (Long) getView().getFormShowParameter().getCustomParam("area");
                    // Null entries, tasks without an area map and tasks with no ids for this area
                    // are skipped.
                    for (Map.Entry<Long, Map<Long, List<Long>>> entry : mergeTaskInds.entrySet()) {
                        //防空判断
                        if (entry == null) {
                            continue;
                        }
                        Long taskId = entry.getKey();
                        Map<Long, List<Long>> areaIndMap = entry.getValue();
                        if (taskId == null || areaIndMap == null || areaIndMap.isEmpty()) {
                            continue;
                        }
                        List<Long> indicatorList = areaIndMap.get(areaId);
                        if (indicatorList == null || indicatorList.isEmpty()) {
                            continue;
                        }
                        // Lists for the same task are appended rather than replaced.
                        List<Long> inds = taskIndMap.get(taskId) == null ? new ArrayList<>(10) : taskIndMap.get(taskId);
                        inds.addAll(indicatorList);
                        taskIndMap.put(taskId, inds);
                    }
                }

            }
            Long areaId = (Long) getView().getFormShowParameter().getCustomParam("area");
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // Returns task id to indicator ids that already have a record for this area; a null
            // result means nothing is removed.
            Map<Long, List<Long>> hasTaskRecordMap = APP_SERVICE.queryEvalRecord(AreaRegEnum.PLUS_MINUS_AREA, areaId, taskIndMap);
            for (Map.Entry<Long, List<Long>> entry : taskIndMap.entrySet()) {
                //防空判断
                if (entry == null) {
                    continue;
                }
                Long taskIdKey = entry.getKey();
                List<Long> indList = entry.getValue();
                if (taskIdKey == null || indList == null || indList.isEmpty()) {
                    continue;
                }
                //获得真实需要操作的指标
                if (hasTaskRecordMap != null) {
                    List<Long> hasRecordIndList = hasTaskRecordMap.get(taskIdKey);
                    if (hasRecordIndList != null) {
                        // removeAll changes the list stored in taskIndMap itself.
                        indList.removeAll(hasRecordIndList);
                    }
                }
                // A task whose indicators are all already recorded is left alone.
                if (!indList.isEmpty()) {  //可操作的指标相关信息设置
                    initIndicatorEntryForMerge(conf, areaId, taskIdKey, indList);
                }
            }
        }
    }

    /**
     * True only when isCrossEvaluate is true and mergeTaskIds parses to a list with more than one
     * id.
     */
    private boolean isCrossMerge() {
        if (isCrossEval()) {
            String mergeTaskIdsStr = (String) getView().getFormShowParameter().getCustomParam("mergeTaskIds");
            if (HRStringUtils.isNotEmpty(mergeTaskIdsStr)) {  //合并节点操作
                List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
                if (mergeTaskIds != null && mergeTaskIds.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Fills existing rows for one merged task's indicators, matched by indicator id, without
     * adding rows. At the first node and role the values come from the indicators themselves.
     * Otherwise they come from earlier records: the previous role's last task when neither this
     * evaluation nor the previous role node is cross, and the cross-evaluation record query in
     * every other case.
     */
    public void initIndicatorEntryForMerge(DynamicObject conf, Long areaId, Long taskId, List<Long> crossIndicatorIds) {
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
        DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId, AreaRegEnum.PLUS_MINUS_AREA, isCrossEval(), crossIndicatorIds);
        if (firstNodeAndRole) {//如果是初评，设置初始值
            setEntryRowDataFromInd(indicatorDys, conf);
        } else {//评估，获取前任务的评估记录
            Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
            Map<Long, DynamicObject> indEvalScoreRecordMap = new HashMap<>(16);
            // Previous-role records are used only when this is not a cross evaluation and the
            // previous role node is not cross either.
            if (!isCrossEval() && !ObjEvaluationUtils.isPreRoleNodeIsCross(getView(), taskId)) {
                indEvalRecordMap = APP_SERVICE.queryIndicatorEvalRecordOfPreRoleLastTask(taskId, AreaRegEnum.PLUS_MINUS_AREA);
                indEvalScoreRecordMap = APP_SERVICE.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId, AreaRegEnum.PLUS_MINUS_AREA);
            } else {
                // A cross evaluation queries the ids it was given; otherwise the ids of the
                // indicators just loaded are used, skipping null and zero ids.
                Map<Long, List<Long>> taskMap = new HashMap<>(16);
                if (isCrossEval()) {
                    taskMap.put(taskId, crossIndicatorIds);
                } else {
                    List<Long> indicatorIdList = new ArrayList<>(10);
                    if (indicatorDys != null) {
                        for (DynamicObject indicatorDy : indicatorDys) {
                            if (indicatorDy == null || indicatorDy.getPkValue() == null || indicatorDy.getLong("id") == 0L) {
                                continue;
                            }
                            long indicatorDyPkValue = indicatorDy.getLong("id");
                            indicatorIdList.add(indicatorDyPkValue);
                        }
                    }
                    taskMap.put(taskId, indicatorIdList);
                }

                // A null result leaves both maps empty, and setEntryRowInitData then clears soe on
                // every matching row.
                IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.PLUS_MINUS_AREA);
                if (evalRecordBo != null) {
                    indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                    indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
                }

            }
            setEntryRowInitData(indicatorDys, indEvalRecordMap, indEvalScoreRecordMap, conf);

        }
    }

    /**
     * For each indicator with a non-zero id, updates the rows that carry the same indicator id. A
     * finish record copies qualityres and finishdesc onto those rows, with null written as "", and
     * sets realfinishdate from the indicator rather than from the record. Then soe is set from the
     * score record, or to null when there is none. Returns at once when the grid has no rows, and
     * does not redraw the grid.
     */
    public void setEntryRowInitData(DynamicObject[] indicatorDys, Map<Long, DynamicObject> indEvalRecordMap,
                                    Map<Long, DynamicObject> indEvalScoreRecordMap, DynamicObject conf) {
        DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entryColl == null || entryColl.isEmpty()) {
            return;
        }
        for (DynamicObject indicator : indicatorDys) {
            long indicatorId = indicator.getLong("id");
            if (indicator == null || indicator.getPkValue() == null || indicatorId == 0L) {
                continue;
            }
            if (indEvalRecordMap != null) {
                // Lookup uses getPkValue as the key, so the map keys must have the same type as
                // the primary key.
                DynamicObject finishRecord = indEvalRecordMap.get(indicator.getPkValue());
                if (finishRecord != null) {
                    for (DynamicObject entry : entryColl) {
                        if (entry == null) {
                            continue;
                        }
                        long entryIndicatorId = entry.getLong("indicator.id");

                        if (indicatorId == entryIndicatorId) {
                            for (String setStringField : SET_STRING_FIELDS) {
                                Object fieldValObj = finishRecord.get(setStringField) == null ? "" : finishRecord.get(setStringField);
                                entry.set(setStringField, fieldValObj);
                            }
                            // The finish date is taken from the indicator object, not from
                            // finishRecord.
                            entry.set("realfinishdate", indicator.get("realfinishdate"));
                        }
                    }
                }
            }

            // soe stays null unless a score record with a value is found.
            Object soe = null;
            if (indEvalScoreRecordMap != null) {
                DynamicObject soeRecord = indEvalScoreRecordMap.get(indicator.getPkValue());
                if (soeRecord != null) {
                    soe = soeRecord.get("soe") == null ? null : soeRecord.get("soe");
                }
                // This loop runs whenever the score map exists, so matching rows without a score
                // record have soe cleared.
                for (DynamicObject entry : entryColl) {
                    if (entry == null) {
                        continue;
                    }
                    long entryIndicatorId = entry.getLong("indicator.id");

                    if (indicatorId == entryIndicatorId) {
                        entry.set("soe", soe);
                    }
                }
            }
        }
    }


    /**
     * First-node variant: matching rows get qualityres, finishdesc (null as "") and realfinishdate
     * from the indicator itself, and soe is cleared so the first evaluator starts from an empty
     * score. The grid is redrawn at the end, and the method returns early when there are no rows.
     */
    public void setEntryRowDataFromInd(DynamicObject[] indicatorDys, DynamicObject conf) {
        DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entryColl == null || entryColl.isEmpty()) {
            return;
        }
        for (DynamicObject indicator : indicatorDys) {
            if (indicator == null || indicator.getPkValue() == null || indicator.getLong("id") == 0L) {
                continue;
            }
            long indicatorId = indicator.getLong("id");
            for (DynamicObject entry : entryColl) {
                if (entry == null) {
                    continue;
                }
                long entryIndicatorId = entry.getLong("indicator.id");

                if (indicatorId == entryIndicatorId) {
                    for (String setStringField : SET_STRING_FIELDS) {
                        Object fieldValObj = indicator.get(setStringField) == null ? "" : indicator.get(setStringField);
                        entry.set(setStringField, fieldValObj);
                    }

                    // Cleared even if the row already held a score.
                    entry.set("soe", null);
                    entry.set("realfinishdate", indicator.get("realfinishdate"));
                }
            }
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Acts only when both merge parameters are present. It maps each indicator id to its task and,
     * for a new record, writes the ind* context fields onto every row. Workflow fields come from
     * the row's owning task, or from the only task when mergeTaskIds has a single entry; the other
     * fields come from the show parameters. For example, with one task, indflowrunode is taken
     * from that task's map and indactivity from the activity parameter.
     */
    private void setInitEntryFields() {
        IFormView view = this.getView();
        IPageCache pageCache = this.getView().getPageCache();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
        String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
        Long areaInsId = (Long) formShowParameter.getCustomParam("area");
        List<Long> mergeTaskIds;
        Map<Long, List<Long>> areaRegIndicaItemMap;
        //合并指标情况
        if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
            Map<Long, Map<String, Object>> taskMap = APP_SERVICE.queryTaskMap(mergeTaskIds);
            Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) JSON.parseObject(mergeTaskIndsStr, Map.class);
            Map<Long, Long> indTaskMap = new HashMap<>(10);
            // With several tasks, mergeTaskCache is set, and beforeDoOperation later reads it to
            // save through the service instead of the platform.
            if (mergeTaskIds.size() > 1) {
                pageCache.put("mergeTaskCache", "true");
            }
            for (int j = 0; j < mergeTaskIds.size(); j++) {
                Long taskItemId = mergeTaskIds.get(j);  //任务ID
                areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
                if (areaRegIndicaItemMap.containsKey(areaInsId)) {  //区域一致
                    List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaInsId);
                    for (Long indId : areaIndItemList) {
                        indTaskMap.put(indId, taskItemId);
                    }
                }
            }
            // Context fields are written only for a new record; an existing record keeps what it
            // loaded.
            if (formShowParameter.getStatus() == OperationStatus.ADDNEW) {
                DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entryEntity.size(); i++) {
                    Long indId = ((DynamicObject) entryEntity.get(i)).getLong("indicator.id");
                    Long indTaskId;
                    // With one task, every row belongs to it; with several, each row looks up its
                    // owner by indicator id.
                    if (mergeTaskIds.size() > 1) {
                        indTaskId = indTaskMap.get(indId);
                    } else {
                        indTaskId = mergeTaskIds.get(0);
                    }
                    Map<String, Object> taskInfoMap = taskMap.get(indTaskId);
                    // A null value from either source leaves that row field unchanged.
                    for (String initField : INDICATOR_INIT_FIELDS) {
                        if (Arrays.asList(MERGE_IND_FIELDS).contains(initField)) {
                            Object fieldValue = taskInfoMap.get(initField);
                            if (fieldValue != null) {
                                view.getModel().setValue("ind" + initField, fieldValue, i);
                            }
                        } else {
                            Object fieldValue = formShowParameter.getCustomParam(initField);
                            if (fieldValue != null) {
                                view.getModel().setValue("ind" + initField, fieldValue, i);
                            }
                        }
                    }
                    // Creation info is stamped on row i after its context fields are set.
                    ObjEvaluationUtils.setCreateInfo(view, i);
                }
            }
        }

    }

    /**
     * Locks every row whose iscanedit is false in a single setRowLock call. Rows that are editable
     * are not unlocked here, so any earlier locks stay in place.
     */
    private void setNotEditRowOfCross() {
        List<Integer> canNotEditIndexList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                if (entry != null) {
                    boolean crossCanEdit = entry.getBoolean("iscanedit");
                    if (!crossCanEdit) {  //不可编辑行
                        canNotEditIndexList.add(i);
                    }
                }
            }
            if (!canNotEditIndexList.isEmpty()) {
                int[] notEditIndexArr = new int[canNotEditIndexList.size()];
                for (int i = 0; i < canNotEditIndexList.size(); i++) {
                    notEditIndexArr[i] = canNotEditIndexList.get(i);
                }
                EntryGrid grid = getControl("entryentity");
                // The array holds the indices of the non-editable rows in ascending order.
                grid.setRowLock(true, notEditIndexArr);
            }
        }
    }

    /**
     * 判断是否为区间模式（评估模式为20）
     *
     * @return 是否区间模式
     */
    public boolean isIntervalArea() {
        // Reloads the configuration by confid on every call, but isIntervalAreaFromConf answers
        // from the page cache once a mode has been cached, so the loaded configuration matters
        // only the first time.
        Long confId = (Long) getView().getFormShowParameter().getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(confId);
        return isIntervalAreaFromConf(conf);
    }

    /**
     * The answer is cached as "true" or "false" under cachekey_evalmode on first use, and the
     * cached value is returned afterwards even if a different conf is passed. A null conf gives
     * false and caches nothing, so the next call checks again.
     */
    public boolean isIntervalAreaFromConf(DynamicObject conf) {
        String cacheEvalMode = getPageCache().get("cachekey_evalmode");
        if (!HRStringUtils.isBlank(cacheEvalMode)) {
            return "true".equals(cacheEvalMode);
        }
        boolean isOpen = false;
        if (conf != null) {
            String evalMode = conf.getString("evalmode");
            if ("20".equals(evalMode)) {
                isOpen = true;
                getPageCache().put("cachekey_evalmode", "true");
            } else {
                isOpen = false;
                getPageCache().put("cachekey_evalmode", "false");
            }
        }
        return isOpen;
    }

    /**
     * Turns the score-limit DTO into a hover tip with one line per indicator in the form "name :
     * [min ~ max]", for example "Sales : [-5 ~ 10]". A null DTO or a null item list sets no tip,
     * while an empty list still sets a tip with empty content.
     */
    private void setSoeFieldTips(ActEvalIndFieldTipsDto actEvalIndFieldTipsDto) {
        if (actEvalIndFieldTipsDto == null) {
            return;
        }
        StringBuilder content = new StringBuilder();

        List<ActEvalIndFieldItemTipsDto> actEvalIndFieldItemTipsDtos = actEvalIndFieldTipsDto.getActEvalIndFieldItemTipsList();
        if (actEvalIndFieldItemTipsDtos != null) {
            for (ActEvalIndFieldItemTipsDto actEvalIndFieldItemTipsDto : actEvalIndFieldItemTipsDtos) {
                String name = actEvalIndFieldItemTipsDto.getName();
                String value = actEvalIndFieldItemTipsDto.getValue();
                // Each line ends with a newline, so the last line also carries one.
                content.append(name).append(" : ").append(value).append("\n");
            }


            EntryGrid entryGrid = this.getControl("entryentity");

            Tips tips = new Tips();
            tips.setTitle(new LocaleString(ResManager.loadKDString("分数限制", "AddSubAreaEvaluationEdit_0", "opmc-epa-formplugin", new Object[0])));
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(content.toString()));
            tips.setIconClassName("kdfont kdfont-guanlianxinxi");
            tips.setPlace("right");

            // The tip goes on the column that is visible: soecombo in interval mode, soe
            // otherwise.
            if (isIntervalArea()) {
                entryGrid.setColumnProperty("soecombo", "tips", tips);
            } else {
                entryGrid.setColumnProperty("soe", "tips", tips);
            }
        }

    }

    //主单据头设置tip
    private void setAreaTips(DynamicObject areaDy, DynamicObject conf) {
        new EvalFieldEnterBo();
        // Adds a hover tip to the areatitle label: the optional description, a line break, then
        // the area's score bounds with trailing zeros stripped. For example bounds of -10.00 and
        // 20.50 show as "-10~20.5". It also caches the area's custom name under
        // addSubAreaTitleCacheKey.
        String areaName = conf.getString("areacustname");
        String description = conf.getString("description");
        String cacheDes = "";
        StringBuilder tipsBuilder = new StringBuilder();
        if (!HRStringUtils.isEmpty(description)) {
            cacheDes = ResManager.loadKDString("描述：{0}", "AddSubAreaEvaluationEdit_1", "opmc-epa-formplugin", new Object[]{description});
            tipsBuilder.append(cacheDes);
        }
        // Both bounds must be set on the area, since they are stripped and formatted below.
        BigDecimal minareascore = areaDy.getBigDecimal("minareascore");
        BigDecimal maxareascore = areaDy.getBigDecimal("maxareascore");
        this.getView().getPageCache().put("addSubAreaTitleCacheKey", areaName);
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setIconClassName("kdfont kdfont-guanlianxinxi");
        String msg = ResManager.loadKDString("评分上下限：{0}~{1}",
                "AddSubAreaEvaluationEdit_2", "opmc-epa-formplugin",
                new Object[]{minareascore.stripTrailingZeros().toPlainString(),
                        maxareascore.stripTrailingZeros().toPlainString()});
        // The line break is added only when a description was written, so a tip without a
        // description starts with the bounds.
        if (tipsBuilder != null && !HRStringUtils.isBlank(tipsBuilder.toString())) {
            //描述与上下限之间换行
            tipsBuilder.append("\n");
        }
        tipsBuilder.append(msg);
        tips.setContent(new LocaleString(tipsBuilder.toString()));
        tips.setPlace("right");
        Label titleLable = getView().getControl("areatitle");
        titleLable.addTips(tips);
    }

    /**
     * True only when the isCrossEvaluate parameter is Boolean true; an absent or false value gives
     * false.
     */
    public boolean isCrossEval() {
        Boolean isCrossEvaluate = (Boolean) getView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        if (isCrossEvaluate != null && isCrossEvaluate) {
            return true;
        }
        return false;
    }

    /**
     * 同步评分  至 soecombo
     */
    public void syncSoe2Combo(BigDecimal soe, int rowIndex) {
        // In interval mode, keeps soecombo in step with soe using the same scaling and
        // plain-string form as the dropdown items, so the value matches an option; null clears it.
        // Outside interval mode it does nothing.
        if (isIntervalArea()) {
            if (soe == null) {
                getModel().setValue("soecombo", null, rowIndex);
            } else {
                BigDecimal bigDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(getView(), soe);
                getModel().setValue("soecombo", bigDecimal.toPlainString(), rowIndex);
            }
        }
    }

    /**
     * Handles four fields. A soe change is mirrored to soecombo, flagged as a calculation in
     * progress in the shared "epa" app cache under the parent page's key, checked against the
     * indicator's limits, and then summed across all rows against the area bounds. A soecombo
     * choice is parsed back into soe. qualityres is validated, and an ssr change is recached.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        if (HRStringUtils.equals(name, "soe")) {//校验分数是否正确
            try {
                // soe changes carry a BigDecimal or null; rowIndex names the edited row.
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                int rowIndex = changeData.getRowIndex();
                syncSoe2Combo(newValue, rowIndex);
                String parentPageId = this.getView().getParentView().getPageId();
                IHRAppCache epaCache = HRAppCache.get("epa");
                // The flag is set back to "false" when validateSoe returns true, when the total is
                // within range, and in the catch block.
                epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "true");
                DynamicObject indicator = (DynamicObject) this.getModel().getValue("indicator", rowIndex);
                // The row's indicator must be set; its addscoremax and subscoremin are the limits
                // passed to validateSoe.
                BigDecimal scoreMax = indicator.getBigDecimal("addscoremax");
                BigDecimal scoreMin = indicator.getBigDecimal("subscoremin");

                // Marks a per-row, per-value tag in the page cache, e.g. row 2 with 7.5 gives
                // "soe27.5", and a cleared row 2 gives "soe2".
                String showTipsTag = getTipsTag(rowIndex, newValue);
                getView().getPageCache().put(showTipsTag, "true");
                // A true result from validateSoe ends handling here, before the area total is
                // checked.
                if (ObjEvaluationUtils.validateSoe(this.getView(), changeData, scoreMax, scoreMin)) {
                    epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
                    return;
                }
                Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
                DynamicObjectCollection indEvalRecordEntry = this.getModel().getEntryEntity("entryentity");
                // Sums every row's score including the new one, with null counted as 0. For
                // example rows of 5, null and -2 give 3, which passes with area bounds -10~10,
                // whereas a total of 12 would reset this row to 0.
                BigDecimal ssr = indEvalRecordEntry.stream().map(indEvalRecord -> indEvalRecord.getBigDecimal("soe") == null ? BigDecimal.ZERO : indEvalRecord.getBigDecimal("soe")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (ssr == null) {
                    ssr = BigDecimal.ZERO;
                }
                DynamicObject areaDy = this.getModel().getDataEntity().getDynamicObject("area");
                BigDecimal minAreaScore = areaDy.getBigDecimal("minareascore");
                BigDecimal maxAreaScore = areaDy.getBigDecimal("maxareascore");
                // Below the minimum or above the maximum, a tip shows the bounds and this row's
                // soe is set to 0, which fires this handler again for the new value. Only a total
                // inside the range triggers recalculation of ssr.
                if (ssr.compareTo(minAreaScore) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("区域评分范围为：{0}~{1}。", "AddSubAreaEvaluationEdit_3",
                            "opmc-epa-formplugin", new Object[]{minAreaScore, maxAreaScore}));
                    //超出区域评分范围，评分置0
                    this.getModel().setValue("soe", BigDecimal.ZERO, rowIndex);
                } else if (ssr.compareTo(maxAreaScore) <= 0) {
                    // A cross evaluation passes false as the last calculateSSR argument; any other
                    // evaluation passes true.
                    if (isCrossEval()) {
                        ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.queryTaskWeight(getPageCache(), taskId), false);
                    } else {
                        ObjEvaluationUtils.calculateSSR(this.getView(), ObjEvaluationUtils.queryTaskWeight(getPageCache(), taskId), true);
                    }
                    epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("区域评分范围为：{0}~{1}。", "AddSubAreaEvaluationEdit_3",
                            "opmc-epa-formplugin", new Object[]{minAreaScore, maxAreaScore}));
                    //超出区域评分范围，评分置0
                    this.getModel().setValue("soe", BigDecimal.ZERO, rowIndex);
                }

            } catch (Exception exce) {
                // The flag is cleared before rethrowing, so a failure never leaves it at "true".
                LOGGER.error(exce.getMessage(), exce);
                String parentPageId = this.getView().getParentView().getPageId();
                IHRAppCache epaCache = HRAppCache.get("epa");
                epaCache.put(ObjEvaluationUtils.getCalculateKey(parentPageId), "false");
                throw exce;
            }

        } else if (HRStringUtils.equals(name, SOECOMBO)) {
            // The value is a plain-number string from the dropdown, e.g. "7.50" becomes soe 7.50;
            // setting soe then runs the soe branch, which writes the same value back to soecombo.
            String soeComboVal = (String) changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // A null or blank choice clears soe.
            if (soeComboVal == null || HRStringUtils.isBlank(soeComboVal)) {
                getModel().setValue("soe", null, rowIndex);
            } else {
                getModel().setValue("soe", new BigDecimal(soeComboVal), rowIndex);
            }

        } else if (HRStringUtils.equals(name, "qualityres")) {
            //定性结果校验
            NumberValidateUtils.opValidateEntryQualityRes(this.getView(), changeData);
        } else if (HRStringUtils.equals(name, "ssr")) {
            cacheSsrData();
        }
    }

    /**
     * Builds the tag from the row index and the value's toString, so 7.5 and 7.50 give different
     * tags.
     */
    private String getTipsTag(int rowIndex, BigDecimal newValue) {
        String showTipsTag = "";
        if (newValue == null) {
            showTipsTag = "soe" + rowIndex;
        } else {
            showTipsTag = "soe" + rowIndex + newValue.toString();
        }
        return showTipsTag;
    }

    /**
     * After an operation: syncindicator pushes the current rows' indicator info through the
     * service, submitvalid checks the area's required fields, and save refreshes the view, sends
     * it through the parent and hides the success message.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "syncindicator":
                final DynamicObjectCollection recordEntry = this.getModel().getEntryEntity("entryentity");
                ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                // The whole row collection is passed, and the last argument is null.
                APP_SERVICE.syncIndicatorInfo(recordEntry, AreaRegEnum.PLUS_MINUS_AREA, null);
                break;
            case "submitvalid":
                ObjEvaluationUtils.validateAreaMustEnterField(this.getView(), args);
                break;

            case "save":
                this.getView().updateView();
                this.getView().updateView("entryentity");
                IFormView parentView = this.getView().getParentView();
                // The child view is sent through its parent after both refreshes, so the refreshed
                // header and grid are included.
                parentView.sendFormAction(this.getView());
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null && operationResult.isSuccess()) {
                    // Only a successful result has its message hidden; failures still show theirs.
                    operationResult.setShowMessage(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds rows for a new record. It works out which indicator ids this task evaluates from the
     * merge parameters, loads those indicators, and seeds the rows either from the indicators
     * themselves at the first node and role or from earlier records otherwise. taskMap collects
     * task id to indicator ids for the cross-record query, and with no merge parameters
     * crossIndicatorIds stays empty.
     */
    private void initIndicatorEntry(FormShowParameter parameter) {
        IPageCache pageCache = this.getPageCache();
        Long areaId = (Long) parameter.getCustomParam("area");
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        List<Long> crossIndicatorIds = new ArrayList<>(10);
        String mergeTaskIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskIds");
        String mergeTaskIndsStr = (String) this.getView().getFormShowParameter().getCustomParam("mergeTaskInds");
        Map<Long, List<Long>> taskMap = new HashMap<>(16);
        List<Long> mergeTaskIds;
        Map<Long, Map<Long, List<Long>>> mergeTaskInds;
        Map<Long, List<Long>> areaRegIndicaItemMap;
        //合并指标情况
        if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
            mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
            mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) JSON.parseObject(mergeTaskIndsStr, Map.class);
            // With several tasks, only the current task's ids go into crossIndicatorIds while
            // taskMap keeps every task's ids. For example tasks {7: {A: [1, 2]}, 8: {A: [3]}},
            // area A and current task 7 give crossIndicatorIds [1, 2] and taskMap {7: [1, 2], 8:
            // [3]}.
            if (mergeTaskInds.size() > 1) {
                pageCache.put("mergeTaskCache", "true");
                for (int j = 0; j < mergeTaskIds.size(); j++) {
                    Long taskItemId = mergeTaskIds.get(j);  //任务ID
                    areaRegIndicaItemMap = mergeTaskInds.get(taskItemId);
                    if (areaRegIndicaItemMap.containsKey(areaId)) {  //区域一致
                        List<Long> areaIndItemList = areaRegIndicaItemMap.get(areaId);
                        if (areaIndItemList != null) {
                            if (taskItemId.equals(taskId)) {
                                crossIndicatorIds.addAll(areaIndItemList);
                            }
                            List<Long> indicatorIds = taskMap.get(taskItemId) == null ? new ArrayList<>(10) : taskMap.get(taskItemId);
                            indicatorIds.addAll(areaIndItemList);
                            taskMap.put(taskItemId, indicatorIds);
                        }
                    }
                }
            } else {
                // A single-task map must contain an entry for the current task.
                Map<Long, List<Long>> areaIndicaMap = mergeTaskInds.get(taskId);
                List<Long> areaIndItemList = areaIndicaMap.get(areaId);
                if (areaIndItemList != null) {
                    crossIndicatorIds.addAll(areaIndItemList);
                }
                taskMap.put(taskId, crossIndicatorIds);
            }
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // The query also receives the cross-evaluation flag and the id list, which may be empty.
        DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaId, AreaRegEnum.PLUS_MINUS_AREA, isCrossEval(), crossIndicatorIds);
        boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
        // At the first node and role the rows start from indicator values with an empty score.
        if (firstNodeAndRole) {
            addEntryRowAndSetInitData(indicatorDys);
        } else {
            Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
            Map<Long, DynamicObject> indEvalScoreRecordMap = new HashMap<>(16);
            // Previous-role records are used when neither this evaluation nor the previous role
            // node is cross.
            if (!isCrossEval() && !ObjEvaluationUtils.isPreRoleNodeIsCross(getView(), taskId)) {
                //查询前一角色最后任务的评估记录
                indEvalRecordMap = APP_SERVICE.queryIndicatorEvalRecordOfPreRoleLastTask(taskId, AreaRegEnum.PLUS_MINUS_AREA);
                indEvalScoreRecordMap = APP_SERVICE.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId, AreaRegEnum.PLUS_MINUS_AREA);
            } else {
                // A non-cross evaluation that reaches here rebuilds taskMap with only this task
                // and the loaded indicator ids; a cross evaluation keeps the taskMap built from
                // the merge parameters.
                if (!isCrossEval()) {
                    taskMap = new HashMap<>(16);
                    List<Long> indicatorIdList = new ArrayList<>(10);
                    if (indicatorDys != null) {
                        for (DynamicObject indicatorDy : indicatorDys) {
                            if (indicatorDy == null || indicatorDy.getPkValue() == null || indicatorDy.getLong("id") == 0L) {
                                continue;
                            }
                            long indicatorDyPkValue = indicatorDy.getLong("id");
                            indicatorIdList.add(indicatorDyPkValue);
                        }
                    }
                    taskMap.put(taskId, indicatorIdList);
                }
                // A null result leaves both maps empty, so rows get a null score and date and
                // empty texts.
                IndicatorEvalRecordBo evalRecordBo = APP_SERVICE.queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.PLUS_MINUS_AREA);
                if (evalRecordBo != null) {
                    indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                    indEvalScoreRecordMap = evalRecordBo.getScoreEvalRecordMap();
                }
            }
            addEntryRowAndSetInitData(indicatorDys, indEvalRecordMap, indEvalScoreRecordMap);
        }
    }

    /**
     * Creates one row per valid indicator (non-null, with a primary key and a non-zero id) in a
     * single batch. Each row gets the indicator key, a null soe, realfinishdate from the
     * indicator, and qualityres and finishdesc from the indicator with null written as "". When no
     * indicator qualifies, nothing is created or redrawn.
     */
    public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indicator");
        vs.addField("soe");
        vs.addField("realfinishdate");
        vs.addField("qualityres");
        vs.addField("finishdesc");
        for (DynamicObject indicator : indicatorDys) {
            if (indicator == null || indicator.getPkValue() == null || indicator.getLong("id") == 0L) {
                continue;
            }
            Object soe = null;
            Object realfinishdate = indicator.get("realfinishdate");
            Object qualityres = indicator.get("qualityres") == null ? "" : indicator.get("qualityres");
            Object finishdesc = indicator.get("finishdesc") == null ? "" : indicator.get("finishdesc");
            // Values must follow the addField order above: indicator, soe, realfinishdate,
            // qualityres, finishdesc.
            vs.addRow(new Object[]{
                    indicator.getPkValue(), soe, realfinishdate, qualityres, finishdesc});
        }
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // All rows are created at once between beginInit and endInit, and the grid is redrawn
            // afterwards.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Same row layout as the single-argument overload, but the values come from earlier records. A
     * finish record supplies realfinishdate, qualityres and finishdesc as they are, even when
     * null, and a score record supplies soe. An indicator with no record gets a null date and
     * score and empty texts.
     */
    public void addEntryRowAndSetInitData(DynamicObject[] indicatorDys, Map<Long, DynamicObject> indEvalRecordMap, Map<Long, DynamicObject> indEvalScoreRecordMap) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indicator");
        vs.addField("soe");
        vs.addField("realfinishdate");
        vs.addField("qualityres");
        vs.addField("finishdesc");
        for (DynamicObject indicator : indicatorDys) {
            if (indicator == null || indicator.getPkValue() == null || indicator.getLong("id") == 0L) {
                continue;
            }
            Object soe = null;
            Object realfinishdate = null;
            Object qualityres = "";
            Object finishdesc = "";
            if (indEvalRecordMap != null) {
                DynamicObject finishRecord = indEvalRecordMap.get(indicator.getPkValue());
                if (finishRecord != null) {
                    realfinishdate = finishRecord.get("realfinishdate");
                    // Unlike the first-node overload, null texts from the record are not replaced
                    // with "".
                    qualityres = finishRecord.get("qualityres");
                    finishdesc = finishRecord.get("finishdesc");
                }
            }
            if (indEvalScoreRecordMap != null) {
                DynamicObject soeRecord = indEvalScoreRecordMap.get(indicator.getPkValue());
                if (soeRecord != null) {
                    soe = soeRecord.get("soe");
                }
            }
            vs.addRow(new Object[]{
                    indicator.getPkValue(), soe, realfinishdate, qualityres, finishdesc});
        }
        int count = vs.getCount();
        if (count > 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Row clicks go to entryRowClick, and clicks on the two vector controls go to click.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        this.addClickListeners(new String[]{"collapsevector", "expandvector"});
    }

    /*展开、收起区域*/
    @Override
    public void click(EventObject evt) {
        // Switches between collapsed and expanded: collapsing hides the grid and its collapse
        // control and shows expandvector, and expanding does the reverse.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "collapsevector":
                this.getView().setVisible(Boolean.FALSE, new String[]{"entryentity", "collapsevector"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"expandvector"});
                break;
            case "expandvector":
                this.getView().setVisible(Boolean.TRUE, new String[]{"entryentity", "collapsevector"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"expandvector"});
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Stores confid in the parent view's page cache, then opens the indicator detail for the
        // clicked row when the source is entryentity.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        String areaMarker = (String) this.getView().getFormShowParameter().getCustomParam("areaMarker");
        // confid must be present, since it is turned into a string here.
        this.getView().getParentView().getPageCache().put("confId", confId.toString());
        if (HRStringUtils.equals("entryentity", entryGrid.getKey())) {
            IFormView view = getView();
            AreaRegEnum indctrArea = AreaRegEnum.PLUS_MINUS_AREA;
            IndicatorDetailUtils.showIndicatorDetailWithCoTask(entryGrid, view, indctrArea, areaMarker);
        }
    }

    /**
     * Intercepts save and recalculate. A save flagged BACKEN_SAVE first recalculates ssr. For a
     * merged record the service saves the data, the rows are refreshed and relocked, and the
     * platform save is cancelled. Otherwise every row is marked as changed; in edit status with no
     * primary key, an existing record for this task and area is replaced through the service,
     * which also cancels the platform save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        switch (operateKey) {
            case "save":
                // Defaults to "false" when the option lacks the variable.
                String backenSave = source.getOption().getVariableValue("BACKEN_SAVE", "false");
                if ("true".equals(backenSave)) {
                    Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
                    BigDecimal taskWeight = ObjEvaluationUtils.queryTaskWeight(getPageCache(), taskId);
                    ObjEvaluationUtils.repeatCaluateSsr(this.getView(), taskWeight);
                }
                // mergeTaskCache is set by initIndicatorEntry or setInitEntryFields when several
                // tasks are merged.
                String mergeTaskCache = this.getView().getPageCache().get("mergeTaskCache");
                if (!HRStringUtils.isEmpty(mergeTaskCache)) {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    //加减分区域评价单据
                    DynamicObject addSubAreaRecordObj = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
                    String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
                    String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
                    //合并指标情况
                    if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
                        List<Long> mergeTaskIds = (List<Long>) JSON.parseObject(mergeTaskIdsStr, List.class);
                        Map<Long, Map<Long, List<Long>>> mergeTaskInds = (Map<Long, Map<Long, List<Long>>>) JSON.parseObject(mergeTaskIndsStr, Map.class);
                        // The service saves the whole data entity, including rows that belong to
                        // every merged task.
                        APP_SERVICE.saveMergeAddSubAreaRecord(addSubAreaRecordObj);
                        this.getView().updateView("entryentity");
                        setNotEditRowOfCross();
                        IFormView parentView = this.getView().getParentView();
                        parentView.sendFormAction(this.getView());
                    }
                    // Cancellation happens whenever mergeTaskCache is set, whether or not the
                    // service save ran.
                    args.setCancel(true);
                } else {
                    // Sets the dirty and business-change flags to Integer.MAX_VALUE as the first
                    // flag word on the header and on each row, and stamps indmodifytime, so the
                    // save treats every row as changed even if nobody edited it.
                    long max = Integer.MAX_VALUE;
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    dataEntity.getDataEntityState().setDirtyFlags(new long[]{max});
                    dataEntity.getDataEntityState().setBizChangeFlags(new long[]{max});
                    DynamicObjectCollection recordEntry = dataEntity.getDynamicObjectCollection("entryentity");
                    if (recordEntry != null) {
                        Date currDate = new Date();
                        for (int i = 0; i < recordEntry.size(); i++) {
                            DynamicObject dynamicObject = (DynamicObject) recordEntry.get(i);
                            dynamicObject.set("indmodifytime", currDate);
                            dynamicObject.getDataEntityState().setDirtyFlags(new long[]{max});
                            dynamicObject.getDataEntityState().setBizChangeFlags(new long[]{max});
                        }
                    }
                    // 编辑状态且无主键时，若已存在区域记录，则先删除再保存
                    OperationStatus status = this.getView().getFormShowParameter().getStatus();
                    // In edit status with no primary key, an existing record for this task and
                    // area is deleted and this entity saved through the service instead, and the
                    // platform save is skipped. With no existing record, the normal save proceeds.
                    if (OperationStatus.EDIT == status) {
                        Long pkValue = (Long) this.getView().getModel().getDataEntity().getPkValue();
                        if (pkValue == null || 0L == pkValue) {
                            Long areaId = (Long) this.getView().getFormShowParameter().getCustomParam("area");
                            Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
                            if (APP_SERVICE.isExistsAreaRecordByTaskAndAreaId(taskId, areaId, AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                                APP_SERVICE.deleteAreaRecordByTaskAndAreaId(taskId, areaId, AssessRuleConstants.PLUS_MINUS_AREA_PK);
                                APP_SERVICE.saveAreaRecord(dataEntity, AssessRuleConstants.PLUS_MINUS_AREA_PK);
                                args.setCancel(true);
                            }
                        }
                    }

                }
                break;
            // Recalculation happens before the operation runs, using the values passed in its
            // option.
            case "recalculate":
                this.reCalculateIndScore(source);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the header ssr, with null written as 0, as a plain string under both
     * SSR_SCORE_AFTERBING and ssrCacheValue, so the two keys hold the same value after every call.
     * For example 1.5E+1 is stored as "15".
     */
    private void cacheSsrData() {
        BigDecimal ssr = this.getModel().getDataEntity().getBigDecimal("ssr");
        if (ssr == null) {
            ssr = BigDecimal.ZERO;
        }
        this.getView().getPageCache().put("SSR_SCORE_AFTERBING", ssr.toPlainString());
        this.getView().getPageCache().put("ssrCacheValue", ssr.toPlainString());
    }

    /**
     * Implemented empty, so nothing happens after a base-data field binds.
     */
    @Override
    public void afterBindingData(AfterBindingDataEvent afterBindingDataEvent) {

    }

    /**
     * Writes the area's score-system id and maximum score, only when a score system is set, and
     * always the plus and minus limits (possibly null) into the show parameter's custom params.
     */
    private void initRecalculateParameter(FormShowParameter formShowParameter, DynamicObject conf) {
        DynamicObject scoreSystemDy = conf.getDynamicObject("scoresystem");
        if (scoreSystemDy != null) {
            long areaScoreSystemId = scoreSystemDy.getLong("id");
            BigDecimal maxScore = scoreSystemDy.getBigDecimal("maxscore");
            formShowParameter.setCustomParam("areaScoreSystemId", areaScoreSystemId);
            formShowParameter.setCustomParam("areaMaxScore", maxScore);
        }
        // The limits are copied even when null.
        BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
        BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
        formShowParameter.setCustomParam("plusLimit", plusLimit);
        formShowParameter.setCustomParam("minusLimit", minusLimit);
    }

    /**
     * Only when the area configuration has ispartin set. It shares out the total soe passed in the
     * operation option across rows in order, giving each row up to its indicator's addscoremax
     * until the total is used up. Remaining rows, and every row when the total is zero or
     * negative, get 0. For example a total of 12 with maxima 5, 5 and 5 gives 5, 5 and 2.
     */
    private void reCalculateIndScore(AbstractOperate source) {
        // The recalculate marker is set at the start and cleared again only inside the ispartin
        // branch.
        this.getPageCache().put("recalculate", "1");
        OperateOption operateOption = source.getOption();
        String isPartInStr =  this.getPageCache().get("isPartInStr");
        if (HRStringUtils.equals(isPartInStr, "true")) {
            String soe = operateOption.getVariableValue("soe");
            // An absent option counts as 0, which sets every row to 0.
            if (HRStringUtils.isEmpty(soe)) {
                soe = "0";
            }
            BigDecimal soeBig = new BigDecimal(soe);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

            if (entryEntity != null && entryEntity.size() > 0) {
                String scaleTypeStr =  (String) this.getView().getFormShowParameter().getCustomParam("scaletype");
                int scale =
                        ObjEvaluationUtils.getScale(this.getView());
                // The scaletype parameter must map to a ScalaTypeEnum; its type is used as the
                // rounding mode when scaling each row.
                int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
                boolean isOverScore = soeBig.compareTo(BigDecimal.ZERO) > 0;
                int rowIndex = 0;
                for (DynamicObject entryDy : entryEntity) {
                    DynamicObject indicator = entryDy.getDynamicObject("indicator");
                    BigDecimal indScoreUpperLimit = indicator.getBigDecimal("addscoremax") == null ? BigDecimal.ZERO : indicator.getBigDecimal("addscoremax");
                    BigDecimal newSoe = null;
                    // A row gets a share only while the remaining total is positive; once it is
                    // used up, later rows get 0.
                    if (isOverScore && soeBig.compareTo(BigDecimal.ZERO) > 0) {
                        if (soeBig.compareTo(indScoreUpperLimit) <= 0) {
                            newSoe = soeBig;
                        } else {
                            newSoe = indScoreUpperLimit;
                        }
                        // Whatever remains of the total carries over to the next row.
                        soeBig = soeBig.subtract(newSoe);
                    } else {
                        newSoe = BigDecimal.ZERO;
                    }
                    // setScale(int, int) rounds with the form's scale and takes scaleType as a
                    // BigDecimal rounding-mode constant.
                    newSoe = newSoe.setScale(scale, scaleType);
                    if (newSoe != null) {
                        this.getModel().setValue("soe", newSoe, rowIndex);
                    }
                    rowIndex++;
                }
                this.getView().updateView("entryentity");
            }
            // Clearing the marker here runs only when ispartin is true.
            this.getPageCache().put("recalculate", null);
        }
    }

}
