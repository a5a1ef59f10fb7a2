/*
 * Drives the create, view and edit form for an assessment activity. Defaults come from the year,
 * execute scheme and assessment scheme passed in as custom parameters. A time-axis entry is built
 * from the scheme's cycle setup, and one policy text per enabled language sits behind a tab
 * control. The page cache carries state between events: "tempvo" holds the pending summary-rule VO
 * as JSON, "savestartup" tells the later save whether to open the startup dialog, and "old_tab"
 * and "systemRefresh" steer the policy tabs. Saving runs custom donothing operations that lock the
 * execute scheme, settle the rule and then invoke the real save. Starting continues through
 * chained modal dialogs handled in closedCallBack.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.domain.timetag.enums.ActivityTimeStampEnums;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.formplugin.web.activity.bo.CyclePeriodDateRange;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

/**
 * @description: 考核活动新增界面
 */
public class EvaluationActivityEdit extends HRDataBaseEdit implements TabSelectListener {
    /**
     * Shared logger. Date parse failures are logged here and otherwise swallowed, so the affected
     * period dates or range texts keep null or their earlier values.
     */
    private static Log LOGGER = LogFactory.getLog(EvaluationActivityEdit.class);
    /**
     * Keys of the time-axis entry and its two columns. One column holds the formatted period
     * label; the other holds its date-range text in "start~end" form, which the tree builders
     * write and updateTreeEntryDateRange rewrites.
     */
    private static final String TREE_PERIOD = "treeperiod";
    private static final String TREE_DATE_RANGE_FIELD = "treedaterangefield";
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";
    /**
     * 时间维度标识
     */
    private static final Map<Long , String> CYCLE_TYPE_MAP = new HashMap<Long, String>(){
        // The map is an anonymous HashMap subclass filled in an instance initializer, which is why
        // it carries its own serialVersionUID. Keys are cycle type ids as read from
        // "pcycletype.id". The one-letter values become node keys in the parent map built by
        // setTreeEntryEntityDefaultValue. An id missing here makes get return null, so such a
        // level enters the parent map under a null key or value.
        private static final long serialVersionUID = -4814761800890911507L;
        {
            put(1363179570613844992L, "Y");
            put(1363179723043240960L, "H");
            put(1363180109330260992L, "Q");
            put(1363180276724933632L, "M");
        }
    };
    /**
     * Property keys of the summary fields: the on/off switch, the generation mode and the rule. A
     * mode of "2" turns the must-input rule off. CYCLE_YEAR holds the same id as the "Y" key
     * above. Comparisons such as CYCLE_YEAR == cycleType.getLong("id") unbox the Long against a
     * primitive long, so they compare values, not references.
     */
    private static final String IS_NEEDMPGENWAY = "isneedmpgenway";
    private static final String MP_GENWAY = "mpgenway";
    private static final String MP_RULE ="mp_rule";
    //年度周期id
    private static final Long CYCLE_YEAR = 1363179570613844992L;

    /**
     * 注册绩效政策页签的选择监听
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        // The tab listener is attached only when the layout contains "policytabap". Without it
        // tabSelected never fires, and policy text is not moved between language rows on tab
        // switches.
        super.registerListener(evt);
        Tab tab = this.getControl("policytabap");
        if (tab != null){
            tab.addTabSelectListener(this);
        }
    }

    /**
     *  @Description: 新建数据后初始化绩效政策分录
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs for a new record before afterBindData. When the performance-summary feature is off
        // in the parameter config, the switch field is forced to false so later visibility logic
        // does not rebuild a formula. Then one policy row per enabled language is created.
        PerfParamConfigApplicationService perfParamConfigApplicationService = new PerfParamConfigApplicationService();
        if (!perfParamConfigApplicationService.isOpenPerfSum()){
            getModel().setValue("isneedmpgenway",false);
        }
        initPerfPolicyEntry();
    }

    /**
     * @Description:初始化绩效政策分录
     */
    private void initPerfPolicyEntry() {
        // Builds a TableValueSetter with the single column "locale" and one row per enabled
        // language id, then creates all rows in one batch call. With three enabled languages the
        // entry gets three rows whose policyguide starts empty, and afterBindData turns each row
        // into a tab page.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        InteServiceImpl inteService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = inteService.getEnabledLang();
        TableValueSetter valueSetter = new TableValueSetter(new String[]{});
        valueSetter.addField("locale",new Object[]{});
        for (EnabledLang enabledLang : enabledLangList) {
            valueSetter.addRow(new Object[]{enabledLang.getId()});
        }
        model.batchCreateNewEntryRow("perfpolicyentry", valueSetter);
    }

    /**
     *  @Description: 设置面板可见性，初始化默认值
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // The order of the calls below matters. setDefaultValueByCustom writes year, executescheme
        // and scheme, which setAssessFormAndWorkFlow and setTreeEntryEntityDefaultValue read.
        // updateTreeEntryDateRange then overwrites ranges in rows that
        // setTreeEntryEntityDefaultValue has just created.
        super.afterBindData(e);
        // 设置年、方案值以及名称、编号默认值,考核方案接口
        setDefaultValueByCustom();
        // 设置考核表单和考核流程
        setAssessFormAndWorkFlow();
        // 设置时间轴控件entry默认值
        setTreeEntryEntityDefaultValue();
        // 更新周期范围
        updateTreeEntryDateRange();

        hideSaveandStartupButton();
        //控制现绩效汇总功能控件的可见性
        mpRuleFlexVisible();
        // The custom parameter "source" decides the header. When the form is opened from
        // epa_processmanage, the "activitytitle" label reads the edit or view text according to
        // the show status. From anywhere else, panel flexpanelap21 is hidden.
        String source = (String)this.getView().getFormShowParameter().getCustomParam("source");
        if (StringUtils.isNotBlank(source) && "epa_processmanage".equals(source)) {
            this.getView().getPageId();
            Label activitytitle = this.getControl("activitytitle");
            if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
                activitytitle.setText(ResManager.loadKDString("修改基本信息", "EvaluationActivityEdit_0", "opmc-epa-formplugin", new Object[0]));
            } else {
                //查看状态
                activitytitle.setText(ResManager.loadKDString("查看基本信息", "EvaluationActivityEdit_1", "opmc-epa-formplugin", new Object[0]));
            }
        } else {
            this.getView().setVisible(false, new String[]{"flexpanelap21"});
        }
        // The "systemRefresh" flag is written by beforeDoOperation on a refresh. When it is
        // "true", tab pages are not added again and the active tab is left alone, but the editor
        // still receives the current language's text. A record loaded without policy rows first
        // gets one row per enabled language.
        String systemRefresh = getView().getPageCache().get("systemRefresh");
        RichTextEditor richTextEditor = this.getControl("policyeditorap");
        DynamicObjectCollection perfpolicyentry = getModel().getEntryEntity("perfpolicyentry");
        if (ObjectUtils.isEmpty(perfpolicyentry)){
            initPerfPolicyEntry();
        }
        Tab tab = this.getControl("policytabap");
        // Each policy row becomes one tab page, keyed by its locale id and titled by the locale
        // name; the page object is also stored in its own control map under that key. The row
        // whose locale number equals the current request language name is activated, and its
        // policyguide is shown in the editor.
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(perfpolicyentry.size());
        for (DynamicObject policy : perfpolicyentry) {
            TabPageAp tabPageAp = new TabPageAp();
            String langId = policy.getString("locale.id");
            tabPageAp.setKey(langId);
            tabPageAp.setName(new LocaleString(policy.getString("locale.name")));
            Map<String, Object> tabPageMap = tabPageAp.createControl();
            tabPageMap.put(langId,tabPageAp);
            items.add(tabPageMap);
            // 当前语言对应的页签默认选中，并显示其政策内容
            if (Lang.get().name().equals(policy.getString("locale.number"))){
                if (!HRStringUtils.equals("true",systemRefresh)) {
                    tab.activeTab(langId);
                    this.getPageCache().put("old_tab", langId);
                }
                richTextEditor.setText(policy.getString("policyguide"));
            }
        }
        if (!HRStringUtils.equals("true",systemRefresh)) {
            tab.addControls(items);
        }
        // Resets the dirty flag so that the defaults written during binding do not count as user
        // changes.
        this.getModel().setDataChanged(false);
    }

    /**
     *  @Description: 控制现绩效汇总功能控件的可见性
     */
    private void mpRuleFlexVisible() {
        // Decides whether panel flexpanelap4 with the summary fields is shown. With the summary
        // feature off, the panel is hidden and, if the switch is on, the formula is still rebuilt.
        // This path returns before the enable step at the end, so the three fields keep their
        // editability.
        PerfParamConfigApplicationService perfParamConfigApplicationService = new PerfParamConfigApplicationService();
        if (!perfParamConfigApplicationService.isOpenPerfSum()){
            //关闭现绩效汇总功能，隐藏对应控件
            //外部方案跳转可能会无设置初始值
            Boolean isNeedMpGenWay= (Boolean) this.getModel().getValue("isneedmpgenway");
            if(isNeedMpGenWay){
                initFormula();
            }
            this.getView().setVisible(false,"flexpanelap4");
            return;
        }
        // When the scheme names a summary time tag, the panel shows only if the execute scheme's
        // time tag id equals that tag's id. Scheme defaults are applied only in that case, while
        // the must-input rule is refreshed either way.
        DynamicObject scheme = this.getModel().getDataEntity().getDynamicObject("scheme");
        if (scheme.getDynamicObject("mpsoptimetag")!=null){
            //设置了现绩效汇总时间标识
            DynamicObject excutescheme = this.getModel().getDataEntity().getDynamicObject("executescheme");
            //汇总时间标识和现绩效汇总时间标识是否相等
            boolean showMpruleFlex = excutescheme.getDynamicObject("timetag").getLong("id") == scheme.getDynamicObject("mpsoptimetag").getLong("ID");
            //设置默认值
            if (showMpruleFlex) {
                this.setMpRuleDefaultValue();
            }
            this.setMustInputValue();
            this.getView().setVisible(showMpruleFlex,"flexpanelap4");
        }else{
            //未设置了现绩效汇总时间标识
            //取考核方案上得周期类型
            DynamicObject cycleType = scheme.getDynamicObject("cycletype");
            //获取考核活动
            String tagName = this.getModel().getDataEntity().getDynamicObject("executescheme").getDynamicObject("timetag").getString("name");
            //返回绩效结果汇总末尾标识,获取各周期类型对应的默认值，若用户没有自己维护的话
            ActivityTimeStampEnums timeStampEnums = ActivityTimeStampEnums.getEndTimeStampByType(cycleType.getLong("id"));
            // Without a summary tag, the panel can show only when the execute scheme's time tag
            // name matches, ignoring case, the end tag that ActivityTimeStampEnums gives for the
            // scheme's cycle type. An unknown cycle type yields null and keeps showMpruleFlex
            // false.
            boolean showMpruleFlex = false;
            if (timeStampEnums!=null){
                //若考核方案上的周期类型和考核活动上的周期类型不一致则无法进行结果汇总
                //比如：考核方案上的周期类型为年度但是考核活动上维护的是上半年则无法进行结果汇总
                showMpruleFlex = HRStringUtils.equalsIgnoreCase(tagName,timeStampEnums.getTag());
            }
            //设置默认值
            if (this.getModel().getValue("mpgenway")==null||"".equals(this.getModel().getValue("mpgenway"))){
                // An empty or null generation mode defaults to 1 and is pushed to the client
                // before the must-input rule is computed from it.
                this.getModel().setValue("mpgenway",1);
                this.getView().updateView("mpgenway");
            }
            this.setMustInputValue();
            //考核方案如果是年度分期，年度结果=最后一个考核周期等时间维度标识，三种人全部生成
            //考核方案是年度不分期，年度结果由绩效关注生成
            if ((CYCLE_YEAR == cycleType.getLong("id")&& scheme.getBoolean("isperiodassess") ||
                    CYCLE_YEAR != cycleType.getLong("id")) && showMpruleFlex){
                // Defaults apply when the tags match and the scheme is either a non-year cycle, or
                // a year cycle with periodic assessment. Example: a year cycle with isperiodassess
                // true and a matching tag gets the defaults, while the same scheme with
                // isperiodassess false hides the panel. A tag mismatch always hides it.
                this.setMpRuleDefaultValue();
            }else{
                this.getView().setVisible(false,"flexpanelap4");
            }
        }
        // The three summary fields stay editable only while activitystatus is "20". Any other
        // status, including a null one, disables them.
        boolean enable = "20".equals( this.getModel().getValue("activitystatus"));
        this.getView().setEnable(enable,"isneedmpgenway","mpgenway","mpruleset");
        this.getView().updateView("isneedmpgenway");
        this.getView().updateView("mpgenway");
        this.getView().updateView("mpruleset");
    }

