/*
 * Backs the edit form for one performance summary group, which is opened from a parent view's
 * indicator-group entry row given by the currentRow parameter. On load it embeds a rule sub-form
 * and keeps that sub-form's page id in the page cache. On save it turns the sub-form's weighting
 * choices into a stored rule, which the group references through mprule. When the group-rule
 * switch is flipped in modify mode, a confirmation box cancels the first save and re-invokes it
 * once accepted; page-cache flags let that second pass through. After saving, it writes the group
 * id back to the parent row, repoints every evaluation object in the group and starts a batch
 * recalculation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.extpoint.MpExtPoint;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;

/**
 * @description 汇总计算规则
 */
public class PerformSummarygroupEditPlugin extends HRDataBaseEdit implements RowClickEventListener {
    private static final Log LOG = LogFactory.getLog(PerformSummarygroupEditPlugin.class);

    private final static String WEIGHTSET = "weightset";
    private static final String ER_DEALRULE = "erdealrule";
    /**
     * Every selectable period tag, in the order per-period entries are built. getRuleSetVO reads
     * one checkbox field per tag and a weight field named by the lowercased tag plus "weight", so
     * "Q1" reads "q1weight".
     */
    private static final List<String> TIME_TAG_ALL = Arrays.asList("M1", "M2", "M3", "Q1", "M4", "M5", "M6", "Q2", "H1", "M7", "M8", "M9"
            , "Q3", "M10", "M11", "M12", "Q4", "H2", "Y");

    public static final String LASTMODIFYROW = "lastmodifyrow";
    public static final String ISMODIFY = "ismodify";
    public static final String ORIGINVALUE = "originvalue";
    public static final String ISMODIFYCONFIRM = "ismodifyconfirm";
    public static final String TRUE = "true";
    public static final String SAVE = "save";
    public static final String MODIFYCONFIRM = "modifyconfirm";
    public static final String LASTMODIFYGROUPNAME = "lastmodifygroupname";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Records in the parent's page cache which entry row and group name this edit concerns.
        // The name is multilingual, so only the current-locale text is stored. The cast unboxes,
        // so the form must be opened with currentRow set.
        int row = (int) getView().getFormShowParameter().getCustomParam("currentRow");
        getView().getParentView().getPageCache().put(LASTMODIFYROW, String.valueOf(row));
        getView().getParentView().getPageCache().put(LASTMODIFYGROUPNAME, ((OrmLocaleValue)getView().getModel().getValue("name")).getLocaleValue());


        showRulePage();

