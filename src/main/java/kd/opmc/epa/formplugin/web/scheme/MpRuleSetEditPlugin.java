/*
 * Drives a form for editing a performance rule set: which time periods (months, quarters, halves,
 * year) or custom tags count, their weights, the calculation mode, the handling rule and the
 * formula text. The page cache key "mprule" holds the working rule as JSON. Every handler reads it
 * through getRuleSetVO, changes it, writes it back, and then redraws or recomputes the formula.
 * afterBindData seeds the form from the cache, a passed-in rule or the scheme. Custom tags are
 * embedded sub-forms placed in container flexpanelap5. The OK button checks the weights and
 * returns the rule to the parent view.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint.MpExtPoint;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;

public class MpRuleSetEditPlugin extends HRDataBaseEdit {

    /**
     * Holds the same key as ER_DEALRULE; afterBindData writes it through both names, and
     * getRuleSetVO reads the handling rule through this one.
     */
    private static final String DEAL_RULE = "erdealrule";
    private static final String WEIGHTSET = "weightset";
    private static final String MP_FORMULA = "mpformula";

    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";
    /**
     * Keys of the three text fields that may receive hover tips in initTips.
     */
    private static final String RADIO_1 = "textfield";
    private static final String RADIO_2 = "textfield1";
    private static final String RADIO_3 = "textfield2";

    /**
     * Property names that the checkbox branch of propertyChanged skips; every other name without
     * "weight" is treated as a period checkbox.
     */
    private static final List<String> RADIOS = Arrays.asList("dealrule", WEIGHTSET, MP_FORMULA, "erdealrule");

    public static final String BTNOK = "btnok";

    private static final String ER_DEALRULE = "erdealrule";
    private static final String ADDTAG = "addtag";

    /**
     * Maps a cycle type number from the scheme's period entries to the letter used in
     * TIME_TAG_ALL, e.g. "1030_S" gives "Q", which afterBindData expands to Q1..Q4.
     */
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder()
            .put("1010_S", "Y")
            .put("1020_S", "H")
            .put("1030_S", "Q")
            .put("1040_S", "M")
            .build();

    /**
     * The order defines each standard tag's index (M1=0, M2=1, M3=2, Q1=3 … Y=18), so entries sort
     * in calendar order; the size, 19, is the base added to custom tag indexes.
     */
    private static final List<String> TIME_TAG_ALL = Arrays.asList("M1", "M2", "M3", "Q1",
            "M4", "M5", "M6", "Q2",
            "H1", "M7", "M8", "M9",
            "Q3", "M10", "M11", "M12",
            "Q4", "H2", "Y");


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //**绑定按钮事件
        this.addClickListeners(BTNOK);
        this.addClickListeners(ADDTAG);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // The mode field is read as a string and parsed; for any mode other than 1 (automatic) or
        // 2 (custom), every branch below is skipped.
        int wightSetVal = Integer.parseInt((String) getModel().getValue("weightset"));
        //**考核模式1自动2自定义
        if (wightSetVal != 1 && wightSetVal != 2) {
            return;
        }
        switch (name) {
            case WEIGHTSET:
                MpRuleSetVO ppRuleSetVO = getRuleSetVO();
                ppRuleSetVO.setMpmode(wightSetVal);

                // Both panels are shown only in custom mode and hidden in automatic mode.
                boolean visible = wightSetVal == 2;
                getView().setVisible(visible, "flexpanelap3");
                getView().setVisible(visible, "flexpanelap11");
                //**选择单一时间维度期间
                if (wightSetVal == 2) {
                    List<MpRuleSetEntryVO> entryentities = ppRuleSetVO.getEntryentities();
                    Container container = (Container) getView().getControl("flexpanelap5");
                    // Custom tags are dropped when switching to mode 2; i is decremented after
                    // each removal so the next element, now shifted into slot i, is not skipped.
                    for (int i = 0; i < entryentities.size(); i++) {
                        MpRuleSetEntryVO vo = entryentities.get(i);
                        if (!TIME_TAG_ALL.contains(vo.getTimetag())) {
                            int index = vo.getIndex();
                            // Each custom tag's sub-form lives in a panel keyed "custom" plus its
                            // index, so the panel is removed together with the entry.
                            container.deleteControls("custom" + index);
                            entryentities.remove(i);
                            i--;
                        } else {
                            // Retained standard periods start from zero weight, in both the cached
                            // rule and the matching "<tag>weight" field, e.g. "q1weight".
                            vo.setWeight(new BigDecimal("0"));
                            getModel().setValue(vo.getTimetag().toLowerCase(Locale.ROOT) + "weight", new BigDecimal("0"));
                        }
                    }
                }
                // The cache must be written before drawMiddleAreas and refleshFurmula, because
                // both re-read the rule from it.
                getView().getPageCache().put("mprule", JSON.toJSONString(ppRuleSetVO));
                drawMiddleAreas();
                refleshFurmula();
                getView().updateView("flexpanelap11");
                getView().updateView("flexpanelap3");
                getView().updateView("flexpanelap5");
                break;
            default:
                break;

        }
        //****单选框值改变事件*****
        if (!RADIOS.contains(name) && !name.contains("weight")) {
            // The property is cast to boolean, so this branch expects a checkbox such as "m3"
            // whose weight field is "m3weight" and whose label is "labelapm3".
            boolean value = (boolean) getModel().getValue(name);
            String key = name + "weight";
            // Toggling a period in either direction resets its weight to 0, and the weight field
            // and label follow the checkbox's visibility.
            getModel().setValue(key, 0);
            getView().setVisible(value, key);
            getView().setVisible(value, "labelap" + name);
            getView().updateView(key);

            MpRuleSetVO ppRuleSetVO = getRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = ppRuleSetVO.getEntryentities();
            //**去除没有选择的
            if (!value) {
                for (int i = 0; i < entryentities.size(); i++) {
                    MpRuleSetEntryVO vo = entryentities.get(i);
                    // 判断属性
                    if (HRStringUtils.equalsIgnoreCase(name, vo.getTimetag())) {
                        entryentities.remove(i);
                        break;
                    }
                }
            } else {
                //**把选择的加入列表：时间维度+权重
                MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
                vo.setTimetag(name.toUpperCase(Locale.ROOT));
                // The index comes from TIME_TAG_ALL, e.g. "q2" gives "Q2" at position 7, so later
                // sorting keeps calendar order.
                vo.setIndex(TIME_TAG_ALL.indexOf(name.toUpperCase(Locale.ROOT)));
                vo.setWeight(getModel().getDataEntity().getBigDecimal(key));
                entryentities.add(vo);
            }
            getView().getPageCache().put("mprule", JSON.toJSONString(ppRuleSetVO));
            refleshFurmula();
        }
        //****权重值改变事件*****
        if(name.contains("weight") && name.endsWith("weight")) {
            MpRuleSetVO ppRuleSetVO = getRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = ppRuleSetVO.getEntryentities();
            //**同步对应标签的权重
            String key = name.substring(0, name.lastIndexOf("weight"));
            entryentities.forEach(vo -> {
                if (HRStringUtils.equalsIgnoreCase(vo.getTimetag(), key)) {
                    // Uses the first change row's new value; every entry with the matching tag
                    // gets it.
                    vo.setWeight((BigDecimal) e.getChangeSet()[0].getNewValue());
                }
            });
            getView().getPageCache().put("mprule", JSON.toJSONString(ppRuleSetVO));
            refleshFurmula();
        }

        //****计算规则的调整事件*****
        if (ER_DEALRULE.equals(name)) {
            MpRuleSetVO ppRuleSetVO = getRuleSetVO();

            // An empty handling-rule field is stored as rule 1.
            String erdealrule = getModel().getValue("erdealrule") == null ? "1" : (String) getModel().getValue("erdealrule");
            ppRuleSetVO.setErdealrule(Integer.parseInt(erdealrule));
            getView().getPageCache().put("mprule", JSON.toJSONString(ppRuleSetVO));
        }

        if (MP_FORMULA.equals(name)) {
            // Rewrites the formula field with the text derived from the cached rule.
            refleshFurmula();
        }
    }