    /**
     *  @Description: 设置时间轴控件entry默认值
     */
    private void setTreeEntryEntityDefaultValue() {
        // Rows are created between beginInit and endInit so the field writes run without the
        // model's change handling. updateView then sends the rebuilt entry to the client.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //设置面板默认值但是不触发任何校验和建模操作
        model.beginInit();
        TableValueSetter valueSetter = new TableValueSetter(new String[]{});
        valueSetter.addField(TREE_PERIOD,new Object[]{});
        valueSetter.addField(TREE_DATE_RANGE_FIELD,new Object[]{});

        // 获取考核方案
        long schemeId = this.getModel().getDataEntity().getLong("executescheme.scheme.id");
        // The scheme is reloaded by the execute scheme's scheme id rather than read from the form,
        // so its period configuration and cycle settings come from the stored scheme.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject schemeDynObj = assessActivityApplicationService.querySchemeById(schemeId);

        //获取年
        Date dateTime = this.getModel().getDataEntity().getDate("year");

        // 组装考核方案的周期信息，构建时间轴
        //a. 判断是否是分期考核
        boolean isPeriodAssess = schemeDynObj.getBoolean("isperiodassess");
        // Periodic schemes build a hierarchy. The first period configuration row maps its cycle
        // code to "P0", and each later row maps its code to the previous row's code. For rows
        // whose types map to Y then Q, parentMap becomes {Y=P0, Q=Y}; the LinkedHashMap keeps that
        // order for genAllCyclePeriodDateRange. Rows are created through createTopPeriodDateRange,
        // so valueSetter stays empty in this branch.
        if (isPeriodAssess) {
            //分期考核,时间范围与分期设置中的设置相同
            // 提取考核方案的分期配置的分录
            DynamicObjectCollection periodConfColl = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            Map<String, String> parentMap = new LinkedHashMap<>(16);
            for (int i = 0; i < periodConfColl.size(); i++) {
                DynamicObject entryEntity = (DynamicObject) periodConfColl.get(i);
                long cycleTypeId = entryEntity.getLong("pcycletype.id");
                // 构建父子级关系map
                if (i > 0){
                    parentMap.put(CYCLE_TYPE_MAP.get(cycleTypeId) ,
                            CYCLE_TYPE_MAP.get(((DynamicObject) periodConfColl.get(i - 1)).getLong("pcycletype.id")));
                }else {
                    parentMap.put(CYCLE_TYPE_MAP.get(cycleTypeId), "P0");
                }
            }
            //生成所有周期以及周期开始到结束的数据
            List<CyclePeriodDateRange> cyclePeriodDateRanges = CyclePeriodDateRange.genAllCyclePeriodDateRange(parentMap, periodConfColl, dateTime);
            // 按照层级设置建模值
            for (CyclePeriodDateRange cyclePeriodDataRange : cyclePeriodDateRanges) {
                // Each top-level node appends one row, then inserts its descendants relative to
                // that row's index.
                createTopPeriodDateRange(cyclePeriodDataRange);
            }
        }else {
            //非分期考核
            DynamicObject cycleSchemeDynObj =schemeDynObj.getDynamicObject("cyclescheme");
            // Non-periodic schemes get a flat list of ranges for the year of the "year" field. The
            // ranges are collected into valueSetter and created in one batch after the branch.
            DynamicObject cycleTypeDynObj =schemeDynObj.getDynamicObject("cycletype");
            int year = HRDateTimeUtils.getYear(dateTime);
            List<CyclePeriodDateRange> cyclePeriodDateRanges = CyclePeriodDateRange.genCyclePeriodDateRange(cycleSchemeDynObj, cycleTypeDynObj, year);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String newDateStr = "";
            // The try wraps the whole loop, so a range text that fails to parse stops adding rows
            // for itself and every later range. Rows already added to the setter are still
            // created.
            try {
                for (CyclePeriodDateRange periodAndDateRange : cyclePeriodDateRanges) {
                    String[] dateRange = periodAndDateRange.getDateRange().split("~");
                    Date startDate = formatter.parse(dateRange[0]);
                    Date endDate = formatter.parse(dateRange[1]);
                    //处理跨年周期：开始日期晚于结束日期时，结束日期顺延到次年
                    newDateStr = periodAndDateRange.getDateRange();
                    //开始时间大于结束时间的情况
                    if (startDate.compareTo(endDate) > 0){
                        // Cross-year roll-over: for "2023-07-01~2023-06-30" the start parses later
                        // than the end, so the year text of the end is incremented, giving
                        // "2023-07-01~2024-06-30". Equal or ordered dates keep the original text.
                        String[] dateStr = dateRange[1].split("-");
                        dateStr[0] = Integer.parseInt(dateStr[0])+ 1 + "";
                        newDateStr = dateRange[0] + "~" + dateStr[0] + "-" + dateStr[1] + "-" + dateStr[2];
                    }
                    valueSetter.addRow(new Object[]{periodAndDateRange.getFormatPeriod(), newDateStr});
                }
            } catch (ParseException e) {
                LOGGER.error(e.getMessage());
            }
        }

        // In the periodic branch this batch call receives a setter with columns but no rows; the
        // rows there were already created one by one.
        model.batchCreateNewEntryRow(TREE_ENTRY_ENTITY, valueSetter);
        model.endInit();
        this.getView().updateView(TREE_ENTRY_ENTITY);
    }