        // The switch value at load time is remembered only in modify mode. beforeDoOperation
        // compares against it to decide whether a confirmation is needed.
        String ismodify = (String) getView().getFormShowParameter().getCustomParam(ISMODIFY);
        if (TRUE.equals(ismodify)) {
            getView().getPageCache().put(ISMODIFY, TRUE);
            getView().getPageCache().put(ORIGINVALUE, String.valueOf(getModel().getValue("ismpruleset")));
        }

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // In view mode the save button is hidden, and showRulePage opened the sub-form with the
        // same status.
        if (OperationStatus.VIEW == status) {
            getView().setVisible(Boolean.FALSE, "btnsave1");
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate source = (FormOperate) args.getSource();
        if (SAVE.equals(source.getOperateKey())) {//保存分组修改存储规则并绑定到汇总分组的汇总字段上

            // The name is cached again at save time because it may have been edited since load.
            getView().getParentView().getPageCache().put(LASTMODIFYGROUPNAME, ((OrmLocaleValue)getView().getModel().getValue("name")).getLocaleValue());

            // The activity id comes only from the opening parameters and is written onto the group
            // before it is stored.
            Long activity = (Long) getView().getFormShowParameter().getCustomParam("activity");
            getView().getModel().setValue("activity", activity);

            final IPageCache pageCache = getView().getPageCache();
            if (TRUE.equals(pageCache.get(ISMODIFY))) {
                final Boolean currValue = (Boolean) getView().getModel().getValue("ismpruleset");
                boolean originvalue = Boolean.parseBoolean(pageCache.get(ORIGINVALUE));
                // The XOR is true only when the switch was flipped: original false and current
                // true gives true, so a confirmation is shown. An unchanged value, or a
                // confirmation already accepted through confirmCallBack, builds the rule straight
                // away.
                if (!(originvalue ^ currValue) || TRUE.equals(pageCache.get(ISMODIFYCONFIRM))) {
                    setRule(args, pageCache);
                    return;
                }
                // The message depends on the direction: a switch that was on is being turned off,
                // or the reverse.
                if (originvalue) {
                    getView().showConfirm(ResManager.loadKDString("当前分组的“汇总规则”已关闭，分组中的“评估对象”将按照考核活动的“汇总规则”汇总计算，确定保存？", "PerformSummarygroupEditPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MODIFYCONFIRM, this));

                } else {
                    getView().showConfirm(ResManager.loadKDString("当前分组的“汇总规则”已开启，分组中的“评估对象”将按照分组的“汇总规则”汇总计算，确定保存？", "PerformSummarygroupEditPlugin_1", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(MODIFYCONFIRM, this));
                }
                // This first save is cancelled; confirmCallBack re-invokes it after Yes, and
                // Cancel leaves the form unsaved.
                args.setCancel(true);

                return;

            }

            // Outside modify mode no confirmation is asked.
            setRule(args, pageCache);
        }



    }

    /**
     * Builds and stores the group's rule only when the switch is on; when it is off, it just
     * clears mprule. The rule is read from the embedded sub-form, whose view is found through the
     * page id cached by showRulePage. On the rule branch, whether or not the weight check
     * cancelled the save, the remembered value is reset to the current switch and the confirmation
     * flag is cleared, so a later flip asks again.
     */
    private void setRule(BeforeDoOperationEventArgs args, IPageCache pageCache) {
        final Boolean currValue = (Boolean) getView().getModel().getValue("ismpruleset");
        if (!currValue) {
            getView().getModel().setValue("mprule", null);
            getView().getPageCache().put(ORIGINVALUE, String.valueOf(getModel().getValue("ismpruleset")));
            getView().getPageCache().put(ISMODIFYCONFIRM, "false");
            return;
        }
        String pageid = (String) pageCache.get("pageid");//子页面

        IFormView childview = getView().getView(pageid);
        MpRuleSetVO ruleSetVO = getRuleSetVO(childview);

        final MpRuleEntityService MP_RULE_ENTITY_SERVICE = new MpRuleEntityService();

        // The weight check runs only when the extension point asks for it; otherwise the weights
        // are stored as given.
        boolean isCustWeightValidationRequired = MpExtPoint.isCustomWeightValidationRequired(getView(), getView().getFormShowParameter());

        if (isCustWeightValidationRequired && valideVOWeight(ruleSetVO)) {
            getView().showErrorNotification(ResManager.loadKDString("权重之和须=100", "PerformSummarygroupEditPlugin_2", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        } else {
            // The record returned for the rule built from the sub-form supplies the key that
            // becomes the group's mprule reference.
            final DynamicObject dynamicObject = MP_RULE_ENTITY_SERVICE.saveByVo(ruleSetVO, 0L);

            Object pkValue = dynamicObject.getPkValue();
            getView().getModel().setValue("mprule", pkValue);
        }

        getView().getPageCache().put(ORIGINVALUE, String.valueOf(getModel().getValue("ismpruleset")));
        getView().getPageCache().put(ISMODIFYCONFIRM, "false");
    }


    /**
     * Returns true when the weights are invalid, which the caller treats as an error. Only mode 2
     * is checked; mode 1 and any other mode pass. Example: weights 30, 30 and 40 sum to 100 and
     * return false, while 30 and 30 sum to 60 and return true. compareTo ignores scale, so 100.00
     * counts as 100.
     */
    private boolean valideVOWeight(MpRuleSetVO mpRuleSetVO) {
        boolean result = false;
        int mpmode = mpRuleSetVO.getMpmode();
        if (mpmode != 1 && mpmode != 2) {
            return result;
        }

        if (mpmode == 1) {//存在不校验
            return result;
        }
        List<MpRuleSetEntryVO> entryentities = mpRuleSetVO.getEntryentities();
        BigDecimal total = new BigDecimal("0");
        BigDecimal validWeight = new BigDecimal("100");

        for (MpRuleSetEntryVO vo : entryentities) {
            total = total.add(vo.getWeight());
        }
        return validWeight.compareTo(total) != 0;

    }


    /**
     * Prefers a JSON rule that the sub-form has left in its page cache under mprule; otherwise it
     * reads the sub-form's fields, parsing weightset and erdealrule as int strings. In mode 2, one
     * entry is added per ticked tag in TIME_TAG_ALL order, and it gets a weight only if the weight
     * field is non-null. In other modes, entries come from the activity scheme's period settings.
     */
    private MpRuleSetVO getRuleSetVO(IFormView childview) {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        if (!HRStringUtils.isEmpty(childview.getPageCache().get("mprule"))) {
            mpRuleSetVO = JSON.parseObject(childview.getPageCache().get("mprule"), MpRuleSetVO.class);
        } else {
            mpRuleSetVO.setMpmode(Integer.parseInt((String) childview.getModel().getValue(WEIGHTSET)));
            mpRuleSetVO.setErdealrule(Integer.parseInt((String) childview.getModel().getValue(ER_DEALRULE)));

            //周期权重
            if (mpRuleSetVO.getMpmode() == 2) {
                for (String tag : TIME_TAG_ALL) {
                    MpRuleSetEntryVO vo = new MpRuleSetEntryVO();
                    if ((Boolean) childview.getModel().getValue(tag)) {
                        vo.setTimetag(tag.toUpperCase(Locale.ROOT));
                        vo.setTimetag(tag);
                        entryentities.add(vo);
                        if (childview.getModel().getValue(tag.toLowerCase(Locale.ROOT) + "weight") != null) {
                            vo.setWeight((BigDecimal) childview.getModel().getValue(tag.toLowerCase(Locale.ROOT) + "weight"));
                        }
                    }
                }
            } else {   //默认权重
                MpRuleUtils.buildEntryVO(entryentities, getPeriodDynamicObjects());
            }
            mpRuleSetVO.setEntryentities(entryentities);
        }
        return mpRuleSetVO;
    }

    /**
     * Follows the activity's scheme to its period configuration rows. If the scheme has none, it
     * returns one empty row whose pcycletype is the scheme's own cycletype, so default entries
     * always have a row to be built from.
     */
    private DynamicObjectCollection getPeriodDynamicObjects() {
        Long activity = (Long) getView().getFormShowParameter().getCustomParam("activity");

        final HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");
        DynamicObject[] query = activityService.query("scheme.id,executescheme,mprule", new QFilter[]{new QFilter("id", "=", activity)});
        Long schemeId = query[0].getLong("scheme.id");
        final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
        DynamicObject schemeDyn = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("mprule,mprule.entryentity,cycletype,cycletype.number," +
                "periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        DynamicObjectCollection periodconfentity = new DynamicObjectCollection();
        periodconfentity = schemeDyn.getDynamicObjectCollection("periodconfentity");
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", schemeDyn.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        return periodconfentity;
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        final FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        // The parent entry row learns the group id only after the save has stored it.
        // sendFormAction carries the parent's refreshed row with this response.
        if (SAVE.equals(source.getOperateKey()) && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {//分组数据保存完毕事件
            IFormView parentView = getView().getParentView();
            parentView.getModel().setValue("isconfirm", true);
            int row = (int) getView().getFormShowParameter().getCustomParam("currentRow");
            final DynamicObject entryRowEntity = parentView.getModel().getEntryRowEntity("indicatorgroupentry", row);
            entryRowEntity.set("indicatorgroup", getView().getModel().getValue("id"));
            entryRowEntity.set("indicatorgroup_id", getView().getModel().getValue("id"));
            parentView.updateView("indicatorgroupentry");
            getView().sendFormAction(parentView);

            Long pkid = (Long) getView().getModel().getValue("id");
            // A group without a stored id has no evaluation objects to repoint, so recalculation
            // is skipped.
            if (pkid == null || 0 == pkid) {
                return;
            }
            DynamicObject[] objs = updateEvalObj(pkid);
            List<Long> ids = Stream.of(objs).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            CalPerfsumData(ids);

        }
    }

    /**
     * Repoints every evaluation object whose mpgroup is this group. With the switch on, each gets
     * the group's rule id, ismprmodify true and mprsource "3"; with it off, each gets ismprmodify
     * false and mprealrule 0. The saved objects are returned so their ids can drive recalculation.
     */
    private DynamicObject[] updateEvalObj(Long pkid) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        QFilter qFilter = new QFilter("mpgroup", "=", pkid);
        DynamicObject[] objs = serviceHelper.query("id,mprealrule,ismprmodify,mprsource", new QFilter[]{qFilter});

        Boolean currValue = (Boolean) getView().getModel().getValue("ismpruleset");
        for (DynamicObject obj : objs) {
            if ((Boolean) getView().getModel().getValue("ismpruleset")) {
                // Here mprule holds a reference object, and its key is the rule stored by setRule
                // during the same save.
                Long mpruleId = (Long) ((DynamicObject) getModel().getValue("mprule")).getPkValue();
                obj.set("mprealrule", mpruleId);
                obj.set("ismprmodify", true);
                obj.set("mprsource", "3");

            } else {
                obj.set("ismprmodify", false);
                obj.set("mprealrule", 0L);
            }
        }
        serviceHelper.save(objs);
        return objs;
    }

    /**
     * Recalculation errors are only logged, so the save that triggered them still stands and the
     * user is not told.
     */
    private void CalPerfsumData(List<Long> ids) {
        try {
            final PerfSumCalDomainService perfSumCalDomainService = new PerfSumCalDomainService();
            perfSumCalDomainService.batchCalPerfSumData(ids, PerfSumTaskTypeEnum.GROUP_MODIFY);
        } catch (Exception exception) {
            LOG.error("汇总计算错误：", exception.getMessage());
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        // Marks the parent as unconfirmed and needing a save; afterDoOperation sets isconfirm back
        // to true once this group is saved.
        if ("name".equals(name)) {//实时保存分组名称到一览表
            int row = (int) getView().getFormShowParameter().getCustomParam("currentRow");
            IFormView parentView = getView().getParentView();
            parentView.getModel().setValue("isconfirm", false);
            parentView.getModel().setValue("issave", true);
            DynamicObject entryRowEntity = parentView.getModel().getEntryRowEntity("indicatorgroupentry", row);
            entryRowEntity.set("groupname", getView().getModel().getValue("name"));
            parentView.updateView("indicatorgroupentry");
            getView().sendFormAction(parentView);
        }
    }

    /**
     * Opens the rule sub-form inside this form's rule container with the same operation status.
     * The page id is read before showing and cached as pageid, which setRule uses to find the
     * child view.
     */
    private void showRulePage() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        FormShowParameter showParameter = new FormShowParameter();
        setRuleInfo(showParameter);
        showParameter.setFormId("epa_mpruleset_inh");
        showParameter.setHasRight(true);

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("rule");
        showParameter.setStatus(status);
        String pageId = showParameter.getPageId();
        getView().getPageCache().put("pageid", pageId);
        getView().showForm(showParameter);
    }

    /**
     * Chooses the rule shown in the sub-form. The group's own rule comes first, then the
     * activity's rule; either is serialised as tempvo together with the activity's scheme. With
     * neither rule, only a scheme is passed, found through executescheme's assessment scope in
     * epa_objectscope.
     */
    private void setRuleInfo(FormShowParameter showParameter) {

        Long activity = (Long) getView().getFormShowParameter().getCustomParam("activity");
        final HRBaseServiceHelper activityService = new HRBaseServiceHelper("epa_activity");
        DynamicObject[] query = activityService.query("scheme.id,executescheme,mprule", new QFilter[]{new QFilter("id", "=", activity)});
        Long schemeId = query[0].getLong("scheme.id");
        if (getView().getModel().getValue("mprule") != null) {//子集存在
            MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            MpRuleUtils.buildVoByMpRule(getView().getModel().getDataEntity().getDynamicObject("mprule"), mpRuleSetVO, entryentities);
            mpRuleSetVO.setEntryentities(entryentities);
            showParameter.setCustomParam("tempvo", JSON.toJSONString(mpRuleSetVO));
            showParameter.setCustomParam("scheme", schemeId);

        } else if (query[0].getDynamicObject("mprule") != null) {//未关联过分组
            MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
            List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
            final MpRuleEntityService MP_RULE_ENTITY_SERVICE = new MpRuleEntityService();
            DynamicObject mpRuleDyn = MP_RULE_ENTITY_SERVICE.queryOne(query[0].getDynamicObject("mprule").getLong("id"));
            MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);

            mpRuleSetVO.setEntryentities(entryentities);
            showParameter.setCustomParam("tempvo", JSON.toJSONString(mpRuleSetVO));
            showParameter.setCustomParam("scheme", schemeId);
        } else {//未关联过分组
            long assessscopeid = query[0].getDynamicObject("executescheme").getLong("assessscope.id");
            final HRBaseServiceHelper objectscopeService = new HRBaseServiceHelper("epa_objectscope");
            long schemeid = objectscopeService.queryOne(Long.valueOf(assessscopeid)).getLong("scheme.id");
            showParameter.setCustomParam("scheme", schemeid);
        }
    }

    /**
     * Only the switch-change confirmation is handled. Yes sets the flag that lets
     * beforeDoOperation pass, then runs the save again.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case MODIFYCONFIRM:
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    getView().getPageCache().put(ISMODIFYCONFIRM, TRUE);
                    getView().invokeOperation(SAVE);
                }
                break;
            default:
                break;
        }

    }

}
