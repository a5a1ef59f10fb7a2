/*
 * Drives a custom evaluation-area card from its configuration record, which every step loads again
 * by the "confid" show parameter through AssessActivityApplicationService. loadCustomControlMetas
 * hands the configuration to EvaluteDrawEntryEntityUtils.drawCustomField to draw the field
 * controls. afterBindData then sets the title and tips, renames each configured field and hides
 * the custom fields that have no configuration row. The area name is written to the page cache
 * under "areaCustomerName" in several places. beforeBindData switches ObjEvaluationUtils binding
 * caching on and afterBindData's finally block switches it off, so the two must stay paired.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.utils.EvalResultViewUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;

/**
 * @Description 自定义区域编辑界面
 */
public class EvalCustomAreaEdit extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(EvalCustomAreaEdit.class);

    /**
     * Every custom field key the card can show. Only membership is used, so the order does not
     * matter. initIndicatorForm hides each key here that no configuration row names.
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = {
            "customfield1", "customfield2", "customfield3", "customfield5",
            "customfield6", "customfield7", "customfield8", "customfield4",
            "customfield9", "customfield10"
    };
    @Override
    public void initialize() {
        super.initialize();
        Long confId = (Long)getView().getFormShowParameter().getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        if(conf!=null){
            String areaName = conf.getString("areacustname");
            getView().getPageCache().put("areaCustomerName",areaName);

        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The show parameter is taken from the event source because this runs while control
        // metadata is being loaded.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        // The configuration is passed on as loaded, including when the lookup returns null.
        EvaluteDrawEntryEntityUtils.drawCustomField(args,conf);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //开启缓存
        ObjEvaluationUtils.cacheBindingData(getView(),true);
    }

    /**
     * @see HRDataBaseEdit#afterBindData(EventObject)
     */
    @Override
    public void afterBindData(EventObject e) {
        // The catch block logs and rethrows, so the framework still sees the failure. The finally
        // block switches off the caching that beforeBindData switched on, whether or not binding
        // fails.
        try {
            super.afterBindData(e);
            Long confId = (Long)getView().getFormShowParameter().getCustomParam("confid");
            AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
            DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
            if(conf!=null){
                String areaName = conf.getString("areacustname");
                getView().getPageCache().put("areaCustomerName",areaName);
            }

            // The title and tips come from the same configuration record that was just loaded.
            if(conf!=null){
                setTitleAndTips(conf);
            }
            FormShowParameter parameter = getView().getFormShowParameter();
            // initIndicatorForm loads the configuration again itself, using the "confid" show
            // parameter.
            initIndicatorForm(parameter);
        }catch (Exception exception){
            LOGGER.error(exception.getMessage(),exception);
            throw exception;
        }finally {
            //关闭缓存
            ObjEvaluationUtils.cacheBindingData(getView(),false);
        }
    }

    /**
     * Puts the area custom name on the "areatitle" label and passes the same name, with the
     * description, to the area tips. A non-empty description is wrapped in a localized label
     * template. An empty or null description is passed on unchanged.
     */
    public void setTitleAndTips(DynamicObject conf){
        Label titleLable = getView().getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);

        String description = conf.getString("description");
        if(!HRStringUtils.isEmpty(description)){
            description = ResManager.loadKDString("描述：{0}",
                    "EvalCustomAreaEdit_0", "opmc-epa-formplugin", description);
        }
        EvalResultViewUtils.showAreaInfoTips(getView(),areCustName,description);

    }

    /**
     * 初始化指标区域卡片标题以及自定义字段
     * @param parameter 当前界面显示参数
     */
    private void initIndicatorForm(FormShowParameter parameter) {
        Long confId = (Long)parameter.getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        // Holds the field keys named by configuration rows. The capacity of 10 matches the ten
        // keys in CUSTOM_AREA_ALL_FIELDS.
        List<String> confFiledsList = new ArrayList<>(10);
        if(conf!=null){
            // 卡片标题
            String areaName = conf.getString("areacustname");
            getView().getPageCache().put("areaCustomerName",areaName);
            //区域卡片所有字段的配置
            DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");
            //设置区域卡片字段的名称并且把已配置的字段显示出来
            for(int i=0;i< confFieldCols.size();i++){
                DynamicObject fieldObj = confFieldCols.get(i);
                //自定义字段名称
                OrmLocaleValue fieldCustomLocaleName = (OrmLocaleValue)fieldObj.get("fieldcustname");
                //字段类型
                String fieldType = fieldObj.getString("fieldtype");
                //自定义字段编码
                String fieldNum = fieldObj.getString("areafield.number");
                //字段名称
                String fieldName = fieldObj.getString("areafield.name");
                // The control is looked up by the configured number and cast to FieldEdit, so each
                // configured number must be an editable field on this form.
                FieldEdit fieldAp = (FieldEdit)getView().getControl(fieldNum);
                // A custom localized name takes priority. Without one, the area field's own name
                // becomes the caption.
                if(fieldCustomLocaleName!=null){
                    fieldAp.setCaption(new LocaleString(fieldCustomLocaleName.getLocaleValue()));
                }else{
                    fieldAp.setCaption(new LocaleString(fieldName));
                }
                //记录已配置的字段
                confFiledsList.add(fieldNum);
            }
            //不展示未配置的字段
            List<String> notConfFiledsList = Arrays.asList(CUSTOM_AREA_ALL_FIELDS).stream().filter(element->!confFiledsList.contains(element)).collect(Collectors.toList());
            // If the rows name customfield1 and customfield3, the other eight keys are hidden in
            // one setVisible call. If the configuration is null, no captions change and nothing is
            // hidden.
            if(!notConfFiledsList.isEmpty()){
                String[] hideFields = notConfFiledsList.toArray(new String[notConfFiledsList.size()]);
                getView().setVisible(false,hideFields);
            }
        }
    }
    /**
     * 事件注册：面板点击事件用于区域卡片联动
     * @param e 监听事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "conentpanel" is listened to. The key is spelled as the form defines it.
        addClickListeners("conentpanel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Clicks on any other control key fall through and are ignored.
        switch (key){
            case "conentpanel":{
                IFormView view = getView();
                // The panel click is passed to IndicatorDetailUtils.showEmptyap with the
                // "customAreaTitleCacheKey" cache key.
                IndicatorDetailUtils.showEmptyap(view,"customAreaTitleCacheKey");
                break;
            }
            default:break;
        }
    }

}