    /**
     *  @Description: 创建一级时间轴
     * @param topCyclePeriodDataRange
     */
    private void createTopPeriodDateRange(CyclePeriodDateRange topCyclePeriodDataRange) {
        //重新添加
        int newRowIndex = getModel().createNewEntryRow(TREE_ENTRY_ENTITY);
        // The new row is appended by createNewEntryRow and filled directly on its entity rather
        // than through model.setValue. The date text uses the same cross-year roll-over as the
        // flat branch. If parsing fails, the period label is set but the range column stays unset.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, newRowIndex);
        entryRowEntity.set(TREE_PERIOD,topCyclePeriodDataRange.getFormatPeriod());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String[] dateRange = topCyclePeriodDataRange.getDateRange().split("~");
        //处理跨年周期：开始日期晚于结束日期时，结束日期顺延到次年
        String newDateStr = topCyclePeriodDataRange.getDateRange();
        try {
            Date startDate = formatter.parse(dateRange[0]);
            Date endDate = formatter.parse(dateRange[1]);
            //开始时间大于结束时间的情况
            if (startDate.compareTo(endDate) > 0){
                String[] dateStr = dateRange[1].split("-");
                dateStr[0] = Integer.parseInt(dateStr[0])+ 1 + "";
                newDateStr = dateRange[0] + "~" + dateStr[0] + "-" + dateStr[1] + "-" + dateStr[2];
            }
            entryRowEntity.set(TREE_DATE_RANGE_FIELD,newDateStr);
        } catch (ParseException e) {
            LOGGER.error(e.getMessage());
        }
        List<CyclePeriodDateRange> children = topCyclePeriodDataRange.getChildCyclePeriodDateRange();
        // A node without children ends the recursion here. Otherwise each child is inserted at
        // this row's index through createChildPeriodDateRange.
        if (CollectionUtils.isEmpty(children)){
            return;
        }
        for (CyclePeriodDateRange childrenNode : children) {
            createChildPeriodDateRange(childrenNode,newRowIndex);
        }
    }