/*
******刷新公式
 */
    private void refleshFurmula() {
        MpRuleSetVO ppRuleSetVO = getRuleSetVO();
        getModel().setValue(MP_FORMULA, ppRuleSetVO.getMpformulaForSave());
        getView().updateView("mpformula");
        getView().updateView("flexpanelap2");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Seeds the form only when the loaded rule's mode is 1 or 2; otherwise the fields keep
        // their bound values and no custom panels are drawn.
        MpRuleSetVO ppRuleSetVO = getMpRuleSetVOFromScheme();

        if (ppRuleSetVO.getMpmode() == 1 || ppRuleSetVO.getMpmode() == 2) {
            getModel().setValue(WEIGHTSET, ppRuleSetVO.getMpmode());
            getModel().setValue(DEAL_RULE, ppRuleSetVO.getErdealrule());
            getModel().setValue(MP_FORMULA, ppRuleSetVO.getMpformula());
            getModel().setValue(ER_DEALRULE, ppRuleSetVO.getErdealrule());

            //**是否显示单一时间维度期间
            boolean visible = Integer.parseInt((String) getModel().getValue(WEIGHTSET)) == 2;
            getView().setVisible(visible, "flexpanelap3");
            //***显示单一时间维度期间
            List<MpRuleSetEntryVO> entryentities = ppRuleSetVO.getEntryentities();
            // Collects the tags whose period panel is shown: the selected ones plus every tag of
            // each cycle type configured on the scheme.
            List<String> showTags = new ArrayList<>(10); //所有显示可用的周期
            List<String> visibleshowTags = new ArrayList<>(10); //已选中显示权重的周期

            //***********自动生成模式的标签位置*******************
            int index = 0;
            //***********自定义模式的标签位置*****
            int otherIndex = 0;
            //**自定义标签最大编号
            int maxindex = 0;
            for (MpRuleSetEntryVO vo : entryentities) {
                //**时间维度+权重
                if (TIME_TAG_ALL.contains(vo.getTimetag())) {
                    // Each standard entry ticks its lower-case checkbox and fills its weight
                    // field; its index is then recomputed from TIME_TAG_ALL.
                    getModel().setValue(vo.getTimetag().toLowerCase(Locale.ROOT), true);
                    getModel().setValue(vo.getTimetag().toLowerCase(Locale.ROOT) + "weight", vo.getWeight());
                    showTags.add(vo.getTimetag());
                    vo.setIndex(TIME_TAG_ALL.indexOf(vo.getTimetag()));
                    index++;
                    visibleshowTags.add(vo.getTimetag());
                } else {
                    //**自定义文本框
                    String customname = ResManager.loadKDString("自定义标签", "MpRuleSetEditPlugin_3", "opmc-epa-formplugin");
                    // A custom tag named with the localized custom-tag prefix plus a number
                    // updates maxindex, e.g. tags ending in 1 and 3 give 3, so the next added tag
                    // gets number 4.
                    if (vo.getTimetag().contains(customname)) {
                        String indexnum = vo.getTimetag().replace(customname, "");
                        try {
                            int indexInt = Integer.parseInt(indexnum);
                            maxindex = maxindex <= indexInt ? indexInt : maxindex;
                        } catch (Exception exception) {
                            // When the suffix is not an integer, the loop moves to the next entry,
                            // so this row keeps the index it was loaded with.
                            continue;
                        }
                    }
                    // Custom tags are numbered after the 19 standard ones in list order, e.g. the
                    // first gets 19 and the second 20, which is also the suffix of their "custom"
                    // panel key.
                    vo.setIndex(TIME_TAG_ALL.size() + otherIndex);
                    //**自定义业务文本框框
                    otherIndex++;
                }
            }

            DynamicObjectCollection periodconfentity = getPeriodDynamicObjects();
            for (DynamicObject entryentity : periodconfentity) {
                String tag = entryentity.getString(PCYCLETYPE_NUMBER);
                String timeTag = TAG_MAP.get(tag);
                if (timeTag == null) {
                    continue;
                }
                // Adds every standard tag containing the mapped letter, e.g. "H" adds H1 and H2,
                // and "M" adds all twelve months.
                showTags.addAll(TIME_TAG_ALL.stream().filter(v -> v.contains(timeTag))
                        .collect(Collectors.toList()));
            }

            for (String timeTag : TIME_TAG_ALL) {
                // A period's panel shows when it is available, while its weight field and label
                // show only when it is selected.
                getView().setVisible(showTags.contains(timeTag), timeTag.toLowerCase(Locale.ROOT) + "flexpanelap");
                getView().setVisible(visibleshowTags.contains(timeTag), timeTag.toLowerCase(Locale.ROOT) + "weight");
                getView().setVisible(visibleshowTags.contains(timeTag), "labelap" + timeTag.toLowerCase(Locale.ROOT));
            }


            //**更新显示
            getView().updateView(WEIGHTSET);
            getView().updateView(MP_FORMULA);
            getView().updateView(ER_DEALRULE);
            getView().updateView("flexpanelap3");
            // Caching the rule here also covers rules taken from the passed-in parameter or from
            // the scheme, so later reads through getRuleSetVO reuse it.
            getView().getPageCache().put("mprule", JSON.toJSONString(ppRuleSetVO));
            // The highest custom number seen is kept so that the add-tag button continues the
            // numbering.
            getView().getPageCache().put("maxindex", maxindex + "");

            boolean customvisible = Integer.parseInt((String) getModel().getValue(WEIGHTSET)) == 2;
            getView().setVisible(customvisible, "flexpanelap11");
            //**更新显示
            getView().updateView("flexpanelap11");


            if (visibleshowTags.size() < 8) {
                Container flex = (Container) getView().getControl("flexpanelap2");
                flex.getCustomeStyles();
            }

            //**重绘控件
            drawMiddleAreas();

            initTips();

        }
    }

    /**
     * 初始化提示
     */
    private void initTips() {
        // Each field gets a tip only if the service returns non-blank text for it.
        setTips(RADIO_1);
        setTips(RADIO_2);
        setTips(RADIO_3);
    }

    /**
     * 设置提示
     * @param key
     */
    private void setTips(String key) {
        // Asks the activity service for tip text for the given key on epa_mpruleset, based on the
        // current data entity; non-blank text becomes a hover tip shown to the right, sent as
        // control metadata; blank text leaves the control unchanged.
        DynamicObject dy = this.getModel().getDataEntity();
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        String tipContent = service.getTips("epa_mpruleset", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            tips.setTriggerType("hover");
            tips.setPlace("right");
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }

    /**
     * 获取周期配置分录
     */
    private DynamicObjectCollection getPeriodDynamicObjects() {
        // The scheme id is used only when the custom parameter is a Long; otherwise it stays 0.
        Long schemeId = 0L;
        if (getView().getFormShowParameter().getCustomParam("scheme") instanceof Long) {
            schemeId = (Long) getView().getFormShowParameter().getCustomParam("scheme");
        }
        DynamicObject schemeDyn = null;
        DynamicObjectCollection periodconfentity = new DynamicObjectCollection();
        // When opened from the scheme form, the parent's live entity and period entries are used,
        // so periods not yet saved are included; otherwise the scheme is queried by id.
        if ("epa_scheme".equals(getView().getParentView().getModel().getDataEntityType().getName())) {
            schemeDyn = (DynamicObject) getView().getParentView().getModel().getDataEntity();
            periodconfentity = getView().getParentView().getModel().getEntryEntity("periodconfentity");
        } else {

            schemeDyn = getSchemeDyn(schemeId);
            periodconfentity = schemeDyn.getDynamicObjectCollection("periodconfentity");
        }
        // With no period entries, one blank entry is built that carries the scheme's own cycle
        // type, so callers always get at least one row.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", schemeDyn.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        return periodconfentity;
    }


    /**
     * Looks for the starting rule in order: the page cache, the "tempvo" JSON custom parameter,
     * then the scheme. A scheme with an mprule reference is converted from that rule, and one
     * without is built from its own settings. If no scheme is found, an empty rule is returned.
     */
    private MpRuleSetVO getMpRuleSetVOFromScheme() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        if (!HRStringUtils.isEmpty(getView().getPageCache().get("mprule"))) {
            mpRuleSetVO = JSON.parseObject(getView().getPageCache().get("mprule"), MpRuleSetVO.class);

        } else {
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            //**自动生成适用
            if (!HRStringUtils.isEmpty((String) getView().getFormShowParameter().getCustomParam("tempvo"))) {
                mpRuleSetVO = (MpRuleSetVO) SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("tempvo"), MpRuleSetVO.class);
                // Returns without caching; afterBindData stores the rule in the cache afterwards.
                return mpRuleSetVO;
            }
            Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("scheme");
            DynamicObject schemeDyn = null;
            // Id 0 means the scheme is taken from the parent form, and only when that form is
            // epa_scheme.
            if (schemeId == 0L) {
                if ("epa_scheme".equals(getView().getParentView().getModel().getDataEntityType().getName())) {
                    schemeDyn = (DynamicObject) getView().getParentView().getModel().getDataEntity();
                }
            } else {

                schemeDyn = getSchemeDyn(schemeId);
            }
            if (schemeDyn != null) {
                if (schemeDyn.getDynamicObject("mprule") == null) {
                    MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO, entryentities, schemeDyn);
                } else {
                    MpRuleUtils.buildVoByMpRule(schemeDyn.getDynamicObject("mprule"), mpRuleSetVO, entryentities);
                }
                mpRuleSetVO.setEntryentities(entryentities);
            }
        }
        return mpRuleSetVO;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        //**确定并返回
        if (HRStringUtils.equalsIgnoreCase(BTNOK, source.getKey())) {
            buildReturnVO();
        }

        //**添加自定义标签
        if (HRStringUtils.equalsIgnoreCase(ADDTAG, source.getKey())) {
            MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
            MpRuleSetVO mpRuleSetVO = getRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
            // Custom entries are those whose tag is not one of the 19 standard ones.
            List<MpRuleSetEntryVO> customList = entryentities.stream().filter(row-> !TIME_TAG_ALL.contains(row.getTimetag())).collect(Collectors.toList());
            int lastIndex=0;
            String customname=null;
            if(getView().getPageCache().get("maxindex") != null) {
                // With a cached maximum, numbering continues from it, e.g. "2" gives 3, index 22
                // and panel "custom22".
                lastIndex = Integer.parseInt(getView().getPageCache().get("maxindex")) + 1;
                customname = ResManager.loadKDString("自定义标签{0}",
                        "MpRuleSetEditPlugin_3", "opmc-epa-formplugin", lastIndex);
            }else{
                if(customList.size()>0) {
                    MpRuleSetEntryVO lastVO = customList.get(customList.size() - 1);
                    // Without a cached maximum, the number is recovered from the last custom
                    // entry's index, e.g. 20 - 19 + 1 = 2.
                    lastIndex = lastVO.getIndex() - TIME_TAG_ALL.size() + 1;
                }
                customname = ResManager.loadKDString("自定义标签{0}",
                        "MpRuleSetEditPlugin_3", "opmc-epa-formplugin", lastIndex);
            }

            vo.setTimetag(customname);
            vo.setWeight(new BigDecimal("0"));
            vo.setIndex(lastIndex + TIME_TAG_ALL.size());
            entryentities.add(vo);

            // Both the rule and the new maximum are cached before drawing, so a second click gets
            // the next number.
            getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
            getView().getPageCache().put("maxindex", lastIndex + "");
            //**重绘控件
            drawSingleMiddleAreas(vo);
        }

    }
    //**单独绘制新增的子界面
    private void drawSingleMiddleAreas(MpRuleSetEntryVO row){
        // Adds one panel keyed "custom" plus the row index to flexpanelap5, opens epa_mpruleentry
        // inside it, and then pushes the panel's metadata to the view.
        FlexPanelAp areaShowAp = getShowAp("custom"+row.getIndex());
        Container container = (Container) getView().getControl("flexpanelap5");
        Control control=new Control();
        List< Map<String, Object>> items =new ArrayList<>();
        items.add(areaShowAp.createControl());
        container.addControls(items);
        String formId = "epa_mpruleentry";
        showArea(areaShowAp, formId, row.getTimetag(), row.getIndex());
        getView().updateControlMetadata(areaShowAp.getKey(), areaShowAp.createControl());
    }

    //**绘制子界面
    private void drawMiddleAreas() {
        // Re-adds a panel and embedded sub-form for every custom entry in the cached rule;
        // standard periods use the form's fixed controls and are skipped.
        MpRuleSetVO mpRuleSetVO = getRuleSetVO();
        MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        for (MpRuleSetEntryVO row : entryentities) {
            if (!TIME_TAG_ALL.contains(row.getTimetag())) {
                FlexPanelAp areaShowAp = getShowAp("custom" + row.getIndex());
                Container container = (Container) getView().getControl("flexpanelap5");
                Control control = new Control();
                List<Map<String, Object>> items = new ArrayList<>();
                items.add(areaShowAp.createControl());
                container.addControls(items);
                String formId = "epa_mpruleentry";
                showArea(areaShowAp, formId, row.getTimetag(), row.getIndex());
                getView().updateControlMetadata(areaShowAp.getKey(), areaShowAp.createControl());
            }
        }
    }

    //**加载指标子界面
    private void showArea(FlexPanelAp areaShowAp,String formId,String customname,int index) {
        String targetKey = areaShowAp.getKey();
        new HRFlexPanelAp.Builder(targetKey).build();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        //设置为当前页面打开
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCustomParam("customname",customname);
        showParameter.setCustomParam("index",index);
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    private FlexPanelAp getShowAp(String key){
        // Builds a column flex panel that grows to fill space, does not shrink and does not wrap.
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(key)
                .setDirection("column")
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setWrap(false)
                .setGrow(1)
                .setShrink(0)
                .build();

        return  flexPanelAp;
    }

    private void buildReturnVO() {
        MpRuleSetVO mpRuleSetVO = getRuleSetVO();
        // The extension point decides whether the sum-to-100 check applies to this view.
        boolean isCustWeightValidationRequired = MpExtPoint.isCustomWeightValidationRequired(getView(),
                getView().getFormShowParameter());
        // A failed check shows the error and keeps the form open; otherwise the rule goes back to
        // the parent view and the form closes.
        if (isCustWeightValidationRequired && valideVOWeight(mpRuleSetVO)) {
            getView().showErrorNotification(ResManager.loadKDString("权重之和须=100",
                    "MpRuleSetEditPlugin_0", "opmc-epa-formplugin"));
            return;
        }
        getView().returnDataToParent(mpRuleSetVO);
        getView().close();
    }


    /**
     * Returns true when the weights fail, and only in mode 2: the non-null weights must total
     * exactly 100. For example, 30+30+40 passes, while 30+30 returns true. compareTo is used so
     * that 100.00 also counts as 100.
     */
    private boolean valideVOWeight(MpRuleSetVO mpRuleSetVO) {
        boolean result = false;
        int mpmode = mpRuleSetVO.getMpmode();
        if (mpmode != 1 && mpmode != 2) {
            return result;
        }
        if (mpmode == 1) {
            return result;
        }
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        BigDecimal total = new BigDecimal("0");
        BigDecimal validWeight = new BigDecimal("100");
        for (MpRuleSetEntryVO vo : entryentities) {
            if (vo.getWeight() == null) {
                continue;
            }
            total = total.add(vo.getWeight());
        }
        return validWeight.compareTo(total) != 0;
    }


    /**
     * Returns the cached rule when present. Otherwise it builds the rule from the form: in custom
     * mode from the ticked period checkboxes and their weights, and in other modes from the
     * scheme's period entries. The entries are sorted by index and the result is cached, so later
     * calls reuse it.
     */
    private MpRuleSetVO getRuleSetVO() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        //**非设置第一次进入
        if (!HRStringUtils.isEmpty(getView().getPageCache().get("mprule"))) {
            mpRuleSetVO = JSON.parseObject(getView().getPageCache().get("mprule"), MpRuleSetVO.class);
        } else {
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            mpRuleSetVO.setMpmode(Integer.parseInt((String) getModel().getValue(WEIGHTSET)));
            mpRuleSetVO.setErdealrule(Integer.parseInt((String) getModel().getValue(DEAL_RULE)));
            //**自定义周期
            if (mpRuleSetVO.getMpmode() == 2) {
                for (String tag : TIME_TAG_ALL) {
                    MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
                    if ((boolean) getModel().getValue(tag.toLowerCase(Locale.ROOT))) {
                        vo.setTimetag(tag.toUpperCase(Locale.ROOT));
                        vo.setTimetag(tag);
                        vo.setIndex(TIME_TAG_ALL.indexOf(tag));
                        entryentities.add(vo);

                        if (getModel().getValue(tag.toLowerCase(Locale.ROOT) + "weight") != null) {
                            vo.setWeight((BigDecimal) getModel().getValue(tag.toLowerCase(Locale.ROOT) + "weight"));
                        }
                    }
                }
            } else {
                //**综合考核非自动生成
                MpRuleUtils.buildEntryVO(entryentities, getPeriodDynamicObjects());
            }
            Collections.sort(entryentities, (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
            mpRuleSetVO.setEntryentities(entryentities);
        }

        // Sorting on every call keeps entries in index order, standard tags first and custom tags
        // after.
        Collections.sort(mpRuleSetVO.getEntryentities(), (o1, o2) -> Integer.compare(o1.getIndex(), o2.getIndex()));
        getView().getPageCache().put("mprule", JSON.toJSONString(mpRuleSetVO));
        return mpRuleSetVO;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // A refresh operation re-adds the custom tag panels from the cached rule.
        if (HRStringUtils.equalsIgnoreCase(operateKey, "refresh")) {
            drawMiddleAreas();
        }
    }

    private DynamicObject getSchemeDyn(Long schemeId) {
        AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
        // Loads only the fields the callers read: the linked rule and its entries, the cycle type
        // and its number, and the period entries with their cycle types.
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("mprule,mprule.entryentity," +
                "cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name",
                schemeId);
        return scheme;
    }
}
