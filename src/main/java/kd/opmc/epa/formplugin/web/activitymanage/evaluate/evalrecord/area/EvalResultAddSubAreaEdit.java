/*
 * Shows the evaluation records of a plus/minus scoring area and builds on EvalResultAreaBaseEdit
 * for grid setup and the detail dialog. After binding, it loads the plus/minus configuration by
 * "confid" and shows the area name and the score-limit tips. It refreshes the composite score
 * control's metadata. It formats the area total and each row's "ies" value to the precision and
 * rounding type passed in the "numaccuracy" and "scaletype" show parameters. The "indctrname"
 * column starts hidden and is shown, with the configured header, only when a configuration row
 * names it. getEvalDialogViewNumber picks the detail form depending on whether the view was opened
 * from confirmation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.ClientViewProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;

/**
 * @Description 加减分区域评估记录界面
 */
public  class EvalResultAddSubAreaEdit  extends EvalResultAreaBaseEdit {

    /**按评分精度显示的数值列*/
    private static final String[] NUMBER_FIELDS = new String[]{
            AssessScoreAbbrEnum.SOI.getCode(),"subscoremin","addscoremax"
    };

    /**指标显示控制字段*/
    private static final Set<String> CONFIG_FIELDS = Arrays.stream(new String[]{"indctrname"}).collect(Collectors.toSet());


    /**
     * @see HRDataBaseEdit#afterBindData(EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        // The base class first sets the entry grid's column resize mode.
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        // 加减分配置
        DynamicObject conf = new AssessActivityApplicationService().queryPlusMinusConfigByPk(confId);
        Label areaNameLab = getControl("lblareaname");
        // The label shows the configured area custom name.
        areaNameLab.setText(conf.getString("areacustname"));
        // 更新综合得分控件元数据
        getView().updateControlMetadata(AssessScoreAbbrEnum.SOZ.getCode(), DrawAreaUtils.getPcScItemMap(formShowParameter));
        //评分计算保留位数
        Integer numAccuracy = Integer.parseInt((String) formShowParameter.getCustomParam("numaccuracy"));
        //评分舍入类型
        String scaleType = (String) formShowParameter.getCustomParam("scaletype");
        //初始化区域tips
        setAreaTips(conf);
        // The total is rounded and rendered as plain text. With 85.456, numaccuracy "2" and a
        // half-up rounding type, the label reads 85.46. toPlainString keeps values such as 1E+1
        // from appearing in exponent form.
        Label sozLab = getControl("sozlab");
        sozLab.setText(getModel().getDataEntity().getBigDecimal(AssessScoreAbbrEnum.SOZ.getCode()).setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString());
        ClientViewProxy clientViewProxy = (ClientViewProxy) getView().getService(IClientViewProxy.class);
        for (String numberField: NUMBER_FIELDS) {
            // Each score column's editor gets the same precision through the "sc" property, so the
            // grid matches the label above.
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp",
                    new Object[]{numberField, "sc", numAccuracy});
        }
        // 默认隐藏指标配置字段
        getView().setVisible(Boolean.FALSE,CONFIG_FIELDS.toArray(new String[0]));
        //配置字段，控制指标显示
        DynamicObjectCollection fieldEntity = conf.getDynamicObjectCollection("entryentity");
        // Only keys in CONFIG_FIELDS are acted on. Other configured fields in this area do not
        // affect the grid.
        for (DynamicObject fieldInfo : fieldEntity) {
            String fieldKey = fieldInfo.getString("areafield.number");
            if(CONFIG_FIELDS.contains(fieldKey)){
                getView().setVisible(Boolean.TRUE,fieldKey);
                // The column header becomes the row's custom field name.
                clientViewProxy.invokeControlMethod("entryentity","setColProp",
                        new Object[]{fieldKey,"header",fieldInfo.get("fieldcustname")});
            }
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int i=0;i<entryEntity.size();i++){
            // Each row's "ies" value is rounded the same way as the total and written as text into
            // "iestext" at the same row index.
            getModel().setValue("iestext",((DynamicObject)entryEntity.get(i)).getBigDecimal("ies").setScale(numAccuracy, ScalaTypeEnum.get(scaleType).getType()).toPlainString(),i);
        }
    }

    @Override
    protected String getEvalDialogViewNumber() {
        // Boolean.TRUE.equals treats a missing or non-Boolean parameter as false, so the record
        // dialog is the default.
        Object isFromConfirm = getView().getFormShowParameter().getCustomParam("isFromConfirm");
        if (Boolean.TRUE.equals(isFromConfirm)) {
            return "epa_confirm_addsubareatpl";
        }
        return "epa_addsubarearecord_dv";
    }

    /**
     * Builds the area tips from the configured plus and minus limits. With a description, the
     * template shows the range as minus to plus, then a CR-LF line break, then the description.
     * Without one, a shorter range-only template is used. For example, a minus limit of -5 and a
     * plus limit of 10 are shown in that order.
     */
    private void setAreaTips(DynamicObject conf){
        String areaName = conf.getString("areacustname");
        String description = conf.getString("description");
        BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
        BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
        String content = "";
        if(!HRStringUtils.isEmpty(description)){
            content = ResManager.loadKDString("区域评分上下限：【{0}-{1}】{2}描述：{3}",
                    "EvalResultAddSubAreaEdit_1", "opmc-epa-formplugin", minusLimit,plusLimit,"\r\n",description);
        }else{
            content = ResManager.loadKDString("区域评分上下限：{0}~{1}。",
                    "EvalResultAddSubAreaEdit_0", "opmc-epa-formplugin", minusLimit,plusLimit);
        }
        EvalResultViewUtils.showAreaInfoTips(getView(),areaName,content);
    }


}