    /**
     *  @Description: 创建子时间范围
     * @param childPeriodDateRange
     */
    private void createChildPeriodDateRange(CyclePeriodDateRange childPeriodDateRange,int position) {
        //有序插入
        int insertEntryRow = getModel().insertEntryRow(TREE_ENTRY_ENTITY, position);
        // The child is inserted with insertEntryRow at the parent's index, and the returned index
        // names the row to fill. Grandchildren are then inserted at the child's returned index, so
        // the tree is walked depth-first and each level is positioned relative to the row just
        // created.
        DynamicObject childRowEntity = getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, insertEntryRow);
        childRowEntity.set(TREE_PERIOD,childPeriodDateRange.getFormatPeriod());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String[] dateRange = childPeriodDateRange.getDateRange().split("~");
        //处理跨年周期：开始日期晚于结束日期时，结束日期顺延到次年
        String newDateStr = childPeriodDateRange.getDateRange();
        // Same roll-over rule as above. A parse failure leaves this row's range unset but still
        // goes on to its children.
        try {
            Date startDate = formatter.parse(dateRange[0]);
            Date endDate = formatter.parse(dateRange[1]);
            //开始时间大于结束时间的情况
            if (startDate.compareTo(endDate) > 0){
                String[] dateStr = dateRange[1].split("-");
                dateStr[0] = Integer.parseInt(dateStr[0])+ 1 + "";
                newDateStr = dateRange[0] + "~" + dateStr[0] + "-" + dateStr[1] + "-" + dateStr[2];
            }
            childRowEntity.set(TREE_DATE_RANGE_FIELD,newDateStr);
        } catch (ParseException e) {
            LOGGER.error(e.getMessage());
        }
        List<CyclePeriodDateRange> childrenPeriodDateRangeList = childPeriodDateRange.getChildCyclePeriodDateRange();
        if (CollectionUtils.isEmpty(childrenPeriodDateRangeList)){
            return;
        }
        for (CyclePeriodDateRange tempChildPeriodDateRange : childrenPeriodDateRangeList) {
            createChildPeriodDateRange(tempChildPeriodDateRange, insertEntryRow);
        }
    }

    /**
     *  @Description: 设置面板用户传递的默认值，考核年和执行计划
     */
    private void setDefaultValueByCustom() {
        //获取自定义参数年和执行计划的实例
        this.setYearAndExecuteScheme();
        //根据单据的不同状态（新增、修改）给面板定义初始值
        BillOperationStatus billStatus = ((BaseShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // Only a new bill derives period, name, number, dates and participant setting, all from
        // the year and executescheme just written. Existing records only lock daterangefield, and
        // only once the activity is executing or completed.
        if (BillOperationStatus.ADDNEW.equals(billStatus)) {
            //获取考核年实例
            Date yearDateTime = this.getModel().getDataEntity().getDate("year");
            int yearInt = HRDateTimeUtils.getYear(yearDateTime);
            //设置周期和周期名称,周期名称通过周期计算，周期通过考核年和考核周期计算
            this.setPeriodNameAndPeriod(yearInt);
            //设置考核活动的名称和编号,调用编码接口生成唯一的编码
            this.setNameAndNumber(yearInt);
            //通过考核年、考核方案和时间维度查询方案上的周期设置并获取周期开始日期和结束日期，然后设置
            this.setActivityStartAndEndDate();
            //设置面板的流程参与人、设置流程参与人配置列表id的默认值
            this.setPassNodeSettingValue();
        } else {
            // 设置字段是否可以编辑
            String activityStatus = this.getModel().getDataEntity().getString("activitystatus");
            if (ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus) ||
                    ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
                this.getView().setEnable(Boolean.FALSE, "daterangefield");
            }
        }
    }

    /**
     * @Description: 设置考核流程参与人配置默认值
     */
    private void setPassNodeSettingValue() {
        //获取执行计划实例
        DynamicObject executeSchemeDy =(DynamicObject) this.getModel().getDataEntity().get("executescheme");
        //设置查询参数
        QFilter filter = new QFilter("iscurrentversion", "=", "0");
        // Loads this execute scheme's process participant settings whose iscurrentversion is "0",
        // newest createtime first, and takes the first id. With no match, processpermsetting keeps
        // its current value.
        filter.and(new QFilter("excutescheme", "=", executeSchemeDy.getLong("id")));
        //根据查询条件查询考核流程参与人配置表
        DynamicObject[] datas = BusinessDataServiceHelper.load("epa_processpermsetting", "id",
                new QFilter[]{filter}, "createtime desc");
        //如果存在考核流程参与人配置名称则设置默认值
        if (datas.length > 0) {
            this.getModel().setValue("processpermsetting", datas[0].getPkValue());
        }
    }

    /**
     * @Description: 设置考核活动名称和编号
     * @param yearInt
     */
    private void setNameAndNumber(int yearInt) {
        // The name is the localized pattern filled with year, time tag name and assessment scope
        // name, in that order. The number comes from the epa_activity coding rule evaluated
        // against the current data. A non-empty number is written and the field locked; an empty
        // one leaves the number field editable and unset.
        DynamicObject executeSchemeDy =(DynamicObject) this.getModel().getDataEntity().get("executescheme");
        //设置初始值
        String activityName = String.format(ResManager.loadKDString("%1$s%2$s%3$s考核活动", "EvaluationActivityEdit_2", "opmc-epa-formplugin", new Object[0]),
                String.valueOf(yearInt),
                executeSchemeDy.getString("timetag.name"),
                executeSchemeDy.getString("assessscope.name"));
        this.getModel().setValue("name", activityName);
        // 设置 number 值
        String number = CodeRuleServiceHelper.getNumber("epa_activity",
                this.getModel().getDataEntity(), null);
        // 编码规则不为空且启用的情况下，编号栏位设置不可编辑
        if (!(HRStringUtils.isEmpty(number))) {
            // 设置number值,根据编码规则生成编号
            this.getModel().setValue("number", number);
            this.getView().setEnable(Boolean.FALSE, "number");
        }
    }

    /**
     * @Description: 设置考核周期和周期名称
     * @param yearInt
     */
    private void setPeriodNameAndPeriod(int yearInt) {
        //获取执行计划的时间维度
        long timeTagId = this.getModel().getDataEntity().getLong("executescheme.timetag.id");
        // period is the year digits followed by the time tag name, so year 2023 with a tag named T
        // gives "2023T". periodname comes from getPeriodName, which needs the queried tag's number
        // and cycletype.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject timeTag = assessActivityApplicationService.queryTimmTag(timeTagId);
        // 设置默认值
        String period = yearInt + timeTag.getString("name");
        String periodName = this.getPeriodName(timeTag, yearInt);
        this.getModel().setValue("period", period);
        this.getModel().setValue("periodname", periodName);
    }

    /**
     * @Description: 获取自定义参数年和执行计划的实例
     */
    private void setYearAndExecuteScheme() {
        //获取自定义参数范围年的实例
        Object year = this.getView().getFormShowParameter().getCustomParam("year");
        //获取自定义参数考核范围执行计划实例
        Object executeScheme = this.getView().getFormShowParameter().getCustomParam("executescheme");
        //假如年实例不为空则设置面板的默认值，并将其设置为不可编辑
        if (!Objects.isNull(year)) {
            // A year passed in as a parameter overrides the form value and locks the field;
            // without one, the year field is left as it is.
            this.getModel().setValue("year", year);
            this.getView().setEnable(Boolean.FALSE, "year");
        }
        //假如考核范围执行计划实例不为空则设置面板的默认值，并将其设置为不可编辑
        if (!Objects.isNull(executeScheme)) {
            this.getModel().setValue("executescheme", executeScheme);
            // scheme has to be written after executescheme, because its id is read through the
            // execute scheme just set. A missing parameter leaves executescheme, scheme and their
            // editability unchanged.
            this.getModel().setValue("scheme", this.getModel().getDataEntity().getLong("executescheme.scheme.id"));
            this.getView().setEnable(Boolean.FALSE, "executescheme");
        }
    }

    /**
     * @Description: 设置考核活动的周期开始日期和结束日期
     */
    private void setActivityStartAndEndDate() {
        //获取考核年和方案id
        int year = HRDateTimeUtils.getYear(this.getModel().getDataEntity().getDate("year"));
        // The scheme's cycle setting entries come keyed by periodflag, and the execute scheme's
        // time tag name is used as that key. When no entry matches, both period dates are set to
        // null.
        long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
        //获取执行计划的时间维度名称
        String timeTagName = this.getModel().getDataEntity().getString("executescheme.timetag.name");
        //通过方案id获取方案上的周期设置实例
        Map<Long, Map<String, DynamicObject>> schemeIdCycleSchemeMap = getCycleSchemeDynObjMap();
        Map<String, DynamicObject> periodFlagPeriodConfMap = schemeIdCycleSchemeMap.get(schemeId);
        Date periodStartDate = null;
        Date periodEndDate = null;
        // 获取方案上当前时间周期标识的周期设定数据
        DynamicObject periodConfDynObj = periodFlagPeriodConfMap.get(timeTagName);
        if (periodConfDynObj != null){
            String periodStart = periodConfDynObj.getString("periodstart");
            String periodEnd = periodConfDynObj.getString("periodend");
            try {
                periodStartDate = HRDateTimeUtils.parseDate(year + "-" + periodStart );
                //开始期限大于结束日期，则表示超过一整年，比如开始日期是7月1日，结束是次年6月30日
                if (periodStart.compareTo(periodEnd) > 0){
                    // Text comparison of the two settings: when periodstart sorts after periodend,
                    // for example start text 07-01 against end text 06-30, the end is parsed in
                    // the next year. Year 2023 then gives 2023-07-01 to 2024-06-30. The start
                    // always uses the unchanged year.
                    year++;
                }
                periodEndDate = HRDateTimeUtils.parseDate(year + "-" + periodEnd);
            } catch (ParseException e) {
                // A parse failure keeps whichever date was parsed before it; if only the end
                // fails, the start is set and the end is null. Both fields are written either way.
                LOGGER.error(e);
            }
        }
        this.getModel().setValue("periodstartdate",periodStartDate);
        this.getModel().setValue("periodenddate",periodEndDate);
    }

    /**
     * @Description: 获取考核方案默认周期设置周期map
     * @return java.util.Map<java.lang.Long,java.util.Map<java.lang.String,kd.bos.dataentity.entity.DynamicObject>>
     */
    private Map<Long, Map<String, DynamicObject>> getCycleSchemeDynObjMap() {
        // 通过动态实体根据方案id查询周期设置，不缓存
        long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
        // Only the current scheme's id is queried, and the outer map is keyed by the ids returned.
        // Periodic schemes merge the setting entries of every period configuration's cycle scheme.
        // A periodflag seen twice keeps the last entry, and configurations without setting entries
        // are skipped.
        List<Long> schemeIdList = Collections.singletonList(schemeId);
        // 根据方案id获取方案动态实体，包含方案的周期设置数据
        AssessSchemeApplicationService assessSchemeApplicationService= new AssessSchemeApplicationService();
        DynamicObject[] schemeDynObjArr = assessSchemeApplicationService.getSchemeArrBySchemeIdList(schemeIdList);
        // 获取考核方案默认的周期设置
        Map<Long, Map<String, DynamicObject>> schemeIdCycleSchemeMap = new HashMap<>(16);
        for (DynamicObject schemeDynObj : schemeDynObjArr) {
            long tempSchemeId = schemeDynObj.getLong("id");
            Map<String, DynamicObject> cycleSchemeDynObjMap = schemeIdCycleSchemeMap.computeIfAbsent(tempSchemeId, k -> new HashMap<>(16));
            // 1. 此处直接封装计算考核期间所需要的periodDateRange
            if (schemeDynObj.getBoolean("isperiodassess")) {
                DynamicObjectCollection periodConfColl = schemeDynObj.getDynamicObjectCollection("periodconfentity");
                //分期考核，获取配置关联的周期设置数据，使用配置的开始结束时间
                for (DynamicObject periodConfDynObj : periodConfColl) {
                    DynamicObjectCollection periodConfEntryEntity = periodConfDynObj.getDynamicObjectCollection("pcyclescheme.entryentity");
                    if(periodConfEntryEntity==null){
                        continue;
                    }
                    for (DynamicObject entryEntity : periodConfEntryEntity) {
                        cycleSchemeDynObjMap.put(entryEntity.getString("periodflag"),entryEntity);
                    }
                }
            }else {
                // 2. 非分期考核，方案设置的周期设置数据构建唯一周期统一的开始结束时间
                DynamicObject cycleSchemeDynObj = schemeDynObj.getDynamicObject("cyclescheme");
                // A non-periodic scheme without a cycle scheme leaves an empty inner map.
                // Collectors.toMap throws IllegalStateException if two setting entries share a
                // periodflag, unlike the put-based merge in the periodic branch.
                if (cycleSchemeDynObj != null) {
                    DynamicObjectCollection cycleSchemeSettingColl = cycleSchemeDynObj.getDynamicObjectCollection("entryentity");
                    // 通过周期标识构建map求值
                    Map<String, DynamicObject> periodFlagCycleSchemeMap = cycleSchemeSettingColl.stream().collect(Collectors.toMap(
                            periodConf -> periodConf.getString("periodflag"),periodConf -> periodConf
                    ));
                    cycleSchemeDynObjMap.putAll(periodFlagCycleSchemeMap);
                }
            }
        }
        return schemeIdCycleSchemeMap;
    }

    /**
     *  @Description: 获取合适的考核周期名称
     * @param timeTag
     * @param yearInt
     * @return java.lang.String
     */
    private String getPeriodName(DynamicObject timeTag, int yearInt) {
        // Starts from the localized "<year>年" text. Number 101010_S keeps that text unchanged.
        // 102010_S and 102020_S wrap the year text, not the bare year, in their own patterns. Any
        // other tag appends its name minus the first character, then the cycle type name: tag
        // "X3", cycle "C" and year 2023 give "2023年3C".
        DynamicObject cycleType = timeTag.getDynamicObject("cycletype");
        //默认名称和周期类型
        String periodName = ResManager.loadKDString("%1$s年", "EvaluationActivityEdit_3", "opmc-epa-formplugin", new Object[]{yearInt});
        if (!HRStringUtils.equals(timeTag.getString("number"),"101010_S")){
            //时间标识编号不是全年的
            if (HRStringUtils.equals(timeTag.getString("number"),"102010_S")){
                //时间表识是上半年特殊处理
                periodName = ResManager.loadKDString("%1$s上半年", "EvaluationActivityEdit_4", "opmc-epa-formplugin", new Object[]{periodName});
            } else if (HRStringUtils.equals(timeTag.getString("number"),"102020_S")){
                periodName = ResManager.loadKDString("%1$s下半年", "EvaluationActivityEdit_5", "opmc-epa-formplugin", new Object[]{periodName});
            } else{
                //其余情况下使用时间标识进行截取拼装
                periodName = periodName + timeTag.getString("name").substring(1) + cycleType.getString("name");
            }
        }
        return periodName;
    }

    /**
     *  @Description: 属性值改变事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dispatches on the changed field's key, and the empty-key case shares the executescheme
        // branch. For the two summary fields, only the first entry of the change set is examined.
        // A non-empty new value re-evaluates summary visibility; an empty or null one writes the
        // change's old value into mpgenway.
        String name = e.getProperty().getName();
        switch (name) {
            case "":
            case "executescheme":
                // 考核方案变化时,设置考核流程和考核表单
                setAssessFormAndWorkFlow();
                break;
            case "periodstartdate":
            case "periodenddate":
                //更新周期范围
                updateTreeEntryDateRange();
                break;
            case MP_GENWAY:
            case IS_NEEDMPGENWAY:
                if (e.getChangeSet()[0].getNewValue() != null && !"".equals(e.getChangeSet()[0].getNewValue())) {
                    // 根据 现绩效汇总生成方式 判断是否显示 现绩效汇总规则
                    setMpRuleVisible();
                } else {
                    this.getModel().setValue(MP_GENWAY, e.getChangeSet()[0].getOldValue());
                }
                break;
            default:
                break;
        }
    }

    /**
     *  @Description: 根据当前周期和已创建的考核活动更新时间轴的周期范围
     */
    private void updateTreeEntryDateRange() {
        // 获取考核周期
        String period = this.getModel().getDataEntity().getString("period");
        // Activities already created for the same scheme and assessment scope are keyed by period.
        // Collectors.toMap throws IllegalStateException if two of them share a period text.
        long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
        long assessScopeId = this.getModel().getDataEntity().getLong("executescheme.assessscope.id");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        //根据考核方案id和考核范围获取考核活动数组
        DynamicObject[] createdActivityArrByScheme = assessActivityApplicationService.queryActivityArrBySchemeId(schemeId, assessScopeId);
        // 根据已创建的考核活动设置树结构
        Map<String, DynamicObject> periodActivityDynObjMap = Arrays.stream(createdActivityArrByScheme).collect(Collectors.toMap(
                activityDynObj -> activityDynObj.getString("period"), activityDynObj -> activityDynObj
        ));

        // 获取时间轴分录
        DynamicObjectCollection treePeriodDynObjColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(TREE_ENTRY_ENTITY);

        // The row whose period equals the form's period shows the form's dates. Only a start gives
        // "2023-01-01", only an end gives that date alone, and both give "2023-01-01~2023-06-30".
        // Then any row whose period has a stored activity is overwritten with that activity's
        // stored dates, so for a saved activity the stored range wins over unsaved edits.
        boolean updateTreeEntryFlag = false;
        for (DynamicObject treePeriodDynObj : treePeriodDynObjColl) {
            String treePeriod = treePeriodDynObj.getString(TREE_PERIOD);
            if (treePeriod.equals(period)) {
                Date startDate = this.getModel().getDataEntity().getDate("periodstartdate");
                Date endDate = this.getModel().getDataEntity().getDate("periodenddate");
                if(startDate != null && endDate == null){
                    String formatStartDate = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
                    treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate);
                }
                if (endDate != null && startDate ==null){
                    String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
                    treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatEndDate);
                }
                if (startDate != null && endDate != null){
                    String formatStartDate = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
                    String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
                    treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate + "~" + formatEndDate);
                }
                updateTreeEntryFlag = true;
            }
            // 根据考核周期，更新考核方案已创建时间周期段
            DynamicObject activityDynObj = periodActivityDynObjMap.get(treePeriod);
            if (activityDynObj != null) {
                String formatStartDate = HRDateTimeUtils.format(activityDynObj.getDate("periodstartdate"), "yyyy-MM-dd");
                String formatEndDate = HRDateTimeUtils.format(activityDynObj.getDate("periodenddate"), "yyyy-MM-dd");
                treePeriodDynObj.set(TREE_DATE_RANGE_FIELD, formatStartDate + "~" + formatEndDate);
                updateTreeEntryFlag = true;
            }
        }
        if (updateTreeEntryFlag) {
            this.getView().updateView(TREE_ENTRY_ENTITY);
        }
    }

    /**
     *  @Description: 考核表单和考核流程为空时设置默认值
     */
    private void setAssessFormAndWorkFlow() {
        //获取自定义参数考核活动的实例
        Object activity = this.getView().getFormShowParameter().getCustomParam("activity");
        // Fills assessform and perfworkflow only when they are empty, so values already chosen
        // survive an executescheme change. Without the "activity" parameter the defaults come from
        // the execute scheme. With it, the referenced activity is queried and its form and
        // workflow are copied.
        if (activity == null) {
            //获取面板的考核表单实例
            if (this.getModel().getDataEntity().getDynamicObject("assessform") == null) {
                //获取考核范围执行计划实例
                DynamicObject assessFormDynObj = this.getModel().getDataEntity().getDynamicObject("executescheme.assessform");
                this.getModel().setValue("assessform", assessFormDynObj); //意思是取默认表单
            }
            if (this.getModel().getDataEntity().getDynamicObject("perfworkflow") == null) {

                DynamicObject perfWorkFlowDynObj = this.getModel().getDataEntity().getDynamicObject("executescheme.perfworkflow");
                this.getModel().setValue("perfworkflow", perfWorkFlowDynObj);
            }
        } else {
            DynamicObject activityDyn = new AssessActivityApplicationService().queryOne(activity);
            if (this.getModel().getDataEntity().getDynamicObject("assessform") == null) {
                DynamicObject assessFormDynObj = activityDyn.getDynamicObject("assessform");
                this.getModel().setValue("assessform", assessFormDynObj);
            }
            if (this.getModel().getDataEntity().getDynamicObject("perfworkflow") == null) {
                DynamicObject perfWorkFlowDynObj = activityDyn.getDynamicObject("perfworkflow");
                this.getModel().setValue("perfworkflow", perfWorkFlowDynObj);
            }
        }
    }

    /**
     *  @Description: 操作前触发事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The epa_activity permission check runs for every operation on this form, including
        // refresh and save. Without the permission, the operation is cancelled with a notification
        // before any other step. Otherwise the must-input rule on mpruleformula is recomputed so
        // the operation sees the current switch and mode.
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        long currUserId = RequestContext.get().getCurrUserId();
        //判断是否有考核活动的新增权限
        boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "47156aff000000ac");
        if (!hasPermission){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“考核活动”的“新增”权限，请联系管理员。", "EvaluationActivityEdit_6", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        setMustInputValue();
        if ("donothing_savestartup".equals(operateKey)){
            //根据考核活动主键去查询考核活动的状态
            long activityId = this.getView().getModel().getDataEntity().getLong("id");
            // Start checks apply only to a stored activity, one whose id is not 0. A status other
            // than TO_BE_EXECUTE cancels the start and refreshes the form. Statuses "30" and "40"
            // get a message; any other status leaves the message empty. A new record skips the
            // check.
            if (activityId != 0){
                AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                DynamicObject assessActivity = assessActivityApplicationService.queryOne(activityId);
                String message = "";
                // 仅待执行，可启动。
                if (!HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.TO_BE_EXECUTE.getValue())) {
                    switch (assessActivity.getString("activitystatus")){
                        case "30":
                            message = ResManager.loadKDString("状态为“待执行”的考核活动才能启动。", "EvaluationActivityEdit_7", "opmc-epa-formplugin", new Object[0]);
                            break;
                        case "40":
                            message = ResManager.loadKDString("状态为“待执行”的考核活动才能启动。","EvaluationActivityEdit_8", "opmc-epa-formplugin", new Object[0]);
                            break;
                        default: break;
                    }
                    this.getView().showErrorNotification(message);
                    args.setCancel(true);
                    getView().invokeOperation("refresh");
                }
            }
        }
        // The mpruleset operation is always cancelled and instead opens epa_mpruleset modally with
        // the scheme id. On the first open the rule VO is built from the activity's own mprule, if
        // it has one, and passed as JSON. Later opens pass the cached "tempvo" string, which
        // closedCallBack updates whenever the dialog returns a VO.
        if ("mpruleset".equals(operateKey)) {
            args.setCancel(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epa_mpruleset");
            //允许界面操作
            formShowParameter.setHasRight(true);
            CloseCallBack closeCallBack = new CloseCallBack(this, "mpruleset");
            formShowParameter.setCloseCallBack(closeCallBack);
            formShowParameter.setCustomParam("scheme", this.getModel().getDataEntity().getDynamicObject("scheme").getLong("id"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            //如果是第一次打开（从基本信息中打开，浅拷贝一个现绩效汇总规则的vo，不要直接保存）
            if (StringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))) {
                if (this.getModel().getValue("mprule") != null) {
                    MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
                    List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
                    MpRuleUtils.buildVoByMpRule((DynamicObject) this.getModel().getValue("mprule"), mpRuleSetVO, entryentities);
                    formShowParameter.setCustomParam("tempvo", JSON.toJSON(mpRuleSetVO));
                }
            } else {
                formShowParameter.setCustomParam("tempvo", this.getView().getPageCache().get("tempvo"));
            }
            this.getView().showForm(formShowParameter);
        }
        // A save started with an "activity" parameter is cancelled when that activity no longer
        // exists. The parameter is cast to Long, so it has to have been passed as one.
        if ("save".equals(operateKey) && this.getView().getFormShowParameter().getCustomParam("activity") != null) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
            if (!assessActivityEntityService.isExists(activityId)) {
                String errorNotification = String.format(ResManager.loadKDString("考核活动不存在，请退出重新选择。", "EvaluationActivityEdit_20", "opmc-epa-formplugin", new Object[0]));
                this.getView().showErrorNotification(errorNotification);
                args.setCancel(true);
                return;
            }
        }
        // Marks the page so that the afterBindData following this refresh does not add the policy
        // tab pages again.
        if("refresh".equals(operateKey)){
            this.getView().getPageCache().put("systemRefresh","true");
        }
        // tabSelected stores the editor text only when a tab is left, so before saving, the text
        // of the tab still open is copied into its row. Any row still empty afterwards, including
        // the current one when the editor is empty, is set to a single space.
        if ("donothing_savestartup".equals(operateKey) || "donothing_save".equals(operateKey)){
            Tab policyTab = getControl("policytabap");
            String currentTab = policyTab.getCurrentTab();
            DynamicObjectCollection perfpolicyentry = getModel().getEntryEntity("perfpolicyentry");
            RichTextEditor richTextEditor = this.getControl("policyeditorap");
            String oldText = richTextEditor.getText();
            for (int i = 0; i < perfpolicyentry.size(); i++) {
                if (HRStringUtils.equals(currentTab,perfpolicyentry.get(i).getString("locale.id"))){
                    getModel().setValue("policyguide",oldText,i);
                }
                if (HRStringUtils.isEmpty(perfpolicyentry.get(i).getString("policyguide"))){
                    getModel().setValue("policyguide"," " ,i);
                }
            }
        }
    }

    /**
     *  @Description: 操作后触发事件
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The two donothing operations are preparation steps. On success they record in
        // "savestartup" whether a start follows, lock the execute scheme, settle mprule and then
        // invoke the real "save". The success branch for "save" below opens the startup dialog
        // only when "savestartup" is "true".
        MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
        // 保存逻辑
        if ("donothing_save".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().getPageCache().put("savestartup", "false");
            DynamicObject executeSchemeDynObj = this.getModel().getDataEntity().getDynamicObject("executescheme");
            long executeSchemeId = executeSchemeDynObj.getLong("id");
            // Takes a strict "modify" mutex on the execute scheme record. If another holder has
            // it, the user is told the plan is being generated and nothing is saved. The lock is
            // released explicitly after the save is invoked; an IOException from the DataMutex
            // resource is logged and reported.
            try(DataMutex dataMutex = DataMutex.create()){
                MutexLockInfo mutexLockInfo = new MutexLockInfo();
                mutexLockInfo.setDataObjId(String.valueOf(executeSchemeId));
                mutexLockInfo.setEntityNumber("epa_executescheme");
                mutexLockInfo.setOperationKey("modify");
                mutexLockInfo.setStrict(true);
                mutexLockInfo.setCallSource("default");
                mutexLockInfo.setDataObjNumber(executeSchemeDynObj.getString("name"));
                boolean require = dataMutex.require(mutexLockInfo);
                if (!require){
                    String lockMsg = String.format(ResManager.loadKDString("考核执行计划“%s”正在生成，请稍后重试。","EvaluationActivityEdit_9", "opmc-epa-formplugin", new Object[0]), this.getModel().getDataEntity().getString("executescheme.name"));
                    this.getView().showErrorNotification(lockMsg);
                    return;
                }

                DynamicObject rule = null;
                boolean genway = false;
                // genway is true for any mode other than "2", and an empty or null mode keeps it
                // false. So mode "1" gives true and "2" gives false.
                if (!"".equals(this.getModel().getValue(MP_GENWAY)) && this.getModel().getValue(MP_GENWAY)!=null ){
                    genway = Integer.parseInt((String) this.getModel().getValue(MP_GENWAY)) != 2;
                }

                // With a scheme rule, the switch on and genway true, the VO from getMpRuleSetVO is
                // saved over the activity's own rule when that rule differs from the scheme's.
                // Otherwise it is saved as a new rule with id 0, so the scheme's rule record is
                // not passed to saveByVo. With the switch on but no scheme rule or genway false, a
                // new rule is saved; with the switch off, mprule is cleared.
                if (this.getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule") != null && (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY) && genway) {
                    MpRuleSetVO mpRuleSetVO = this.getMpRuleSetVO();
                    //该考核活动已经绑定了现绩效汇总规则
                    if (this.getModel().getDataEntity().getDynamicObject("mprule") != null &&
                            this.getModel().getDataEntity().getDynamicObject("mprule").getLong("id") !=
                                    this.getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id") ){
                        rule = mpRuleEntityService.saveByVo(mpRuleSetVO, this.getModel().getDataEntity().getDynamicObject("mprule").getLong("id"));
                    }else{
                        //新增
                        rule =mpRuleEntityService.saveByVo(mpRuleSetVO, 0L);
                    }
                    this.getModel().setValue("mprule", rule);
                } else if ((Boolean)this.getModel().getValue(IS_NEEDMPGENWAY)) {
                    //构建现绩效汇总规则的mpruleset
                    MpRuleSetVO mpRuleSetVO = this.getMpRuleSetVO();
                    //新增
                    rule = mpRuleEntityService.saveByVo(mpRuleSetVO, 0L);
                    this.getModel().setValue("mprule", rule);
                }else{
                    this.getModel().setValue("mprule", null);
                }
                //控制赋值是否生成下期汇总和生成那个taglet的汇总
                this.lastPeriodAndSetValue();
                // lastPeriodAndSetValue runs after mprule is settled and can still clear both the
                // switch and mprule. The "activity" option variable carries the custom parameter
                // as text, or "" when it is absent, into the save.
                OperateOption operateOption = OperateOption.create();
                //获取自定义参数的考核活动的id值（仅生成执行过程）
                operateOption.setVariableValue("activity", this.getView().getFormShowParameter().getCustomParam("activity") == null ? "" : this.getView().getFormShowParameter().getCustomParam("activity")+"");
                this.getView().invokeOperation("save",operateOption);
                dataMutex.release(String.valueOf(executeSchemeId), "epa_executescheme", "modify");
            } catch (IOException e) {
                LOGGER.error(e);
                String errorMsg = ResManager.loadKDString("考核活动生成失败，请联系技术人员。","EvaluationActivityEdit_10", "opmc-epa-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
            }
        } else if ("donothing_savestartup".equals(operateKey) && operationResult.isSuccess()) {
            // Same sequence as donothing_save, with "savestartup" set to "true".
            this.getView().getPageCache().put("savestartup", "true");
            DynamicObject executeSchemeDynObj = this.getModel().getDataEntity().getDynamicObject("executescheme");
            long executeSchemeId = executeSchemeDynObj.getLong("id");
            try(DataMutex dataMutex = DataMutex.create()){
                MutexLockInfo mutexLockInfo = new MutexLockInfo();
                mutexLockInfo.setDataObjId(String.valueOf(executeSchemeId));
                mutexLockInfo.setEntityNumber("epa_executescheme");
                mutexLockInfo.setOperationKey("modify");
                mutexLockInfo.setStrict(true);
                mutexLockInfo.setCallSource("default");
                mutexLockInfo.setDataObjNumber(executeSchemeDynObj.getString("name"));
                boolean require = dataMutex.require(mutexLockInfo);
                if (!require){
                    String lockMsg = String.format(ResManager.loadKDString("考核执行计划“%s”正在生成，请稍后重试。","EvaluationActivityEdit_9", "opmc-epa-formplugin", new Object[0]), this.getModel().getDataEntity().getString("executescheme.name"));
                    this.getView().showErrorNotification(lockMsg);
                    return;
                }

                DynamicObject rule = null;
                boolean genway =  false;
                if (!"".equals(this.getModel().getValue(MP_GENWAY)) &&this.getModel().getValue(MP_GENWAY)!= null){
                    genway = Integer.parseInt((String) this.getModel().getValue(MP_GENWAY)) != 2;
                }

                if (this.getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule") !=null && (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY) && genway) {
                    MpRuleSetVO mpRuleSetVO = this.getMpRuleSetVO();
                    //该考核活动已经绑定了现绩效汇总规则
                    if (this.getModel().getDataEntity().getDynamicObject("mprule") != null &&
                            this.getModel().getDataEntity().getDynamicObject("mprule").getLong("id") !=
                                    this.getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id") ){
                        rule = mpRuleEntityService.saveByVo(mpRuleSetVO, this.getModel().getDataEntity().getDynamicObject("mprule").getLong("id"));
                    }else{
                        rule =mpRuleEntityService.saveByVo(mpRuleSetVO, 0L);
                    }
                    this.getModel().setValue("mprule", rule);
                } else if ((Boolean)this.getModel().getValue(IS_NEEDMPGENWAY)) {
                    //构建现绩效汇总规则的mpruleset
                    MpRuleSetVO mpRuleSetVO = this.getMpRuleSetVO();
                    //新增
                    rule = mpRuleEntityService.saveByVo(mpRuleSetVO, 0L);
                    this.getModel().setValue("mprule", rule);
                }else{
                    this.getModel().setValue("mprule", null);
                }
                //控制赋值是否生成下期汇总和生成那个taglet的汇总
                this.lastPeriodAndSetValue();
                OperateOption operateOption = OperateOption.create();
                //获取自定义参数的考核活动的id值（仅生成执行过程）
                operateOption.setVariableValue("activity", this.getView().getFormShowParameter().getCustomParam("activity")== null? "" : this.getView().getFormShowParameter().getCustomParam("activity")+"");
                this.getView().invokeOperation("save",operateOption);
                dataMutex.release(String.valueOf(executeSchemeId), "epa_executescheme", "modify");
            } catch (IOException e) {
                LOGGER.error(e);
                String errorMsg = ResManager.loadKDString("考核活动生成失败，请联系技术人员。","EvaluationActivityEdit_10", "opmc-epa-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
            }
        } else if ("save".equals(operateKey) && operationResult.isSuccess()) {
            // Only a save that followed donothing_savestartup continues here. Its success message
            // is suppressed and epa_activitystartup opens modally with the activity id and, when
            // both are set, the period dates as yyyy-MM-dd text. Closing that dialog returns to
            // closedCallBack under "epa_activity".
            String savestartup = this.getView().getPageCache().get("savestartup");
            if ("true".equals(savestartup)) {
                //操作成功后该界面的提示信息不显示
                operationResult.setShowMessage(Boolean.FALSE);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_activitystartup");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("activity_id", this.getView().getModel().getDataEntity().getLong("id"));
                Date startDate = this.getModel().getDataEntity().getDate("periodstartdate");
                Date endDate = this.getModel().getDataEntity().getDate("periodenddate");
                if(startDate != null && endDate != null){
                    String formatStartDate = HRDateTimeUtils.format(startDate, "yyyy-MM-dd");
                    String formatEndDate = HRDateTimeUtils.format(endDate, "yyyy-MM-dd");
                    showParameter.setCustomParam("periodstartdate", formatStartDate);
                    showParameter.setCustomParam("periodenddate", formatEndDate);
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "epa_activity");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }  else if ("refresh".equals(operateKey)){
            // After a refresh the date range stays locked and the save-and-start button stays
            // hidden.
            this.getView().setEnable(Boolean.FALSE, "daterangefield");
            this.getView().setVisible(Boolean.FALSE, "buttonsavestart");
        }
    }

    /**
     * Sets the generation flags from the stored scheme. A year cycle without periodic assessment
     * turns the switch off and clears mprule. A year cycle with periodic assessment sets category
     * "Y" and isgenextmpsop false, and any other cycle sets category "Y" and isgenextmpsop true.
     * With the switch off, isgenextmpsop is false and the category a single space.
     */
    private void lastPeriodAndSetValue() {
        long schemeId = this.getModel().getDataEntity().getLong("scheme.id");
        AssessSchemeApplicationService assessSchemeApplicationService= new AssessSchemeApplicationService();
        DynamicObject schemeDyn = assessSchemeApplicationService.queryOne("isperiodassess,cycleType,mpsoptimetag,mprule,isgenextmpsop,mpgenway,isneedmpgenway,mpsopcategory", schemeId);
        //取考核方案上得周期类型
        DynamicObject cycleType = schemeDyn.getDynamicObject("cycletype");
        if (this.getModel().getDataEntity().getBoolean(IS_NEEDMPGENWAY)){
            //开启了现绩效汇总（控制是否生成下期汇总和生成那个taglet的汇总，提前处理）
            if (CYCLE_YEAR == cycleType.getLong("id") && !schemeDyn.getBoolean("isperiodassess")){
                //方案周期为年度且未分期，不生成绩效汇总
                this.getModel().setValue(IS_NEEDMPGENWAY,false);
                this.getModel().setValue("mprule",null);
            }else if(CYCLE_YEAR == cycleType.getLong("id") && schemeDyn.getBoolean("isperiodassess")){
                //方案周期为年度且分期，生成年度汇总，不生成下期代办
                this.getModel().setValue("mpsopcategory", "Y");
                this.getModel().setValue("isgenextmpsop", false);
            }else{
                //方案周期非年度，需要生成下期代办+生成年度汇总
                this.getModel().setValue("isgenextmpsop", true);
                this.getModel().setValue("mpsopcategory", "Y");
            }
        }else{
            this.getModel().setValue("isgenextmpsop", false);
            this.getModel().setValue("mpsopcategory", " ");
        }
    }

    /**
     * Prefers the VO cached as "tempvo" by initFormula or the rule dialog. Only when that cache is
     * empty is a VO built from the scheme's mprule, which must then be set, since its id is read
     * without a null check.
     */
    private MpRuleSetVO getMpRuleSetVO() {
        //打开界面时有考核活动的现绩效汇总规则设置
        MpRuleSetVO mpRuleSetVO = null;
        if (!StringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))){
            //如果缓存中存在现绩效汇总规则，则需要以该现绩效汇总规则值为保存的值
            mpRuleSetVO = JSON.parseObject(this.getView().getPageCache().get("tempvo"), MpRuleSetVO.class);
        }
        if(mpRuleSetVO == null){
            //缓存中没有时，根据考核方案上的规则构建考核活动的vo
            mpRuleSetVO = new MpRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            mpRuleSetVO.setEntryentities(entryentities);
            Long mpRuleId = this.getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id");
            MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
            DynamicObject mpRule = mpRuleEntityService.queryOne(mpRuleId);
            MpRuleUtils.buildVoByMpRule(mpRule, mpRuleSetVO, entryentities);
        }
        return mpRuleSetVO;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Each action id continues a different dialog in the start-up chain. The activity id and
        // name are read once before the switch and passed on to the next dialogs.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        long actId = this.getView().getModel().getDataEntity().getLong("id");
        String actName = this.getView().getModel().getDataEntity().getString("name");
        switch (actionId) {
            case "epa_activity":
                //自主启动逻辑
                Map<String, Object> result = (Map<String, Object>)closedCallBackEvent.getReturnData();
                // A null result from the startup dialog means nothing is started. Otherwise the
                // activity named in the result is set to EXECUTING with the current time as
                // startup date and stored before any objects are added.
                if (result == null) {
                    return;
                }
                Long activityId = (Long)result.get("activityId");
                AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
                DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
                activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
                activityDynObj.set("startupdate", new Date());
                assessActivityApplicationService.updateActivityDynObj(activityDynObj);
                //启动活动中添加绩效对象
                if (HRStringUtils.equals((String)result.get("data"),"1")) {
                    // Data "1" starts a background task that adds assessment objects and later
                    // returns under "auto_add_evaluation_objects". Any other value refreshes the
                    // form and opens the confirmation dialog directly.
                    startUpAddEvaluationObjects(activityId);
                } else {
                    //刷新界面，否则页面上显示的还是之前未保存前的状态
                    this.getView().invokeOperation("refresh");
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("epa_activitysaveandstart");
                    showParameter.getCustomParams().put("activityId", actId);
                    showParameter.getCustomParams().put("activityName", actName);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCaption(ResManager.loadKDString("业务提示", "EvaluationActivityEdit_11", "opmc-epa-formplugin", new Object[0]));
                    showParameter.setHasRight(Boolean.valueOf(true));
                    CloseCallBack closeCallBack = new CloseCallBack(this, "epa_activitysaveandstart");
                    showParameter.setCloseCallBack(closeCallBack);
                    showParameter.getCustomParams().put("source", this.getView().getFormShowParameter().getCustomParam("source"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "auto_add_evaluation_objects":
                //自主启动中添加考核对象的逻辑
                Map<String, Object> resultMap = (Map<String, Object>)closedCallBackEvent.getReturnData();
                if (resultMap == null) {
                    return;
                }
                // The joined count for this activity fills the title, and 0 is used when the
                // statistics hold no entry for it. The dialog then gets the same id, name and
                // source as the direct path.
                List<Long> activityIds = new ArrayList<>(10);
                activityIds.add(actId);
                String title = null;
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                Map<Long, ActObjStatBo> map = actEvalObjManageApplicationService.countActObjStatusByActivityIds(activityIds);
                ActObjStatBo actObjStatBo = map.get(Long.valueOf(actId));
                if (actObjStatBo != null) {
                    title = ResManager.loadKDString("添加成功数量：{0}。", "EvaluationActivityEdit_12", "opmc-epa-formplugin", new Object[]{actObjStatBo.getJoined()});
                } else {
                    title = ResManager.loadKDString("添加成功数量：{0}。", "EvaluationActivityEdit_12", "opmc-epa-formplugin", new Object[]{Integer.valueOf(0)});
                }
                this.getView().invokeOperation("refresh");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_activitysaveandstart");
                showParameter.getCustomParams().put("title", title);
                showParameter.getCustomParams().put("activityId", actId);
                showParameter.getCustomParams().put("activityName", actName);
                showParameter.getCustomParams().put("source", this.getView().getFormShowParameter().getCustomParam("source"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("业务提示", "EvaluationActivityEdit_11", "opmc-epa-formplugin", new Object[0]));
                showParameter.setHasRight(Boolean.valueOf(true));
                CloseCallBack closeCallBack = new CloseCallBack(this, "epa_activitysaveandstart");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;
            case "epa_activitysaveandstart":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // Opens epa_processmanage for the returned activity in a new main tab in view
                // mode. The page id joins this page id, the app id and the activity id, so the
                // same activity opened from this page always maps to one page id.
                if (HRObjectUtils.isEmpty(returnData)) {
                    return;
                }
                Long activityID = (Long) returnData.get("activityId");
                String activityName = (String) returnData.get("activityName");
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId("epa_processmanage");
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setPkId(activityID);
                baseShowParameter.setPageId(this.getView().getPageId()+this.getView().getFormShowParameter().getAppId() + activityID);
                String caption = String.format(ResManager.loadKDString("执行过程管理-%s", "EvaluationActivityEdit_13", "opmc-epa-formplugin", new Object[0]), activityName);
                baseShowParameter.setCaption(caption);
                this.getView().showForm(baseShowParameter);
                break;
            case "mpruleset":
                // The rule dialog returns the edited VO. Its formula text is shown and the VO is
                // cached as JSON in "tempvo", which getMpRuleSetVO then saves instead of the
                // scheme's rule. A null return keeps the earlier cache.
                MpRuleSetVO returndata = (MpRuleSetVO)closedCallBackEvent.getReturnData();
                if (returndata != null) {
                    getModel().setValue("mpruleformula", returndata.getMpformula());
                    getView().updateView("mpruleformula");
                    getView().getPageCache().put("tempvo", JSON.toJSONString(returndata));
                }
                break;
            default:
        }
    }



    private void startUpAddEvaluationObjects(Long activityId) {
        // Dispatches StartUpActivityAddActObjectTask with the activity id under "activity_id". The
        // action id "auto_add_evaluation_objects" is the key closedCallBack uses for the
        // follow-up.
        Map<String, Object> params = new HashMap<>(16);
        params.put("activity_id", activityId);
            ActivityDispatchUtils.dispatch(this,
                    params, StartUpActivityAddActObjectTask.class.getName(),
                    ResManager.loadKDString("启动活动","EvaluationActivityEdit_14",
                            "opmc-epa-formplugin",new Object[0]),true, "auto_add_evaluation_objects");
    }


    private void hideSaveandStartupButton(){
        // A stored activity whose status is not TO_BE_EXECUTE loses the save-and-start button; a
        // new record with id 0 keeps it.
        long activityId = this.getView().getModel().getDataEntity().getLong("id");
        if (activityId != 0){
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject assessActivity = assessActivityApplicationService.queryOne(activityId);
            // 仅待执行，可启动。
            if (!HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.TO_BE_EXECUTE.getValue())) {
                this.getView().setVisible(Boolean.FALSE, "buttonsavestart");
                return;
            }
        }
    }

    private void setMpRuleVisible() {
        //isNeedMPGenWay
        Boolean visible = (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY);
        // Visibility depends on the scheme's cycle type. A year cycle without periodic assessment
        // hides the panel. A year cycle with periodic assessment shows it with year-summary
        // labels, forces mpgenway to 1 and hides that field. Any other cycle shows both the field
        // and the panel with year-result labels, and a null cycle type hides the panel.
        DynamicObject cycleType = this.getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("cycletype");
        if (cycleType!= null){
            if (CYCLE_YEAR == cycleType.getLong("id") && !this.getModel().getDataEntity().getDynamicObject("scheme").getBoolean("isperiodassess")) {
                this.getView().setVisible(false, "flexpanelap4");
            } else if (CYCLE_YEAR == cycleType.getLong("id") && this.getModel().getDataEntity().getDynamicObject("scheme").getBoolean("isperiodassess")) {
                this.lableSetText("labelap31", ResManager.loadKDString("年度需汇总", "EvaluationActivityEdit_15", "opmc-epa-formplugin", new Object[0]));
                this.lableSetText("labelap4",
                        ResManager.loadKDString("（开启后，年度结果可由各考核周期结果与年度评估结果汇总生成。）", "EvaluationActivityEdit_16", "opmc-epa-formplugin", new Object[0]));
                this.getModel().setValue("mpgenway", 1);
                this.getView().setVisible(false,"mpgenway");
                this.getView().setVisible(true, "flexpanelap4");
            } else {
                this.lableSetText("labelap31", ResManager.loadKDString("生成年度结果", "EvaluationActivityEdit_17", "opmc-epa-formplugin", new Object[0]));
                this.lableSetText("labelap4",
                        ResManager.loadKDString("开启后，默认考核计划中最后一个考核周期可汇总生成“年度结果”。", "EvaluationActivityEdit_18", "opmc-epa-formplugin", new Object[0]));
                this.getView().setVisible(true,"mpgenway");
                this.getView().setVisible(true, "flexpanelap4");
            }
            // With the switch on, the formula is rebuilt; flexpanelap52 follows the switch value.
            if (visible) {
                this.initFormula();
            }
            this.getView().setVisible(visible, new String[]{"flexpanelap52"});
        }else{
            this.getView().setVisible(false, "flexpanelap4");
        }
        // mpruleformula is required only when the switch is on and mpgenway is set and not "2";
        // flexpanelap71 follows the mode part alone. Example: switch on with mode "1" makes it
        // required, while mode "2" or an empty mode does not.
        IDataEntityProperty property = this.getModel().getProperty("mpruleformula");
        Boolean mustInput = false;
        if (!"".equals(this.getModel().getValue(MP_GENWAY)) && this.getModel().getValue(MP_GENWAY)!=null){
            mustInput = Integer.parseInt((String) this.getModel().getValue("mpgenway")) !=2;
        }
        if (property instanceof FieldProp) {
            ((FieldProp)property).setMustInput(visible && mustInput );
        } else if (property instanceof BasedataProp) {
            ((BasedataProp)property).setMustInput(visible && mustInput);
        }
        this.getView().setVisible(mustInput,"flexpanelap71");
    }

    private void initFormula() {
        // The rule source is chosen in this order: the cached "tempvo" JSON, then the activity's
        // mprule, then the scheme's mprule, and otherwise a VO built from the scheme's own
        // settings. The resulting formula text is written and the VO cached again, so later saves
        // and dialog opens use this VO.
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        mpRuleSetVO.setEntryentities(entryentities);
        MpRuleEntityService mpRuleEntityService = new MpRuleEntityService();
        if(!HRStringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))){
            mpRuleSetVO = JSON.parseObject(this.getView().getPageCache().get("tempvo"), MpRuleSetVO.class);
        }
        //如果考核活动的现绩效汇总模式的规则不为null，用考核活动上的规则,如果为null用考核方案上的
        else if(this.getModel().getValue("mprule") != null){
            Long ruleId = this.getModel().getDataEntity().getDynamicObject("mprule").getLong("id");
            DynamicObject mpRuleDyn = mpRuleEntityService.queryOne(ruleId);
            MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);
        }else if(((DynamicObject)this.getModel().getValue("scheme")).getDynamicObject("mprule") !=  null) {
            Long ruleId = this.getModel().getDataEntity().getDynamicObject("scheme").getDynamicObject("mprule").getLong("id");
            DynamicObject mpRuleDyn = mpRuleEntityService.queryOne(ruleId);
            MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);
        }else{
            //为考核方案构建初值
            MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO,entryentities,(DynamicObject)this.getModel().getValue("scheme"));
            this.getModel().setValue("mpruleformula", mpRuleSetVO.getMpformula());
            this.getView().updateView("mpruleformula");
        }
        //生成现绩效汇总规则的文本描述，显示在界面上
        this.getModel().setValue("mpruleformula", mpRuleSetVO.getMpformula());
        this.getView().updateView("mpruleformula");
        this.getView().getPageCache().put("tempvo", JSON.toJSONString(mpRuleSetVO));
    }

    /**
     * Applies the same must-input rule as setMpRuleVisible without touching visibility, and
     * returns the switch value.
     */
    private Boolean setMustInputValue() {
        //isNeedMPGenWay
        Boolean visible = (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY);
        IDataEntityProperty property = this.getModel().getProperty("mpruleformula");
        Boolean mustInput = false;
        if (!"".equals(this.getModel().getValue(MP_GENWAY)) && this.getModel().getValue(MP_GENWAY)!=null){
            mustInput = Integer.parseInt((String) this.getModel().getValue("mpgenway")) !=2;
        }
        if (property instanceof FieldProp) {
            ((FieldProp)property).setMustInput(visible && mustInput);
        } else if (property instanceof BasedataProp) {
            ((BasedataProp)property).setMustInput(visible && mustInput);
        }
        return visible;
    }

    private void lableSetText(String key, String text) {
        IFormView view = this.getView();
        Label label = (Label)view.getControl(key);
        // A missing label is skipped, and a null text clears the label.
        if (ObjectUtils.isEmpty(label)) {
            return;
        }
        label.setText((text == null) ? "" : text);
    }

    private void setMpRuleDefaultValue() {
        // The four summary fields take scheme defaults only in a new activity with no rule yet, so
        // choices already stored are kept on edit. Visibility is recomputed in every case.
        DynamicObject scheme = this.getModel().getDataEntity().getDynamicObject("scheme");
        if (this.getModel().getValue("mprule") == null && this.getModel().getDataEntity().getLong("id") == 0L) {
            this.getModel().setValue("isgenextmpsop", scheme.get("isgenextmpsop"));
            this.getModel().setValue("mpsopcategory", scheme.get("mpsopcategory"));
            this.getModel().setValue("mpgenway", scheme.get("mpgenway"));
            this.getModel().setValue(IS_NEEDMPGENWAY, scheme.get("isneedmpgenway"));
        }
        setMpRuleVisible();
    }

    /**
     * 选中Tab页的回调
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // "old_tab" in the page cache holds the previously selected language tab. The editor still
        // shows that tab's text, so the text is stored into that row first, with the dirty flag
        // reset after the store. The new tab's row then loads its text into the editor. Nothing is
        // stored when no tab has been recorded yet.
        String tabKey = tabSelectEvent.getTabKey();
        String oldTab = this.getPageCache().get("old_tab");
        DynamicObjectCollection perfpolicyentry = getModel().getEntryEntity("perfpolicyentry");
        RichTextEditor richTextEditor = this.getControl("policyeditorap");
        String oldText = richTextEditor.getText();
        for (int i = 0; i < perfpolicyentry.size(); i++) {
            if (HRStringUtils.isNotEmpty(oldTab) && HRStringUtils.equals(oldTab,perfpolicyentry.get(i).getString("locale.id"))){
                getModel().setValue("policyguide",oldText,i);
                getModel().setDataChanged(false);
            }
            if (HRStringUtils.equals(tabKey,perfpolicyentry.get(i).getString("locale.id"))){
                richTextEditor.setText(perfpolicyentry.get(i).getString("policyguide"));
            }
        }
        // Records the new tab for the next switch; beforeDoOperation reads the control's current
        // tab instead of this cache entry.
        this.getPageCache().put("old_tab", tabKey);
    }
}
