/*
 * Fills a read-only detail view for one activity evaluation object, whose id arrives as the custom
 * parameter "actObjId". Before binding, it loads the object and picks its result rule: the
 * object's own real rule first, otherwise the activity's rule. It then fills the header fields,
 * rebuilds the entry grid from the object's per-period results, and sets a tip based on the rule's
 * handling rule. Scores are rounded by setDataScale, which uses the activity's precision and
 * rounding type and queries them again on every call.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.common.enums.activitymanage.ErDealRuleEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

/**
 * @desc 汇总结果明细查看插件
 */
public class MpResultViewPlugin extends HRDataBaseEdit {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long objId = (Long) this.getView().getFormShowParameter().getCustomParam("actObjId");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        DynamicObject actEvalObj = actEvalObjManageApplicationService.queryByPkValue(objId);
        // The object's own real rule takes precedence; the activity's rule is used only when the
        // object has none.
        DynamicObject mprule = actEvalObj.getDynamicObject("mprealrule") != null ? actEvalObj.getDynamicObject("mprealrule") : actEvalObj.getDynamicObject("activity").getDynamicObject("mprule");
        // Without any rule, nothing is filled: the header, the grid and the tip all keep their
        // defaults.
        if (mprule == null) {
            return;
        }
        // The rule is queried again by its key so that its full data, including the entry rows and
        // mpformula, is available.
        DynamicObject rule = actEvalObjManageApplicationService.queryMpRuleByPkValue(mprule.getPkValue());
        setPersonInfo(actEvalObj, rule);
        addEntryData(actEvalObj, rule);
        // 提示
        setTips(rule);
    }

    private void setPersonInfo(DynamicObject actEvalObj, DynamicObject rule) {
        Image headSculpture = this.getView().getControl("headsculpture");
        // Converts the stored head picture value to a full URL for the image control.
        headSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(actEvalObj.getString("person.headsculpture")));

        Long perffile = actEvalObj.getLong("perffile.id");
        Long employee = actEvalObj.getLong("employee.id");
        this.getModel().setValue("perffile", perffile);
        this.getModel().setValue("employee", employee);
        // 考核组
        String group = actEvalObj.getString("assgroup.name");
        Label assessgroup = this.getControl("assessgroup");
        assessgroup.setText(group);

        // 汇总得分
        BigDecimal mpsop = actEvalObj.getBigDecimal("mpsop");
        // Rounded to the activity's precision before display, the same way as the per-period
        // scores in the grid.
        mpsop = setDataScale(actEvalObj, mpsop);
        // 绩效等级
        String mplop = actEvalObj.getString("mplop");
        String score;
        // With a level set, the text combines score and mapped level, e.g. "85.50/A"; otherwise
        // only the score is shown.
        if (StringUtils.isNotBlank(mplop)) {
            // 绩效等级流程Id
            long flowId = actEvalObj.getLong("activity.perfworkflow.id");
            // 绩效等级评估表单
            long assessFormId = actEvalObj.getLong("activity.assessform.id");
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            // The stored level code is turned into display text through the activity's performance
            // flow and assessment form.
            String mplopStr = actEvalObjManageApplicationService.mplopMapping(flowId, assessFormId, mplop);
            score = mpsop + "/" + mplopStr;
        } else {
            score = String.valueOf(mpsop);
        }
        // 汇总分
        Label scoreLabel = this.getControl("score");
        scoreLabel.setText(score);
        // 结果计算公式
        String mpformula = rule.getString("mpformula");
        Label yearresultLabel = this.getControl("yearresult");
        yearresultLabel.setText(mpformula);
    }

    private void addEntryData(DynamicObject actEvalObj, DynamicObject rule) {

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are built between beginInit and endInit, and updateView then pushes the rebuilt
        // entry to the client.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();

        dealWithSetter(setter, actEvalObj, rule);

        // 清空列表，并重新创建数据
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);

        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void dealWithSetter(TableValueSetter setter, DynamicObject actEvalObj, DynamicObject rule) {

        // The field order must match the order of values passed to addRow below.
        setter.addField("period");
        setter.addField("timetag");
        setter.addField("adminorg");
        setter.addField("position");
        setter.addField("job");
        setter.addField("joblevel");
        setter.addField("jobseq");
        setter.addField("result");
        setter.addField("proportion");
        setter.addField("number");

        // 获取结果计算方法
        DynamicObject mprule = actEvalObj.getDynamicObject("mprule");

        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        DynamicObject[] mpResults = actEvalObjManageApplicationService.queryMpResultByObjId(actEvalObj.getLong("id"));

        // 结果计算规则的分录
        DynamicObjectCollection cols = rule.getDynamicObjectCollection("entryentity");

        // The key joins the calculation item id and the time tag as a string, e.g. 1001 and "Q1"
        // give "1001Q1". When keys repeat, the first weight is kept.
        Map<String, BigDecimal> timeTagMap = cols.stream().collect(Collectors.toMap(dy1 -> dy1.getLong("calcitem.id") + dy1.getString("timetag"),
                dy1 -> dy1.getBigDecimal("weight"), (k1, k2) -> k1));

        String mpmode = rule.getString("mpmode");

        for (DynamicObject dy : mpResults) {

            DynamicObject perffile = dy.getDynamicObject("perffile");

            String adminorg = perffile.getString("affiliateadminorg.name");
            String position = perffile.getString("position.name");
            String job = perffile.getString("job.name");
            String jobLevel = perffile.getString("joblevel.name");
            String jobSeq = perffile.getString("jobseq.name");
            BigDecimal sop = dy.getBigDecimal("sop");
            sop = setDataScale(actEvalObj, sop);

            String lop = dy.getString("lop");
            String mappingResult = actEvalObjManageApplicationService.getMappingResultByMplop(dy.getLong("perfleve.id"), lop);
            // The result text is the rounded score alone, or the score plus the mapped level, e.g.
            // "85.50|A".
            String result = StringUtils.isEmpty(lop) ? String.valueOf(sop) : sop + "|" + mappingResult;
            // 权重占比，保留2位小数
            BigDecimal proportion = null;
            // Weights are shown only when the mode is not average weighting; otherwise the
            // proportion cell stays empty.
            if (!MpModeEnum.AVG_WEIGHT.getCode().equals(mpmode)) {
                Object pkValue = dy.getPkValue();
                String timetag = dy.getString("timetag");
                // The lookup key joins the result's key value (or 0 when the object has no mprule)
                // with its time tag. If it is not found in the weight map, the proportion stays
                // null. A found weight such as 0.3333 is shown as 0.33.
                String key = (mprule == null) ? 0 + timetag : pkValue + timetag;
                if (timeTagMap.get(key) != null) {
                    proportion = timeTagMap.get(key).setScale(2, BigDecimal.ROUND_HALF_UP);
                }

            }

            setter.addRow(dy.getString("period"), dy.getString("timetag"), adminorg, position, job, jobLevel,
                    jobSeq, result, proportion, dy.getString("number"));
        }
    }

    private void setTips(DynamicObject rule) {
        String erdealrule = rule.getString("erdealrule");
        // The enum supplies both the code written to the model and the field whose tip text is
        // looked up.
        ErDealRuleEnum ruleEnum = ErDealRuleEnum.getRuleByCode(erdealrule);

        // Written before the data entity is read, so the entity passed to getTips carries this
        // value.
        this.getModel().setValue("erdealrule", ruleEnum.getCode());

        String field = ruleEnum.getField();

        DynamicObject dy = this.getModel().getDataEntity();

        AssessActivityApplicationService service = new AssessActivityApplicationService();

        String tipContent = service.getTips("epa_mpruleset", field, dy);

        // The tip control is updated only for non-blank content; otherwise its metadata default
        // stays.
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata("tip", props);
        }
    }

    /**
     * 按考核活动的结果汇总设置调整分数精度
     *
     * @param actEvalObj 考核对象
     * @param value      原始值
     */
    private BigDecimal setDataScale(DynamicObject actEvalObj, BigDecimal value) {
        long activityId = actEvalObj.getLong("activity.id");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // Settings are queried on every call, once for the header score and once for each result
        // row.
        PerfSumResultSetBo bo = actEvalObjManageApplicationService.getScale(activityId);
        String numAccuracy = bo.getNumAccuracy();
        String scaleType = bo.getScaleType();
        // Both precision and rounding type must be set, or the value is returned unchanged. For
        // example, with precision "2" and a half-up type, 85.456 becomes 85.46.
        if (StringUtils.isNotBlank(numAccuracy) && StringUtils.isNotBlank(scaleType)) {
            value = value.setScale(Integer.parseInt(bo.getNumAccuracy()), ScalaTypeEnum.get(bo.getScaleType()).getType());
        }
        return value;
    }
}
