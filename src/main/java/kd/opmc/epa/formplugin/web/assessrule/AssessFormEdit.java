/*
 * Drives a two-tab wizard for editing an assessment form rule: tab 1 holds the base fields, and
 * tab 2 embeds one child form per configured area (employee info, each row of the areaconfentry
 * entry, and the summary area). Wizard state lives in the page cache under keys such as
 * "wizardTabIndex", "sumshowap", "isClickNext", "copyInitFlag", "scoreCalcWayOldCacheVal" and
 * "nameSet", so later events can read it. Child forms report edits through closedCallBack, which
 * writes working ids into the fields ending in "new" (areaconfnew, sumconfnew, empinfoconfnew).
 * saveTempValue copies those ids into the persisted fields (areaconf, sumconf, empinfoconf) before
 * save, submit or confirm runs. Changing the score calculation way reshapes the visible controls
 * and, once the user confirms, rewrites the stored normal-area configs; in copy mode every
 * referenced area config is duplicated the first time the user moves to the next tab.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTabConstants;
import kd.opmc.epa.common.enums.assessrule.AreaWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * description: 评估表单编辑
 */
public class AssessFormEdit extends HRDataBaseEdit implements TabSelectListener, RowClickEventListener, IDataModelListener,
        AssessRuleConstants, AssessTabConstants {
    private static final Log LOGGER = LogFactory.getLog(AssessFormEdit.class);

    private static final String EPA_PLUS_MINUS_CONF_VALIDATE = "epa_plusminusconfvalidate";

    /**
     * Field key of the effective date, which afterBindData sets to today's date unless a history
     * version is being shown.
     */
    private static final String BSED = "bsed";
    /**
     * Custom show-parameter key whose value selects a view mode; SHOW_HIS_VERSION and
     * "insertdata_his" are the two values this class tests for.
     */
    private static final String OPTION = "option";
    /**
     * When OPTION carries this value, the stored effective date is kept and the enable and disable
     * toolbar buttons are hidden.
     */
    private static final String SHOW_HIS_VERSION = "showhisversion";
    private static final String BAR_DISABLE = "bar_disable";
    private static final String BAR_ENABLE = "bar_enable";

    /**
     * Normal-area and sum-area configs list their fields in an "entryentity" collection keyed by
     * "areafield.id"; these ids are matched against it and swapped, appended or removed when the
     * score calculation way changes.
     */
    private static final long SUM_AREA_FIELD_ID = 1539747497394589696L;     // 汇总区_绩效得分 的basedataid
    private static final long WEIGHT_AREA_FIELD_ID = 1539295507585707008L;  // 指标区_绩效得分
    /**
     * copySumConfArea removes entries with this field id from a copied sum config when the form
     * has no summary performance level selected.
     */
    private static final long OLE_ID = 1539882034862772224L;     // 汇总区_绩效等级 的basedataid

    /**
     * Shared across sessions and servers, so a value written by one page can be read by another.
     * afterDoOperation writes "2" under boid + "-" + userId + "wizardTabIndex" after
     * insertdata_his; afterBindData reads the same pattern built from the "currentDataId"
     * parameter, opens tab 2 and then removes the entry so it is consumed only once.
     */
    private static final DistributeSessionlessCache CUSTOM_REGION_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion"));

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // parentView is null when the form is opened on its own, and in that case the toolbar
        // stays visible.
        IFormView parentView = getView().getParentView();
        //嵌入方案或活动页面时隐藏工具栏
        if (parentView != null && ("epa_scheme".equals(parentView.getEntityId()) || "epa_activity".equals(parentView.getEntityId()))){
            getView().setVisible(false, new String[]{"tbmain"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The tab listener is what makes tabSelected run. Navigation itself does not happen here:
        // bar_last and bar_next run as operations, and afterDoOperation moves between tabs only
        // after they succeed.
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        this.addClickListeners("bar_last", "bar_next", "addarea", "bar_save");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With auditing off, the status is forced to "A" before the form closes. Afterwards the
        // dirty flags on "status" and "sumconfnew" are cleared, so these two values, which the
        // code sets itself, do not count as business changes on their own when the close check
        // runs.
        super.beforeClosed(e);
        String formId = getView().getModel().getDataEntityType().getName();
        boolean audit = HRBaseDataConfigUtil.getAudit(formId);
        //未启用审核时，退出前将状态设置为A
        if (!audit) {
            this.getModel().setValue("status", "A");
        }
        //清除状态字段和汇总区配置字段的脏标记
        List<IDataEntityProperty> dirtyProperties = this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
        // Only the business-changed flag is reset for each matching property; the values
        // themselves stay in the model.
        for (IDataEntityProperty property : dirtyProperties) {
            if (HRStringUtils.equals(property.getName(), "status")) {
                int ordinal = property.getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
            }
            if (HRStringUtils.equals(property.getName(), "sumconfnew")) {
                int ordinal = property.getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
            }
        }
    }

    /**
     * bindData 加载数据/处理页签/按钮显示
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The steps run in order and the last setDataChanged(false) depends on that order: every
        // setValue before it marks the model dirty, so clearing the flag last makes a freshly
        // opened form count as unchanged.
        super.afterBindData(e);
        //1.激活第一个页签
        IPageCache iPageCache = getPageCache();
        // The cache entry and the active tab have to agree, because showTabButton, next and last
        // all read the index from the cache rather than from the Tab control.
        iPageCache.put("wizardTabIndex", "1");
        activeTab(Integer.parseInt("1"));
        // For the two insert-history actions the form is flagged with isfromchange "1", and
        // number, score calculation way, precision and scale type are locked so an inserted
        // version keeps them.
        String hisAction = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        if (HRStringUtils.equals("open_insert_data_page", hisAction) || HRStringUtils.equals("open_insert_new_data_page", hisAction)) {
            getModel().setValue("isfromchange", "1");
            getView().setEnable(Boolean.FALSE, new String[]{"number", "scorecalcway", "numaccuracy", "scaletype"});
        }
        if (HRStringUtils.equals("modify_data_page", hisAction)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_revise"});
        }
        //2.加载按钮
        showTabButton();
        //3.设置生效日期，若是查询历史版本则不需要，默认带入当天
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        // The date is truncated to midnight. Only history views skip this step, so every other
        // open overwrites any stored effective date with today.
        if (!HRStringUtils.equals(option, SHOW_HIS_VERSION)) {
            this.getModel().setValue(BSED, HRDateTimeUtils.truncateDate(new Date()));
        }
        //4.切换控件属性
        showControlByScoreCalWay();

        // The score limit fields are shown only when evasumlimit equals the appoint-sum-limit
        // value. Their mandatory state is handled separately in updateMustInputAndValueByExceed.
        this.getView().setVisible(EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit")), new String[]{"limitminscore", "limitmaxscore"});

        //5.新增数据模板，历史查询赋值
        if (HRStringUtils.equals("open_insert_data_page", hisAction)) {
            this.getView().setEnable(true, new String[]{"evasumlimit", "limitmaxscore", "limitminscore"});
            String key = getView().getFormShowParameter().getCustomParams().get("currentDataId") + "-" + UserServiceHelper.getCurrentUserId() + "wizardTabIndex";
            if ("2".equals(CUSTOM_REGION_CACHE.get(key))) {
                Tab tab = this.getControl("tabap");
                tab.activeTab("areapageap");
                CUSTOM_REGION_CACHE.remove(key);
            }
        }
        //6.取消dataChanged属性
        this.getModel().setDataChanged(false);
        // Builds the "nameSet" cache from the current area configs before tips are initialised.
        setNameHashSet();
        //7.初始化tips
        initTips();
    }

    /**
     * Collects the custom names of every area config in the form, plus the summary area name, and
     * stores them in the page cache under "nameSet" as HashSet.toString(), for example "[Area A,
     * Area B]". The summary name comes from sumconfnew when that id is positive and otherwise from
     * sumconf. When neither is positive, nothing is written and any earlier "nameSet" value stays.
     */
    private void setNameHashSet() {
        /*
         * 名称重复性校验
         * */
        HashSet<String> nameHashSet = Sets.newHashSet();
        DynamicObjectCollection dynamicObjectCollection = getView().getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");
        getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_customarea", "epa_customareaconf");              //自定义区
        getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_normindctrarea", "epa_normalconf");            //常规指标区
        getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_plusminusarea", "epa_plusminusconf");          //加减分项区
        getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_attacharea", "epa_attachconf");                //附件区

        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");
        long sumConfNewId = this.getModel().getDataEntity().getLong("sumconfnew");
        if (sumConfNewId > 0) {
            DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfNewId);
            nameHashSet.add(sumConfDynObj.getString("areacustname"));
            this.getView().getPageCache().put("nameSet", nameHashSet.toString());
            return;
        }
        long sumConfId = this.getModel().getDataEntity().getLong("sumconf");
        if (sumConfId > 0) {
            DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
            nameHashSet.add(sumConfDynObj.getString("areacustname"));
            this.getView().getPageCache().put("nameSet", nameHashSet.toString());
        }
    }

    private void getAreaCustomName(HashSet<String> nameHashSet, DynamicObjectCollection dynamicObjectCollection, String number, String entityName) {
        // Rows of the given registry number use their positive areaconfnew ids. Only when no row
        // of that type has one does the method fall back to areaconf. Example: two normal-area
        // rows with areaconfnew 0 and 55 give [55], and the first row's areaconf is not read.
        List<Long> idList = dynamicObjectCollection.stream().filter(dynamicObject1 -> dynamicObject1.getString("areareg.number").equals(number)).map(dynamicObject1 -> dynamicObject1.getLong("areaconfnew")).filter(id -> id > 0).collect(Collectors.toList());
        if (idList.isEmpty()) {
            idList = dynamicObjectCollection.stream().filter(dynamicObject1 -> dynamicObject1.getString("areareg.number").equals(number)).map(dynamicObject1 -> dynamicObject1.getLong("areaconf")).collect(Collectors.toList());
        }
        HRBaseServiceHelper epaNormalServiceHelper = new HRBaseServiceHelper(entityName);
        // Only the areacustname column is queried. Names from area configs are trimmed before they
        // are added to the set.
        DynamicObject[] ids = epaNormalServiceHelper.query("areacustname", new QFilter("id", "in", idList).toArray());
        for (DynamicObject dynamicObject : ids) {
            nameHashSet.add(dynamicObject.getString("areacustname").trim());
        }
    }

    private void showTabButton() {
        IPageCache iPageCache = this.getPageCache();
        // The index is the string "1" or "2" that setTabIndex, next and last write; any other
        // value leaves the buttons as set above.
        String index = iPageCache.get("wizardTabIndex");
        // 审批取消提交按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_unsubmit"});

        // his dataaction 隐藏停止启用
        String option = (String) this.getView().getFormShowParameter().getCustomParam(OPTION);
        if (HRStringUtils.equals(option, SHOW_HIS_VERSION)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_DISABLE, BAR_ENABLE});
        }
        // Submit and unsubmit are hidden first on every call, and each tab method then adjusts the
        // remaining buttons for its own page.
        switch (index) {
            case "1":
                tabOneShowView();
                break;
            case "2":
                tabTwoShowView();
                break;
        }
    }

    private void tabOneShowView() {
        DynamicObject dynamicObject = getModel().getDataEntity();
        // Statuses "A" and "B" get wizard navigation (Next only on tab 1). Any other status gets
        // the plain exit button with all navigation hidden.
        if (HRStringUtils.equals("A", dynamicObject.getString("status")) || HRStringUtils.equals("B", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_unsubmit", "bar_last_btn", "exit", "bar_save", "tblclosehis"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_next_btn"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"exit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_next_btn", "bar_last_btn", "tblclosehis", "bar_last_btn_his", "bar_next_btn_his"});
        }
        // In insertdata_his mode with status "A", the normal Next button is replaced by a
        // dynamically built "bar_next_btn_his". Its operation key is bar_next, so afterDoOperation
        // still routes it to next().
        if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam(OPTION), "insertdata_his") && HRStringUtils.equals("A", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_last_btn", "bar_last_btn_his", "bar_next_btn"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_next_btn_his"});
            //动态添加下一页
            Container tbmain = (Container) this.getView().getControl("tbmain");
            // The page-cache flag "bar_next_btn_his" = "1" ensures the button is inserted at
            // position 0 of tbmain only once per page, no matter how often tab 1 is shown again.
            if (tbmain != null && !HRStringUtils.equals("1", getPageCache().get("bar_next_btn_his"))) {
                List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
                BarItemAp refreshBtn = new BarItemAp();
                refreshBtn.setKey("bar_next_btn_his");
                refreshBtn.setName(new LocaleString(ResManager.loadKDString("下一步", "AssessFormEdit_0", "opmc-epa-formplugin")));
                refreshBtn.setOperationKey("bar_next");
                items.add(refreshBtn.createControl());
                tbmain.insertControls(0, items);
                this.getView().getPageCache().put("bar_next_btn_his", "1");
            }
        }
    }

    private void tabTwoShowView() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        // On tab 2, statuses "A" and "B" show Previous and Save and hide every other wizard
        // button. Save is hidden again in insertdata_his mode, because that mode saves through its
        // own operation.
        if (HRStringUtils.equals("A", dynamicObject.getString("status")) || HRStringUtils.equals("B", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_unsubmit", "bar_next_btn", "exit", "tblclosehis", "bar_last_btn_his", "bar_next_btn_his"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_last_btn", "bar_save"});
            if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam(OPTION), "insertdata_his")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"exit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_next_btn", "bar_last_btn", "tblclosehis", "bar_last_btn_his", "bar_next_btn_his"});
        }
        // Same pattern as tab 1: a dynamic "bar_last_btn_his" with operation key bar_last is added
        // once, guarded by its own page-cache flag, and the regular Previous button is hidden.
        if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam(OPTION), "insertdata_his") && HRStringUtils.equals("A", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_last_btn", "bar_next_btn_his", "bar_next_btn"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_last_btn_his"});
            //动态添加上一页
            Container tbmain = (Container) this.getView().getControl("tbmain");
            if (tbmain != null && !HRStringUtils.equals("1", getPageCache().get("bar_last_btn_his"))) {
                List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
                BarItemAp refreshBtn = new BarItemAp();
                refreshBtn.setKey("bar_last_btn_his");
                refreshBtn.setName(new LocaleString(ResManager.loadKDString("上一步", "AssessFormEdit_1", "opmc-epa-formplugin")));
                refreshBtn.setOperationKey("bar_last");
                items.add(refreshBtn.createControl());
                tbmain.insertControls(0, items);
                this.getView().getPageCache().put("bar_last_btn_his", "1");
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        // Runs before the save and confirm-change toolbar items. initDefaultConf runs first so
        // that a form saved without ever opening tab 2 still gets default employee-info, summary,
        // normal and plus-minus configs.
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey) || HRStringUtils.equals("confirmchange", opKey)) {
            initDefaultConf();

            boolean isExistNormalAreaOrSubAreaConf = false;
            DynamicObjectCollection areaConfEntry = this.getModel().getEntryEntity("areaconfentry");
            if (!CollectionUtils.isEmpty(areaConfEntry)) {
                for (DynamicObject areaConf : areaConfEntry) {
                    Long areaRegId = areaConf.getLong("areareg.id");
                    // The scan stops at the first row whose area registry id is 2 or 3. Finding
                    // such a row makes the area check below apply even when the bypass parameter
                    // is "1".
                    if (areaRegId == 2L || areaRegId == 3L) {
                        isExistNormalAreaOrSubAreaConf = true;
                        break;
                    }
                }
            }

            // 1. 获取绩效参数配置
            PerfParamConfigApplicationService perfParamConfAppService = getPerfParamConfAppService();
            // 1.1 如果key -> EPA_PASSFORMVALIDATE 存在，且value=1 则不阻止
            String isPassValidate = perfParamConfAppService.getPerfCustomerParamConfig("EPA_PASSFORMVALIDATE");
            // checkAreaConfEntry shows the error itself and returns true only when the parameter
            // is not "1" and the entry is empty. Cancelling here does not return, so the
            // plus-minus check below still runs.
            if ((!isPassValidate.equals("1") || isExistNormalAreaOrSubAreaConf) && checkAreaConfEntry()) {
                evt.setCancel(true);
            }

            // 2. 校验加减分项区是否全为0
            AssessRuleApplicationService assessRuleAppService = getAssessRuleAppService();
            for (DynamicObject row : this.getModel().getEntryEntity("areaconfentry")) {
                Long areaId = (Long) row.getDynamicObject("areareg").getPkValue();
                if (areaId.equals(PLUS_MINUS_AREA_PK)) {
                    // An edited config (areaconfnew) takes precedence over the persisted one.
                    // Example: areaconfnew 0 and areaconf 88 queries config 88.
                    Long areaConfNew = (Long) row.get("areaconfnew") == 0 ?
                            (Long) row.get("areaconf") : (Long) row.get("areaconfnew");
                    DynamicObject plusMinusConfigDy = assessRuleAppService.queryPlusMinusConfigByPk(areaConfNew);
                    boolean plusAndMinusIsZero = valPlusAndMinusIsZero(plusMinusConfigDy);
                    if (plusAndMinusIsZero) {
                        // The click is cancelled and replaced by an OK/Cancel prompt. When the
                        // user accepts, confirmCallBack invokes "save" itself.
                        this.getView().showConfirm(ResManager.loadKDString("加减分项区：可评分值为0（“区域加分上限”和“区域扣分下限”都为0），确定保存？", "AssessFormEdit_2", "opmc-epa-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("PlusMinusConfirmAction", this));
                        evt.setCancel(true);
                        // The page-id cache entry tells beforeDoOperation to turn the later "save"
                        // back into confirmchangenoaudit, so the operation the user first clicked
                        // is the one that runs.
                        if (HRStringUtils.equals("confirmchangenoaudit", opKey)) {
                            this.getPageCache().put(getView().getPageId(), "confirmchangenoaudit");
                        }
                        // Only the first plus-minus area whose limits are both zero prompts; any
                        // further plus-minus rows are not examined.
                        return;
                    }
                }
            }
        }
    }

    /**
     * 下一页
     */
    private void next() {
        // Validation depends on the current tab: tab 2 requires at least one area row and tab 1
        // requires the mandatory base fields. On failure the buttons are refreshed and the index
        // is left unchanged.
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        if (HRStringUtils.equals(index, "2") && checkAreaConfEntry()) {
            showTabButton();
            return;
        }
        if (HRStringUtils.equals(index, "1") && checkTabMustInput()) {
            showTabButton();
            return;
        }
        Integer next = Integer.parseInt(index) + 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        // "isClickNext" = "yes" remains set until the next scorecalcway change, so only a change
        // made after Next has been pressed asks for confirmation in propertyChanged.
        iPageCache.put("isClickNext", "yes");
        activeTab(next);
        showTabButton();
        // Copy mode duplicates the source configs here, once, and the areas are drawn only
        // afterwards so they point at the new copies.
        copyArea();
        drawMiddleAreas();
    }

    private void setTabIndex(String key) {
        IPageCache iPageCache = this.getPageCache();
        // Tab keys other than the two wizard pages leave the cached index untouched.
        switch (key) {
            case "basepageap":
                iPageCache.put("wizardTabIndex", "1");
                break;
            case "areapageap":
                iPageCache.put("wizardTabIndex", "2");
                break;
        }
    }

    /**
     * 上一页
     */
    private void last() {
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        // Going back from tab 2 is blocked by the same area check as Next. Tab 1 fields are not
        // validated on the way back.
        if (HRStringUtils.equals(index, "2") && checkAreaConfEntry()) {
            showTabButton();
            return;
        }
        Integer next = Integer.parseInt(index) - 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        activeTab(next);
        showTabButton();
    }

    /**
     * 校验指标区的正确性
     *
     * @return boolean 是否存在问题
     */
    private boolean checkAreaConfEntry() {
        // 获取绩效参数配置
        PerfParamConfigApplicationService perfParamConfAppService = getPerfParamConfAppService();
        // 如果key -> EPA_PASSFORMVALIDATE 存在，且value=1 则不阻止
        String isPassValidate = perfParamConfAppService.getPerfCustomerParamConfig("EPA_PASSFORMVALIDATE");
        // Returns true when a problem is found. With the EPA_PASSFORMVALIDATE parameter set to "1"
        // it always returns false, even for an empty area entry.
        if (!isPassValidate.equals("1") && this.getModel().getEntryEntity("areaconfentry").size() <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请保留至少1个指标区域。", "AssessFormEdit_3", "opmc-epa-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 校验是否为空
     *
     * @param obj 基础类型，动态类型，多语言
     * @return 是否为空
     */
    private boolean isEmpty(Object obj) {
        // Decides emptiness by type. A base-data object is empty when its id is 0, strings are
        // empty when blank after trimming, and multilingual values are empty when they have no
        // entry or their text is blank. Every other type, including a number 0, counts as filled.
        if (obj == null) {
            return true;
        }

        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id") == 0;
        }
        if (obj instanceof String) {
            return "".equals(obj.toString().trim());

        }
        if (obj instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) obj).isEmpty() || "".equals(obj.toString().trim());
        }
        return false;
    }

    /**
     * 检查页签必录字段是否为空
     *
     * @return true 存在空字段 false 不存在空字段
     */
    private boolean checkTabMustInput() {
        StringBuilder msg = new StringBuilder();
        // Each key in BASE_PAGE_AP_MUST_INPUT gets a field tip. Filled fields get a success tip,
        // which clears any error shown on an earlier pass.
        for (String key : BASE_PAGE_AP_MUST_INPUT) {
            FieldTip nameTip;
            if (isEmpty(this.getModel().getValue(key))) {
                String name = ((IDataEntityProperty) this.getModel().getDataEntityType().getProperties().get(key)).getDisplayName().getLocaleValue();
                // Each empty field adds its quoted display name followed by "、". Example: empty
                // fields A and B build "\"A\"、\"B\"、", and the replace below turns the last
                // separator into "。".
                msg.append(MessageFormat.format("\"{0}\"、", name));
                nameTip = showValidaTip(false, ResManager.loadKDString("值不能为空。", "AssessFormEdit_4", "opmc-epa-formplugin"), key);
            } else {
                nameTip = showValidaTip(true, null, key);
            }
            this.getView().showFieldTip(nameTip);
        }
        if (!HRObjectUtils.isEmpty(msg) && msg.length() > 0) {
            String msgStr = msg.toString();
            msg.replace(msgStr.length() - 1, msgStr.length(), "。");
            this.getView().showErrorNotification(ResManager.loadKDString("请填写{0}", "AssessFormEdit_5", "opmc-epa-formplugin", msg.toString()));
            return true;
        }
        return false;
    }

    /**
     * A success tip carries no text. A failure tip carries msg, which is then shown on the field
     * given by field.
     */
    private FieldTip showValidaTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    private void activeTab(Integer next) {
        Tab tab = (Tab) this.getControl("tabap");
        // Index 1 maps to the base page and 2 to the area page. Any other value leaves the active
        // tab unchanged.
        switch (String.valueOf(next)) {
            case "1":
                tab.activeTab("basepageap");
                break;
            case "2":
                tab.activeTab("areapageap");
                break;
        }
    }

    /**
     * 确定框回调
     *
     * @param event 事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // On Yes, the stored normal-area configs are rewritten for the new way, and the summation
        // way also forces consistentwitharea to "1". On Cancel, the previous value saved in the
        // page cache is restored.
        if ("ScoreCalcWayConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                Object scoreCalcWay = this.getModel().getValue("scorecalcway");
                setNormalConfigDefaultValueAfterConfirm(scoreCalcWay);
                if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                    this.getModel().setValue("consistentwitharea", "1");
                }
            } else {
                String scoreCalcWayOldCacheVal = getPageCache().get("scoreCalcWayOldCacheVal");
                // The restore runs between beginInit and endInit so it does not fire
                // propertyChanged again, which would prompt a second time. updateView is needed
                // because the change made during init does not refresh the control.
                getModel().beginInit();
                this.getModel().setValue("scorecalcway", scoreCalcWayOldCacheVal);
                getModel().endInit();
                this.getView().updateView("scorecalcway");
            }
            // 按得分计算方式刷新控件
            showControlByScoreCalWay();
        }

        // Cancelling resets the flag to "0". That fires propertyChanged again, but
        // changeConsistent only reacts to a change from "0" to "1", so no new prompt appears.
        if ("consistentConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Cancel.equals(event.getResult())) {
                this.getModel().setValue("consistentwitharea", "0");
            }
        }

        if ("PlusMinusConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                // 点击是
                this.getView().invokeOperation("save");
            } else {
                getPageCache().put(getView().getPageId(), "");
            }
        }
    }

    /**
     * 在切换 得分计算方式 且选择确定后，重置常规指标区配置的分值、权重及绩效得分字段
     *
     * @param scoreCalcWay 得分计算方式
     */
    private void setNormalConfigDefaultValueAfterConfirm(Object scoreCalcWay) {
        // Targets only rows of the normal-indicator registry. In copy mode areaconf is read,
        // because copyArea has already pointed it at fresh copies; otherwise the ids come from
        // areaconfnew.
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        Set<Long> normalAreaConfIdSet;
        if(Boolean.TRUE.equals(isCopy)){
            normalAreaConfIdSet = collection.stream()
                    .filter(dynObj -> NORM_INDCTR_AREA_PK == dynObj.getLong("areareg.id"))
                    .map(dynObj -> dynObj.getLong("areaconf"))
                    .collect(Collectors.toSet());
        }else{
            normalAreaConfIdSet = collection.stream()
                    .filter(dynObj -> NORM_INDCTR_AREA_PK == dynObj.getLong("areareg.id"))
                    .map(dynObj -> dynObj.getLong("areaconfnew"))
                    .collect(Collectors.toSet());
        }
        AssessRuleApplicationService assessRuleAppService = getAssessRuleAppService();
        DynamicObject[] normalConfDynObjArr = assessRuleAppService.queryNormalConfigByIds(normalAreaConfIdSet);
        List<DynamicObject> needUpdateDynObjList = new ArrayList<>(10);
        // The registry field records supply the display name and the sequence index for any field
        // entry that gets appended below.
        DynamicObject areaRegFieldBy = assessRuleAppService.getAreaRegFieldBy(WEIGHT_AREA_FIELD_ID);
        DynamicObject sumAreaRegFieldBy = assessRuleAppService.getAreaRegFieldBy(SUM_AREA_FIELD_ID);
        for (DynamicObject dynObj : normalConfDynObjArr) {
            // Weight mode clears weight and area score only when weight is non-zero. It then makes
            // sure the weight-area score field is in the entry list, either by replacing the
            // sum-area field or by appending a visible entry.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                // 1.切换到权重
                // 设置区域分值为0 指标权重为0
                if (dynObj.getBigDecimal("weight").compareTo(BigDecimal.ZERO) != 0) {
                    dynObj.set("weight", BigDecimal.ZERO);
                    dynObj.set("areascore", BigDecimal.ZERO);
                    needUpdateDynObjList.add(dynObj);
                }
                // 检查区域字段中是否有'汇总区_绩效得分'，若有替换成'指标区_绩效得分'，若没有'指标区_绩效得分'则追加
                DynamicObjectCollection confColl = dynObj.getDynamicObjectCollection("entryentity");
                List<Long> areaFieldIds = confColl.stream().map(obj -> obj.getLong("areafield.id")).collect(Collectors.toList());
                boolean needUpdateConf = false;
                for (DynamicObject next : confColl) {
                    // 1.1匹配 汇总区_绩效得分 在规则中替换
                    if (next.getLong("areafield.id") == SUM_AREA_FIELD_ID) {
                        next.set("areafield", WEIGHT_AREA_FIELD_ID);
                        next.set("fieldcustname", areaRegFieldBy.get("name"));
                        // areaFieldIds is a List<Long> and the argument is a long, so Java boxes
                        // it and calls remove(Object): the id value is removed, not an element at
                        // that index.
                        areaFieldIds.remove(SUM_AREA_FIELD_ID);
                        areaFieldIds.add(WEIGHT_AREA_FIELD_ID);
                        needUpdateConf = true;
                    }
                }
                // 1.2不匹配 指标区_绩效得分 在规则中添加
                if (!areaFieldIds.contains(WEIGHT_AREA_FIELD_ID)) {
                    DynamicObjectType entryentityType = confColl.getDynamicObjectType();
                    DynamicObject areaField = new DynamicObject(entryentityType);
                    areaField.set("areafield", WEIGHT_AREA_FIELD_ID);
                    areaField.set("fieldcustname", areaRegFieldBy.get("name"));
                    areaField.set("seq", areaRegFieldBy.getInt("index"));
                    areaField.set("showarea", "1");
                    confColl.add(areaField);
                    needUpdateConf = true;
                }
                if (needUpdateConf) {
                    needUpdateDynObjList.add(dynObj);
                }
            } else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                // 2.切换到平均
                // 设置区域分值为0 、指标权重为0
                dynObj.set("areascore", BigDecimal.ZERO);
                dynObj.set("weight", BigDecimal.ZERO);
                needUpdateDynObjList.add(dynObj);
                // 删除区域字段中的 '汇总区_绩效得分' 和 '指标区_绩效得分'
                boolean needUpdateConf = false;
                DynamicObjectCollection confColl = dynObj.getDynamicObjectCollection("entryentity");
                // The explicit iterator lets entries be removed while iterating without a
                // ConcurrentModificationException.
                Iterator<DynamicObject> iterator = confColl.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    // 2.1 匹配 汇总区_绩效得分 或 指标区_绩效得分 在规则中删除
                    if (next.getLong("areafield.id") == SUM_AREA_FIELD_ID || next.getLong("areafield.id") == WEIGHT_AREA_FIELD_ID) {
                        iterator.remove();
                        needUpdateConf = true;
                    }
                }
                if (needUpdateConf) {
                    needUpdateDynObjList.add(dynObj);
                }
            } else {
                // 3.切换到总和
                // 设置区域分值为0 、指标权重为0
                if (dynObj.getBigDecimal("areascore").compareTo(BigDecimal.ZERO) != 0) {
                    dynObj.set("areascore", BigDecimal.ZERO);
                    dynObj.set("weight", BigDecimal.ZERO);
                    needUpdateDynObjList.add(dynObj);
                }
                // 检查区域字段中是否有'指标区_绩效得分'，若有替换成'汇总区_绩效得分'，若没有'汇总区_绩效得分'则追加
                boolean needUpdateConf = false;
                DynamicObjectCollection confColl = dynObj.getDynamicObjectCollection("entryentity");
                List<Long> areaFieldIds = confColl.stream().map(obj -> obj.getLong("areafield.id")).collect(Collectors.toList());
                for (DynamicObject next : confColl) {
                    // 3.1匹配 指标区_绩效得分 并且替换
                    if (next.getLong("areafield.id") == WEIGHT_AREA_FIELD_ID) {
                        next.set("areafield", SUM_AREA_FIELD_ID);
                        next.set("fieldcustname", sumAreaRegFieldBy.get("name"));
                        areaFieldIds.remove(WEIGHT_AREA_FIELD_ID);
                        areaFieldIds.add(SUM_AREA_FIELD_ID);
                        needUpdateConf = true;
                    }
                }
                // 3.2不匹配 汇总区_绩效得分 添加
                if (!areaFieldIds.contains(SUM_AREA_FIELD_ID)) {
                    DynamicObjectType entryentityType = confColl.getDynamicObjectType();
                    DynamicObject areaField = new DynamicObject(entryentityType);
                    areaField.set("areafield", SUM_AREA_FIELD_ID);
                    areaField.set("fieldcustname", sumAreaRegFieldBy.get("name"));
                    areaField.set("seq", sumAreaRegFieldBy.getInt("index"));
                    areaField.set("showarea", "1");
                    confColl.add(areaField);
                    needUpdateConf = true;
                }
                if (needUpdateConf) {
                    needUpdateDynObjList.add(dynObj);
                }
            }
        }
        // All changed configs are written in one call. A config changed by both the value reset
        // and the field list appears twice in the array.
        assessRuleAppService.updateNormalConfigArr(needUpdateDynObjList.toArray(new DynamicObject[0]));
    }

    /**
     * 属性变化监听
     *
     * @param propertyChangedArgs 属性变化参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change in the set is read, so the handlers assume a single-row change.
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        switch (fieldKey) {
            case "evalway":
                // 评估方式变化监听
                boolean isScore = EvalWayEnum.SCORE == EvalWayEnum.getEvalWay(String.valueOf(changeData.getNewValue()));
                showFieldByEvalWay(isScore);
                break;
            case "numaccuracy":
                // The middle areas are redrawn because each child form received numaccuracy as a
                // parameter when it was opened. setSc then rescales limitmaxratio.
                drawMiddleAreas();
                setSc();
                break;
            case "sumperflevel":
                changeSumPerfLevel(changeData);
                break;
            case "scorecalcway":
                // The prompt is shown only when a value already existed and Next has been pressed
                // since the last change. showConfirm does not wait for the answer, so the lines
                // below run before the user replies.
                if (changeData.getOldValue() != null && "yes".equals(this.getPageCache().get("isClickNext"))) {
                    this.getView().showConfirm(ResManager.loadKDString("切换得分计算方式，评估表单常规指标区的设置将无法恢复，确定切换?",
                            "AssessFormEdit_6", "opmc-epa-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ScoreCalcWayConfirmAction", this));
                } else {
                    showControlByScoreCalWay();
                }
                // 如果是更改为权重分制，指标权重控制需更改
                String scoreCalWay = this.getModel().getDataEntity().getString("scorecalcway");
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay)) {
                    // Switching to weight mode sets the indicator weight rule to the "indicator
                    // weights equal area weight" value straight away, before the confirmation is
                    // answered.
                    this.getModel().setValue("indweightctrl", IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_AREA_WEIGHT.getValue());
                }
                if (changeData.getOldValue() != null) {
                    // The previous value is kept so that a Cancel in confirmCallBack can restore
                    // it, and so that copyNormalAreaExcludeScoreSystem knows the way was changed
                    // on this page.
                    this.getPageCache().put("scoreCalcWayOldCacheVal", changeData.getOldValue().toString());
                }
                this.getPageCache().remove("isClickNext");
                break;
            case "evasumlimit":
                updateMustInputAndValueByExceed();
                break;
            case "issupcalcsum":
                if (!this.getModel().getDataEntity().getBoolean("issupcalcsum")) {
                    // Turning summary calculation off clears the summary performance level, which
                    // in turn fires changeSumPerfLevel.
                    this.getModel().setValue("sumperflevel", null);
                }
                break;
            case "consistentwitharea":
                changeConsistent(changeData);
                break;
            case "hasnotscore":
                hasNotScoreChange(changeData.getNewValue());
                break;
        }
    }


    private void setSc() {
        int numAccuracy = 0;
        String numAccuracyStr = getModel().getDataEntity().getString("numaccuracy");
        // A value that is not an integer is logged and the scale falls back to 0.
        try {
            numAccuracy = numAccuracyStr == null ? 0 : Integer.parseInt(numAccuracyStr);

        } catch (Exception e) {
            LOGGER.error(e);
        }
        /*
         * 按小数位数重新设置字段精度，整数位数 = 小数位 + 13
         * */
        BigDecimal limtMaxRatioBefore = this.getModel().getDataEntity().getBigDecimal("limitmaxratio");
        if (limtMaxRatioBefore != null) {
            // Rounding is HALF_UP, so 12.345 becomes 12.35 with numaccuracy 2. This setValue does
            // not match any case in propertyChanged.
            BigDecimal limitMaxRatioAfter = limtMaxRatioBefore.setScale(numAccuracy, RoundingMode.HALF_UP);
            this.getModel().setValue("limitmaxratio", limitMaxRatioAfter);
        }

        Map<String, Object> pcScMap = new HashMap<>(16);
        // Total precision is the scale plus 13. Example: numaccuracy 2 gives pc 15 and sc 2 for
        // the limitmaxratio control.
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);

        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);

        this.getView().updateControlMetadata("limitmaxratio", itemMap);
    }


    private void changeConsistent(ChangeData changeData) {
        // Only a change from "0" to "1" is checked. The form's score system id must be positive,
        // and the first normal config with a different score system produces a single prompt.
        if ("0".equals(changeData.getOldValue()) && "1".equals(changeData.getNewValue())) {
            //校验
            DynamicObject[] normalConfDynObjArr = this.getNormalConfDyn();
            Long id = this.getModel().getDataEntity().getLong("scoresystem.id");

            for (DynamicObject dynamicObject : normalConfDynObjArr) {
                //整单分制已设置且与区域分制不一致时提示
                if (id > 0 && !id.equals(dynamicObject.getLong("scoresystem.id"))) {
                    this.getView().showConfirm(ResManager.loadKDString("当前区域分制与整单分制不一致，确定切换？", "AssessFormEdit_7", "opmc-epa-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("consistentConfirmAction", this));
                    break;
                }
            }

        }

    }

    private DynamicObject[] getNormalConfDyn() {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");

        // Reads areaconf of every normal-indicator row, so a row whose areaconf is 0 adds id 0 to
        // the set.
        Set<Long> normalAreaConfIdSet = collection.stream().filter(dynObj -> NORM_INDCTR_AREA_PK == dynObj.getLong("areareg.id"))
                .map(dynObj -> dynObj.getLong("areaconf")).collect(Collectors.toSet());

        if (normalAreaConfIdSet.size() <= 0) {
            normalAreaConfIdSet = collection.stream().filter(dynObj -> NORM_INDCTR_AREA_PK == dynObj.getLong("areareg.id"))
                    .map(dynObj -> dynObj.getLong("areaconfnew")).collect(Collectors.toSet());
        }
        AssessRuleApplicationService assessRuleAppService = getAssessRuleAppService();
        return assessRuleAppService.queryNormalConfigByIds(normalAreaConfIdSet);
    }

    private void updateMustInputAndValueByExceed() {
        FieldEdit upperControl = this.getControl("limitmaxscore");
        FieldEdit lowerControl = this.getControl("limitminscore");
        String evalSumLimit = this.getModel().getDataEntity().getString("evasumlimit");
        // Three modes. Appoint-range makes both limits visible, editable and mandatory and hides
        // the ratio. Weight-ratio shows the ratio and hides and clears both limits. Any other
        // value hides and clears both limits and the ratio.
        if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(evalSumLimit)) {
            // 2. 选择指定得分范围，则得分上限和得分下限必录，且可见可编辑
            this.getView().setEnable(Boolean.TRUE, new String[]{"limitmaxscore", "limitminscore"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"limitmaxscore", "limitminscore"});
            upperControl.setMustInput(Boolean.TRUE);
            lowerControl.setMustInput(Boolean.TRUE);

            this.setWeightRatioVisible(Boolean.FALSE);
        } else if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evalSumLimit)) {
            this.setWeightRatioVisible(Boolean.TRUE);
            // 3. 选择按权重比例限制，则置空得分上限和得分下限，且必录控制为关，整体禁用
            this.getView().setEnable(Boolean.FALSE, new String[]{"limitmaxscore", "limitminscore"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"limitmaxscore", "limitminscore"});
            upperControl.setMustInput(Boolean.FALSE);
            lowerControl.setMustInput(Boolean.FALSE);
            this.getModel().setValue("limitmaxscore", null);
            this.getModel().setValue("limitminscore", null);
        } else {
            // 1. 选择不做限制范围，则置空得分上限和得分下限，且必录控制为关，整体禁用
            this.getView().setEnable(Boolean.FALSE, new String[]{"limitmaxscore", "limitminscore"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"limitmaxscore", "limitminscore"});
            upperControl.setMustInput(Boolean.FALSE);
            lowerControl.setMustInput(Boolean.FALSE);
            this.getModel().setValue("limitmaxscore", null);
            this.getModel().setValue("limitminscore", null);

            this.setWeightRatioVisible(Boolean.FALSE);
        }
        // The tip is refreshed after the value changes because the tip service receives the whole
        // data entity when it builds the text.
        this.setTips("evasumlimit", getModel().getDataEntity());


    }

    private void setWeightRatioVisible(Boolean visible) {
        FieldEdit limitMaxRatioControl = this.getControl("limitmaxratio");
        this.getView().setEnable(visible, new String[]{"limitmaxratio"});
        this.getView().setVisible(visible, new String[]{"limitmaxratio"});
        // Showing the ratio makes it mandatory and rescales it to the current precision. Hiding it
        // clears the value, so a hidden ratio is never kept.
        limitMaxRatioControl.setMustInput(visible);
        if (visible) {
            setSc();
        } else {
            this.getModel().setValue("limitmaxratio", null);
        }
    }

    private void hasNotScoreChange(Object newValue) {
        // Only string values are handled: "0" sets calculateagain to "1", and any other string
        // sets it to "0". A null or non-string value changes nothing.
        if (newValue instanceof String) {
            if ("0".equals(newValue)) {
                this.getModel().setValue("calculateagain", "1");
            } else {
                this.getModel().setValue("calculateagain", "0");
            }
        }
    }

    private void showControlByScoreCalWay() {
        Object scoreCalWay = this.getModel().getValue("scorecalcway");

        ComboEdit comboEdit = this.getControl("consistentwitharea");
        ComboEdit evaSumLimitEdit = this.getControl("evasumlimit");
        List<ComboItem> comboItems = new ArrayList<>(10);
        // The evasumlimit combo is rebuilt from the epa_assessform metadata on every call. The
        // weight-ratio option is dropped only while the summation way is selected.
        ComboProp comboProp = (ComboProp) MetadataServiceHelper.getDataEntityType("epa_assessform").findProperty("evasumlimit");
        List<ValueMapItem> comboPropItems = comboProp.getComboItems();
        for (ValueMapItem valueMapItem : comboPropItems) {
            if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(valueMapItem.getValue())
                    && ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay)) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setCaption(valueMapItem.getName());
            item.setValue(valueMapItem.getValue());
            comboItems.add(item);
        }
        evaSumLimitEdit.setComboItems(comboItems);

        List<ComboItem> items = new ArrayList<>(10);
        ComboProp indWeightCtrlProp = (ComboProp) MetadataServiceHelper.getDataEntityType("epa_assessform").findProperty("indweightctrl");
        List<ValueMapItem> indWeightCtrlPropItems = indWeightCtrlProp.getComboItems();
        // Weight mode offers every indicator weight rule except the average one, makes
        // consistentwitharea mandatory, shows the weight controls and forces the area weight rule
        // to its "equals 100 percent" value.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay)) {
            for (ValueMapItem valueMapItem : indWeightCtrlPropItems) {
                if (IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue().equals(valueMapItem.getValue())) {
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setCaption(valueMapItem.getName());
                item.setValue(valueMapItem.getValue());
                items.add(item);
            }
            ComboEdit indWeightCtrlEdit = getView().getControl("indweightctrl");
            indWeightCtrlEdit.setComboItems(items);
            // 1.切换到权重：整单分制与区域分制一致字段必录
            comboEdit.setMustInput(Boolean.TRUE);
            // 显示 整单分制与区域分制一致字段
            // 显示 区域计算方式、指标权重、是否允许不打分、隐藏区域评分控制和指标评分控制
            getView().setVisible(Boolean.TRUE, new String[]{"consistentwitharea", "areaweightctrl", "indweightctrl", "hasnotscore"});
            getView().setVisible(Boolean.FALSE, new String[]{"areascorectrl", "indscorectrl"});
            getView().setEnable(Boolean.TRUE, new String[]{"indweightctrl"});
            this.getModel().setValue("areaweightctrl", AreaWeightCtrlEnum.AREA_WEIGHT_EQ_100PER.getValue());

            // The ratio field stays shown only while evasumlimit is weight-ratio; in that case it
            // is just rescaled rather than toggled.
            if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
                this.setWeightRatioVisible(Boolean.FALSE);
            } else {
                this.setSc();
            }
        } else if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay)) {
            comboEdit.setMustInput(Boolean.FALSE);
            // 2.切换到总和：隐藏整单分制与区域分制一致字段
            // 隐藏区域计算方式、指标权重、是否允许不打分、显示区域评分控制和指标评分控制
            getView().setVisible(Boolean.TRUE, new String[]{"areascorectrl", "indscorectrl"});
            getView().setVisible(Boolean.FALSE, new String[]{"consistentwitharea", "areaweightctrl", "indweightctrl", "hasnotscore"});
            getView().setEnable(Boolean.TRUE, new String[]{"indweightctrl"});
            setWeightRatioVisible(Boolean.FALSE);
            // Summation mode no longer offers weight-ratio, so a form still holding it is reset to
            // no-limit. That change fires updateMustInputAndValueByExceed, which clears and hides
            // the limit fields.
            if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
                this.getModel().setValue("evasumlimit", EvaSumLimit.NOT_LIMIT.getValue());
            }
        } else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalWay)) {
            // Average-weight mode offers only the average indicator rule, then sets and locks it
            // and sets the area weight rule to average.
            for (ValueMapItem valueMapItem : indWeightCtrlPropItems) {
                if (IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue().equals(valueMapItem.getValue())) {
                    ComboItem item = new ComboItem();
                    item.setCaption(valueMapItem.getName());
                    item.setValue(valueMapItem.getValue());
                    items.add(item);
                }
            }
            ComboEdit indWeightCtrlEdit = (ComboEdit) getView().getControl("indweightctrl");
            indWeightCtrlEdit.setComboItems(items);

            comboEdit.setMustInput(Boolean.FALSE);

            // 3.切换到平均：隐藏区域评分控制、指标评分控制和区域计算方式
            // 并且，区域计算方式设置为 区域平均，指标权重控制设置为平均且不可编辑
            // 显示 整单分制与区域分制一致字段
            // 显示 指标权重、是否允许不打分
            getView().setVisible(Boolean.FALSE, new String[]{"areascorectrl", "indscorectrl", "areaweightctrl"});
            this.getModel().setValue("areaweightctrl", AreaWeightCtrlEnum.AREA_WEIGHT_AVERAGE.getValue());
            getView().setVisible(Boolean.TRUE, new String[]{"consistentwitharea", "indweightctrl", "hasnotscore"});
            this.getModel().setValue("indweightctrl", IndWeightCtrlEnum.AREA_IND_WEIGHT_AVERAGE.getValue());
            getView().setEnable(Boolean.FALSE, new String[]{"indweightctrl"});

            if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
                this.setWeightRatioVisible(Boolean.FALSE);
            } else {
                this.setSc();
            }

        } else {
            // 隐藏各控制字段
            getView().setEnable(Boolean.TRUE, new String[]{"indweightctrl"});
            getView().setVisible(Boolean.FALSE, new String[]{"consistentwitharea", "areaweightctrl", "areascorectrl", "indweightctrl", "indscorectrl"});
        }
    }

    private void changeSumPerfLevel(ChangeData changeData) {
        // The getValue results are unboxed, so both sum config ids are expected to be non-null
        // Longs; 0 means no config.
        boolean isSumConfNull = (Long) this.getModel().getValue("sumconf") <= 0 && (Long) this.getModel().getValue("sumconfnew") <= 0;
        boolean isSumLevelNew = changeData.getOldValue() == null && changeData.getNewValue() != null;
        boolean isSumLevelClear = changeData.getOldValue() != null && changeData.getNewValue() == null;
        // A new default sum config is chosen only when a config already exists and the level goes
        // from empty to set or from set to empty. Changing one level to another keeps the current
        // config.
        if (!isSumConfNull && (isSumLevelNew || isSumLevelClear)) {
            EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            AssessRuleApplicationService assessRuleAppService = getAssessRuleAppService();
            this.getModel().setValue("sumconfnew", assessRuleAppService.getDefaultSumConf(!HRObjectUtils.isEmpty(changeData.getNewValue()), evalWayEnum));
            // The summary area is redrawn only if tab 2 has already been drawn, which tabSelected
            // records in "sumshowap".
            if (HRStringUtils.isNotEmpty(this.getPageCache().get("sumshowap"))) {
                drawSingleArea("sumshowap", "epa_sumarea", (Long) this.getModel().getValue("sumconfnew"), "confedit");
            }

        }
        if (changeData.getNewValue() != null) {
            Long scoreSystemId = getModel().getDataEntity().getLong("scoresystem.id");
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("sumperflevel.scoremapentryentity");
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                // The "level is mapped" tip appears only when one of the level's score-map rows
                // uses the form's own score system and that id is non-zero. Every other case shows
                // the general hint.
                if (scoreSystemId.equals(dynamicObjectCollection.get(i).getLong("scoresystem.id")) && scoreSystemId != 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("已选择分制对应的等级，绩效评估时可根据评分自动带出对应的等级。", "AssessFormEdit_8", "opmc-epa-formplugin"));
                    return;
                }
            }
            this.getView().showTipNotification(ResManager.loadKDString("可选择已配置分制与等级映射关系的绩效等级，绩效评估时可根据评分自动转换对应等级。", "AssessFormEdit_9", "opmc-epa-formplugin"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("可选择已配置分制与等级映射关系的绩效等级，绩效评估时可根据评分自动转换对应等级。", "AssessFormEdit_9", "opmc-epa-formplugin"));
        }
    }

    private void showFieldByEvalWay(Boolean isScore) {
        // The score system field is visible and mandatory only for the score evaluation way.
        this.getView().setVisible(isScore, new String[]{"scoresystem"});
        BasedataEdit scoreSystem = this.getControl("scoresystem");
        scoreSystem.setMustInput(isScore);
    }


    /**
     * 页签选择事件
     *
     * @param tabSelectEvent tab选择事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Opening the area tab creates the default configs if needed and draws the whole page only
        // the first time on this page ("sumshowap"). Later visits only refresh the name cache.
        if ("areapageap".equals(tabKey)) {
            this.initDefaultConf();
            if (HRStringUtils.isEmpty(this.getPageCache().get("sumshowap"))) {
                drawAssessPage();
                this.getPageCache().put("sumshowap", "1");
            }
            setNameHashSet();
        }
        // Selecting a tab directly updates the wizard index and buttons without the checks that
        // next() and last() run.
        setTabIndex(tabKey);
        this.showTabButton();
    }

    private void drawAssessPage() {
        Long empInfoConfNew = (Long) this.getModel().getValue("empinfoconfnew");
        Long empInfoConf = (Long) this.getModel().getValue("empinfoconf");
        // An edited id takes precedence and opens with "confedit". Otherwise the persisted id
        // opens with "confadd". Example: empinfoconfnew 0 and empinfoconf 42 opens config 42 as
        // confadd.
        drawSingleArea("empinfoshowap", "epa_empinfoarea",
                empInfoConfNew > 0 ? empInfoConfNew : empInfoConf, empInfoConfNew > 0 ? "confedit" : "confadd");
        drawMiddleAreas();
        Long sumConfNew = (Long) this.getModel().getValue("sumconfnew");
        Long sumConf = (Long) this.getModel().getValue("sumconf");
        drawSingleArea("sumshowap", "epa_sumarea", sumConfNew > 0 ? sumConfNew : sumConf, sumConfNew > 0 ? "confedit" : "confadd");
    }

    /**
     * 初始化默认配置
     */
    private void initDefaultConf() {
        // An existing sum config, persisted or new, is taken to mean the defaults were already
        // created, so the method returns without changes.
        if (this.getModel().getDataEntity().getLong("sumconf") > 0 || this.getModel().getDataEntity().getLong("sumconfnew") > 0) {
            return;
        }
        EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
        AssessRuleApplicationService assessRuleAppService = getAssessRuleAppService();
        this.getModel().setValue("empinfoconfnew", assessRuleAppService.getDefaultEmpInfoConf());
        this.getModel().setValue("sumconfnew", assessRuleAppService.getDefaultSumConf(!HRObjectUtils.isEmpty(this.getModel().getValue("sumperflevel")), evalWayEnum));
        DynamicObjectCollection areaConfEntry = this.getModel().getEntryEntity("areaconfentry");
        // 默认添加常规指标区和加减分项区
        DynamicObject normConf = areaConfEntry.addNew();
        normConf.set("areaconfnew", getAreaDefaultConf(NORM_INDCTR_AREA_PK, this.getModel().getValue("normdefname")));
        normConf.set("areareg", assessRuleAppService.queryAreaRegByPk(NORM_INDCTR_AREA_PK));
        DynamicObject plusMinusConf = areaConfEntry.addNew();
        DynamicObject plusMinusArea = assessRuleAppService.queryAreaRegByPk(PLUS_MINUS_AREA_PK);
        plusMinusConf.set("areaconfnew", getAreaDefaultConf(PLUS_MINUS_AREA_PK, plusMinusArea.get("name")));
        plusMinusConf.set("areareg", plusMinusArea);
        // The rows were added straight to the collection, so the model's entry cache is refreshed
        // to include them.
        this.getModel().updateEntryCache(areaConfEntry);
    }

    /**
     * 复制指标点区域
     */
    private void copyArea() {
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        String copyInitFlag = getPageCache().get("copyInitFlag");
        // Runs only when the "iscopy" parameter is Boolean TRUE and this page has not copied yet.
        // The "copyInitFlag" set at the end keeps repeated Next clicks from copying again.
        if (Boolean.TRUE.equals(isCopy) && !Boolean.TRUE.toString().equals(copyInitFlag)) {
            // 1.复制绩效信息区
            this.copyEmpInfoArea();

            // 2.复制常规指标区 (不包括绩效得分区的分制)
            this.copyNormalAreaExcludeScoreSystem();

            // 3.复制附件区
            this.copyAttachmentConfArea();

            // 4.复制自定义区
            this.copyCustomArea();

            // 5.复制加减分项区
            this.copyPlusMinusArea();

            // 6.复制绩效得分区
            this.copySumConfArea();

            getPageCache().put("copyInitFlag", Boolean.TRUE.toString());
        }
    }

    /**
     * 复制加减分项区
     */
    private void copyPlusMinusArea() {
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");
        // Maps each plus-minus row's areaconf id to its row index. If two rows share an id, only
        // the later index is kept.
        Map<Long, Integer> plusMinusAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (PLUS_MINUS_AREA_PK == areaRegId) {
                plusMinusAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }
        if (plusMinusAreaIdAndSeqMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_plusminusconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", plusMinusAreaIdAndSeqMap.keySet())});
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        // One global id is generated for each loaded config before saving, so each copy's new id
        // can be mapped back to its source id.
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }
        // The saved objects are matched back by id. Example: source config 100 on row 0 is copied
        // with new id 900, and row 0's areaconf becomes 900.
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = plusMinusAreaIdAndSeqMap.get(oldAreaConfId);
            getModel().setValue("areaconf", dynObj.getLong("id"), seq);
        }

    }

    /**
     * 复制自定义区操作
     */
    private void copyCustomArea() {
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");
        // Same copy flow as copyPlusMinusArea, limited to rows of the custom-area registry.
        Map<Long, Integer> customAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (CUSTOM_AREA_PK == areaRegId) {
                customAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }
        if (customAreaIdAndSeqMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_customareaconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", customAreaIdAndSeqMap.keySet())});
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = customAreaIdAndSeqMap.get(oldAreaConfId);
            getModel().setValue("areaconf", dynObj.getLong("id"), seq);
        }
    }

    /**
     * 附件区
     */
    private void copyAttachmentConfArea() {
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");
        // Same copy flow, limited to rows of the attachment-area registry.
        Map<Long, Integer> attachmentAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (ATTACH_AREA_PK == areaRegId) {
                attachmentAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }
        if (attachmentAreaIdAndSeqMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_attachconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", attachmentAreaIdAndSeqMap.keySet())});
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = attachmentAreaIdAndSeqMap.get(oldAreaConfId);
            getModel().setValue("areaconf", dynObj.getLong("id"), seq);
        }
    }

    /**
     * 复制绩效信息区
     */
    private void copyEmpInfoArea() {
        // The single employee-info config is duplicated without an explicit id here. The copy is
        // stored in empinfoconfnew, so it is drawn as "confedit" until saveTempValue moves it to
        // empinfoconf.
        long empInfoConfId = this.getModel().getDataEntity().getLong("empinfoconf");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_empinfoconf");
        DynamicObject areaFieldDynObj = serviceHelper.loadSingle(empInfoConfId);
        DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
        Object savedEmpInfoDynObj = serviceHelper.saveOne(emptyDynamicObject);
        this.getModel().setValue("empinfoconfnew", ((DynamicObject) savedEmpInfoDynObj).getLong("id"));
    }

    /**
     * 复制常规指标区，除了其下的分制
     */
    private void copyNormalAreaExcludeScoreSystem() {
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");
        // 常规指标区 key - conf_id, value - entry_seq
        Map<Long, Integer> normalAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (NORM_INDCTR_AREA_PK == areaRegId) {
                normalAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }
        if (normalAreaIdAndSeqMap.isEmpty()) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_normalconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", normalAreaIdAndSeqMap.keySet())});
        // Maps each source config's custom name to its id. Collectors.toMap throws
        // IllegalStateException if two loaded configs share an areacustname.
        Map<Object, Long> customNameConfIdMap = Arrays.stream(areaFieldDynObjArr)
                .collect(Collectors.toMap(areaFieldDynObj -> areaFieldDynObj.get("areacustname"), areaFieldDynObj -> areaFieldDynObj.getLong("id")));

        String scoreCalcWayOldCacheVal = this.getPageCache().get("scoreCalcWayOldCacheVal");
        AssessRuleApplicationService assessRuleAppService = getAssessRuleAppService();
        // If the score calculation way was changed on this page, the source settings no longer
        // fit. Fresh default configs are created for the current way instead, and each default's
        // name leads back to its source id and row.
        if (HRStringUtils.isNotEmpty(scoreCalcWayOldCacheVal)) {
            /*
            设置默认值
            按区域名称匹配回原先指标区的id
            */

            ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(String.valueOf(getModel().getValue("scorecalcway")));
            EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            DynamicObject assessFormDynObj = this.getModel().getDataEntity();
            List<Object> areaNameList = Arrays.stream(areaFieldDynObjArr).map(areaFieldDynObj -> areaFieldDynObj.get("areacustname")).collect(Collectors.toList());

            long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
            Map<Long, Object> normalAreaNameAndNewIdMap = new HashMap<>(areaFieldDynObjArr.length);
            for (int i = 0; i < areaFieldDynObjArr.length; i++) {
                Object areaName = areaNameList.get(i);
                long newNormalAreaId = normalAreaIdArr[i];
                // The map is keyed by the pre-generated new id with the area name as value, so the
                // service can create each default under a known id and the loop below can find the
                // name again.
                normalAreaNameAndNewIdMap.put(newNormalAreaId, areaName);
            }

            Object[] defaultNormalConfArr = assessRuleAppService.getDefaultNormalConfArr(assessFormDynObj, normalAreaNameAndNewIdMap, scoreCalcWayEnum, evalWayEnum);
            for (Object defaultNormalConf : defaultNormalConfArr) {
                DynamicObject dynObj = (DynamicObject) defaultNormalConf;
                long defaultNormalConfId = dynObj.getLong("id");
                Object areaName = normalAreaNameAndNewIdMap.get(defaultNormalConfId);
                Long oldNormalAreaConfId = customNameConfIdMap.get(areaName);
                Integer seq = normalAreaIdAndSeqMap.get(oldNormalAreaConfId);
                getModel().setValue("areaconf", dynObj.getLong("id"), seq);
            }
        } else {
            Map<Long, Long> areaConfIdMap = new HashMap<>(16);
            Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
            long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
            for (int i = 0; i < areaFieldDynObjArr.length; i++) {
                DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
                DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
                // Otherwise each config is copied as a whole except for its score system
                // reference, so the copies start without a score system.
                Set<String> ignoreCopyFieldSet = new HashSet<>(4);
                ignoreCopyFieldSet.add("scoresystem");
                ignoreCopyFieldSet.add("scoresystem_id");
                HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject, ignoreCopyFieldSet);
                emptyDynamicObject.set("id", normalAreaIdArr[i]);
                areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
                areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
            }
            if (areaConfIdAndDynObjMap.isEmpty()) {
                return;
            }
            Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
            for (Object savedAreaConfDynObj : saveIdArr) {
                DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
                Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
                Integer seq = normalAreaIdAndSeqMap.get(oldAreaConfId);
                getModel().setValue("areaconf", dynObj.getLong("id"), seq);
            }
        }

    }

    /**
     * 复制绩效得分区
     */
    private void copySumConfArea() {
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");
        long sumConfId = this.getModel().getDataEntity().getLong("sumconf");
        // The sum config is copied into sumconf directly, not sumconfnew, so drawAssessPage opens
        // it as "confadd".
        DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
        DynamicObject emptySumConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sumConfDynObj, emptySumConfDynObj);
        Object sumPerfLevelObj = this.getModel().getDataEntity().get("sumperflevel");
        if (sumPerfLevelObj == null) {
            DynamicObjectCollection entryColl = emptySumConfDynObj.getDynamicObjectCollection("entryentity");
            // Without a summary performance level selected, the copy drops its level field entry.
            entryColl.removeIf(next -> next.getLong("areafield.id") == OLE_ID);
        }
        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptySumConfDynObj);
        getModel().setValue("sumconf", ((DynamicObject) savedSumConfDynObj).getLong("id"));
    }

    /**
     * 画指标点区域
     */
    private void drawMiddleAreas() {
        DynamicObjectCollection areaConfigs = this.getModel().getEntryEntity("areaconfentry");
        int size = areaConfigs.size();
        // A fresh container is built on every call. The updateControlMetadata at the end replaces
        // the old cards, so deleted or moved rows disappear.
        FlexPanelAp areaShowAp = getShowAp("areashowap");
        int index = 0;
        for (DynamicObject row : areaConfigs) {
            String formId = row.getString("areareg.number");
            // 新配置从areaconfnew取值，否则从areaconf取值
            long areaConfNew = row.getLong("areaconfnew");
            long areaConf = row.getLong("areaconf");
            // Each row opens the child form named by its registry number, with the edited id and
            // "confedit" when areaconfnew is positive, and otherwise areaconf with "confadd".
            showArea(areaShowAp, index, areaConfNew > 0 ? areaConfNew : areaConf, formId, size, areaConfNew > 0 ? "confedit" : "confadd");
            index++;
        }
        this.getView().updateControlMetadata(areaShowAp.getKey(), areaShowAp.createControl());
    }

    /**
     * 设置样式
     *
     * @param key 设置key
     * @return flexPanelAp
     */
    private FlexPanelAp getShowAp(String key) {
        // A vertical flex container whose children stretch across its width; it grows to fill
        // space and does not shrink.
        return new HRFlexPanelAp.Builder(key).setDirection("column")
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setWrap(false)
                .setGrow(1)
                .setShrink(0)
                .build();
    }

    /**
     * @param apKey    控件key
     * @param formId   formId
     * @param confId   区域id
     * @param confType 区域类型
     */
    private void drawSingleArea(String apKey, String formId, Long confId, String confType) {
        FlexPanelAp singleShowAp = getShowAp(apKey);
        // The current time is appended to the key so each draw gets a new inner container for
        // showForm to target. The close callback's action id is the child form id, which
        // closedCallBack switches on.
        String targetKey = singleShowAp.getKey() + System.currentTimeMillis();
        FlexPanelAp cardAp = new HRFlexPanelAp.Builder(targetKey).build();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(getAreaStatus());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("conftype", confType);
        this.getView().showForm(showParameter);
        singleShowAp.getItems().add(cardAp);
        this.getView().updateControlMetadata(singleShowAp.getKey(), singleShowAp.createControl());
    }

    private OperationStatus getAreaStatus() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String status = (String) this.getModel().getValue("status");
        // Child areas are editable only when the form itself is not in view mode and the status is
        // "A". Every other combination opens them read-only.
        if (OperationStatus.VIEW != operationStatus && "A".equals(status)) {
            return OperationStatus.EDIT;
        }
        return OperationStatus.VIEW;
    }

    private void showArea(FlexPanelAp areaShowAp, int index, Long confId, String formId, int size, String confType) {
        String targetKey = areaShowAp.getKey() + System.currentTimeMillis() + "_" + index;
        FlexPanelAp cardAp = new HRFlexPanelAp.Builder(targetKey).build();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(getAreaStatus());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("index", index);
        showParameter.setCustomParam("size", size);
        // The form-level settings are passed to the child when it is opened, so the child works
        // from the values held at draw time. A change to them, such as numaccuracy, calls for a
        // redraw.
        showParameter.setCustomParam("scorecalcway", this.getModel().getValue("scorecalcway"));
        showParameter.setCustomParam("evalway", this.getModel().getValue("evalway"));
        showParameter.setCustomParam("numaccuracy", this.getModel().getValue("numaccuracy"));
        showParameter.setCustomParam("limitmaxratio", this.getModel().getValue("limitmaxratio"));
        showParameter.setCustomParam("evasumlimit", this.getModel().getValue("evasumlimit"));
        showParameter.setCustomParam("areaweightctrl", this.getModel().getValue("areaweightctrl"));
        showParameter.setCustomParam("areascorectrl", this.getModel().getValue("areascorectrl"));
        showParameter.setCustomParam("indweightctrl", this.getModel().getValue("indweightctrl"));
        showParameter.setCustomParam("indscorectrl", this.getModel().getValue("indscorectrl"));
        showParameter.setCustomParam("conftype", confType);
        showParameter.setCustomParam("hasnotscore", this.getModel().getValue("hasnotscore"));
        this.getView().showForm(showParameter);
        areaShowAp.getItems().add(cardAp);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("addarea".equals(key)) {
            // The entry is capped at 10 rows. Below the cap, a modal add-area dialog opens, and
            // its result arrives in closedCallBack under "epa_addareadlg".
            if (getModel().getEntryEntity("areaconfentry").size() >= 10) {
                this.getView().showErrorNotification(ResManager.loadKDString("指标区数量已达上限10个，无法再添加。", "AssessFormEdit_10", "opmc-epa-formplugin"));
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setFormId("epa_addareadlg");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_addareadlg"));
                this.getView().showForm(formShowParameter);
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            case "epa_normindctrarea":
            case "epa_plusminusarea":
            case "epa_attacharea":
            case "epa_customarea":
                // Middle-area children return a map with "opcode", "index" and optionally
                // "confid". The name cache is rebuilt afterwards because an area may have been
                // renamed or removed.
                changeAreaConf((Map<String, Object>) returnData);
                setNameHashSet();
                break;
            case "epa_addareadlg":
                // A null return means the dialog was closed without choosing an area, and nothing
                // is added.
                if (returnData != null) {
                    addArea((DynamicObject) returnData);
                    setNameHashSet();
                }
                break;
            case "epa_sumarea":
                // Summary and employee-info children return the id of the config they saved. It is
                // stored in the matching field ending in "new" and redrawn as "confedit".
                this.getModel().setValue("sumconfnew", returnData);
                drawSingleArea("sumshowap", "epa_sumarea", (Long) returnData, "confedit");
                setNameHashSet();
                break;
            case "epa_empinfoarea":
                this.getModel().setValue("empinfoconfnew", returnData);
                drawSingleArea("empinfoshowap", "epa_empinfoarea", (Long) returnData, "confedit");
                break;
            default:
                break;
        }
    }

    /**
     * 操作之前
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // The marker left by beforeItemClick's plus-minus prompt turns this operation into
        // confirmchangenoaudit with type "donothing", so the save invoked from confirmCallBack
        // runs as the confirm operation.
        if (HRStringUtils.equals(this.getPageCache().get(getView().getPageId()), "confirmchangenoaudit")) {
            source.setOperateKey("confirmchangenoaudit");
            source.setType("donothing");
        }
        switch (source.getOperateKey()) {
            case "save":
                validateSave();
                break;
            case "submit":
            case "confirmchange":
            case "confirmchangenoaudit":
                // The working ids are copied into the persisted fields before the operation runs,
                // so the saved or submitted record refers to the edited configs.
                saveTempValue();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Follow-up steps run only when the operation reports success, so a failed Next or
        // Previous leaves the wizard where it is.
        if (!ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            switch (operateKey) {
                case "bar_last":
                    last();
                    break;
                case "bar_next":
                    next();
                    break;
                case "save":
                    setSaveOperationView();
                    // After a save the areas are redrawn. The ids ending in "new" are still set,
                    // so they reopen as "confedit".
                    drawAssessPage();
                    break;
                case "confirmchangenoaudit":
                    validateSave();
                    setConfirmOperationView();
                    drawAssessPage();
                    // The marker is overwritten with an empty string, which no longer equals
                    // "confirmchangenoaudit", so later operations run unchanged.
                    getPageCache().put(getView().getPageId(), "");
                    break;
                case "insertdata_his":
                    // When this runs on tab 2, the shared cache records under boid and the current
                    // user that the next insert page should open on the area tab.
                    if ("2".equals(getPageCache().get("wizardTabIndex"))) {
                        CUSTOM_REGION_CACHE.put(getModel().getDataEntity().getLong("boid") + "-" + UserServiceHelper.getCurrentUserId() + "wizardTabIndex", "2");
                    }
                    break;
                default:
                    break;
            }

        }
    }

    private void setSaveOperationView() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_last_btn"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"exit"});
    }

    private void setConfirmOperationView() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_last_btn", "bar_revise", "bar_next_btn", "bar_next_btn_his", "bar_last_btn_his"});
    }

    private void validateSave() {
        // 保存临时配置值
        saveTempValue();
    }

    // 判断加减分项是否都为0
    private boolean valPlusAndMinusIsZero(DynamicObject plusMinusConfigDy) {
        // A missing config never triggers the prompt. Null limits count as zero: plus 0 with minus
        // null returns true, and plus 5 returns false.
        if (HRObjectUtils.isEmpty(plusMinusConfigDy)) {
            return Boolean.FALSE;
        }
        BigDecimal pluslimit = plusMinusConfigDy.getBigDecimal("pluslimit");
        BigDecimal minuslimit = plusMinusConfigDy.getBigDecimal("minuslimit");
        if ((null != pluslimit && pluslimit.compareTo(BigDecimal.ZERO) != 0)
                || (null != minuslimit && minuslimit.compareTo(BigDecimal.ZERO) != 0)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private void saveTempValue() {
        Long empInfoConfNew = (Long) this.getModel().getValue("empinfoconfnew");
        // Only positive working ids are copied. The fields ending in "new" are left as they are,
        // so later draws still treat the configs as edited.
        if (empInfoConfNew > 0) {
            this.getModel().setValue("empinfoconf", empInfoConfNew);
        }
        Long sumConfNew = (Long) this.getModel().getValue("sumconfnew");
        if (sumConfNew > 0) {
            this.getModel().setValue("sumconf", sumConfNew);
        }
        int index = 0;
        // index follows the row position so setValue updates the same row. Example: a row with
        // areaconfnew 0 keeps its areaconf, and a row with areaconfnew 77 gets areaconf 77.
        for (DynamicObject row : this.getModel().getEntryEntity("areaconfentry")) {
            Long areaConfNew = (Long) row.get("areaconfnew");
            if (areaConfNew > 0) {
                this.getModel().setValue("areaconf", areaConfNew, index);
            }
            index++;
        }
    }

    private void addArea(DynamicObject addConf) {
        DynamicObject areaReg = addConf.getDynamicObject("areareg");
        DynamicObjectCollection areaConfEntry = this.getModel().getEntryEntity("areaconfentry");
        DynamicObject conf = areaConfEntry.addNew();
        // The new row starts with a freshly created default config under the name chosen in the
        // dialog, stored as areaconfnew so it opens as "confedit".
        conf.set("areaconfnew", getAreaDefaultConf((Long) areaReg.getPkValue(), addConf.get("areacustname")));
        conf.set("areareg", areaReg);
        this.getModel().updateEntryCache(areaConfEntry);
        drawMiddleAreas();
    }

    /**
     * 获取区域默认配置
     *
     * @param areaRegPk 区域pk
     * @param areaName  区域名称
     * @return 默认配置id，无匹配区域时为null
     */
    private Long getAreaDefaultConf(Long areaRegPk, Object areaName) {
        AssessRuleApplicationService assessRuleAppService = getAssessRuleAppService();
        DynamicObject assessFormDynObj = this.getModel().getDataEntity();
        // Only the normal-indicator default depends on the score calculation way and the
        // evaluation way. Registry ids other than the four known ones return null.
        if (NORM_INDCTR_AREA_PK.equals(areaRegPk)) {
            ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(String.valueOf(this.getModel().getValue("scorecalcway")));
            EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            return assessRuleAppService.getDefaultNormalConf(assessFormDynObj, areaName, scoreCalcWayEnum, evalWayEnum);
        } else if (PLUS_MINUS_AREA_PK.equals(areaRegPk)) {
            return assessRuleAppService.getDefaultPlusMinusConf(assessFormDynObj, areaName);
        } else if (ATTACH_AREA_PK.equals(areaRegPk)) {
            return assessRuleAppService.getDefaultAttachConf(areaName);
        } else if (CUSTOM_AREA_PK.equals(areaRegPk)) {
            return assessRuleAppService.getDefaultCustomConf(areaName);
        }
        return null;
    }

    private void changeAreaConf(Map<String, Object> returnMap) {
        String opCode = (String) returnMap.get("opcode");
        // The index is the row position the child received when it was drawn.
        int index = (Integer) returnMap.get("index");
        switch (opCode) {
            case "editarea":
                this.getModel().setValue("areaconfnew", returnMap.get("confid"), index);
                break;
            case "delarea":
                this.getModel().deleteEntryRow("areaconfentry", index);
                break;
            case "moveareaup":
                this.getModel().moveEntryRowUp("areaconfentry", index);
                break;
            case "moveareadown":
                this.getModel().moveEntryRowDown("areaconfentry", index);
                break;
            default:
                break;
        }
        // The redraw always runs because deleting or moving a row shifts the indexes handed to
        // every child card.
        drawMiddleAreas();
    }

    /**
     * 初始化tips
     */
    private void initTips() {
        // Tips are loaded for five fields after binding. evasumlimit is refreshed again whenever
        // its value changes.
        this.setTips("limitmaxscore", this.getModel().getDataEntity());
        this.setTips("limitminscore", this.getModel().getDataEntity());
        this.setTips("evasumlimit", this.getModel().getDataEntity());
        this.setTips("hasnotscore", this.getModel().getDataEntity());
        this.setTips("calculateagain", this.getModel().getDataEntity());
    }

    private void setTips(String key, DynamicObject dynamicObject) {
        IHRCSTipService tipService = new HRCSTipServiceImpl();
        List<String> limitTips = tipService.getTips("epa_assessform", key, dynamicObject);
        String tipContent = "";
        // Only the first tip returned is used, and only when it is not blank. When there is
        // nothing to show, the control's existing tip is left as it is.
        if (!ObjectUtils.isEmpty(limitTips)) {
            tipContent = limitTips.get(0);
            if (StringUtils.isNotBlank(tipContent)) {
                Map<String, Object> props = new HashMap<>(16);
                Tips tips = new Tips();
                tips.setType("text");
                tips.setContent(new LocaleString(tipContent));
                props.put("tips", tips);
                this.getView().updateControlMetadata(key, props);
            }
        }
    }

    /**
     * Each call creates a new service instance; nothing is cached on the plugin.
     */
    protected static AssessRuleApplicationService getAssessRuleAppService() {
        return new AssessRuleApplicationService();
    }

    protected static PerfParamConfigApplicationService getPerfParamConfAppService() {
        return new PerfParamConfigApplicationService();
    }
}
