/*
 * Drives one configurable custom evaluation area that is embedded in a parent evaluation form of
 * an assessment flow. When the form loads, it reads the area configuration named by the "confid"
 * show parameter and draws the configured fields. It then sets their titles and applies the
 * display, required and editable permissions for the current flow task, and hides every custom
 * field the configuration does not list. Field values are filled from the previous non-cross
 * role's task record, from the current task's record, or, on the first node's first role, from the
 * custom area of the assigned indicator. Save and submitvalid results go back to the parent view,
 * and page cache keys and a required-field list in the grandparent's cache are shared with other
 * code.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.epa.formplugin.web.utils.IndicatorDetailUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * 自定义考核项编辑界面插件
 */
public class CustomAreaEvalutionEdit extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(CustomAreaEvalutionEdit.class);
    /**
     * Custom show parameters copied one-to-one into model fields of the same name when new data is
     * created; a parameter that is null is skipped, so that field keeps its default value.
     */
    private static final String[] AREA_INIT_FIELDS = {"areaconf", "actevalobj", "assessyear", "assessperiod",
            "activity", "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc"};

   /**
    * All ten custom field keys. Any key not listed in the configuration's entry rows is hidden by
    * initIndicatorForm, and all ten are disabled when the form opens in view status.
    */
   private static final String[] CUSTOM_AREA_ALL_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5", "customfield6", "customfield7", "customfield8", "customfield4", "customfield9", "customfield10"};

    /**
     * The seven text-valued custom fields. They are copied between records with getLocaleString,
     * and propertyChanged checks their length when the property is multilingual text.
     */
    private static final String[] CUSTOM_AREA_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5", "customfield6", "customfield7", "customfield8"};

    /**
     * The three attachment fields. Each holds a multi-basedata collection whose rows keep the
     * attachment object under "fbasedataId", so they are copied as lists of attachment ids rather
     * than as values.
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = {"customfield4", "customfield9", "customfield10"};

    /**
     * Applied to each language row separately in propertyChanged: a value of 1000 characters
     * passes, while 1001 characters in any locale reverts the field.
     */
    private static final int CUSTOM_FIELD_MAX_LENGTH = 1000;

    @Override
    public void initialize() {
        super.initialize();
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // 查询入口参数
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        if (conf != null) {
            String areaName = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaName);
        }
    }

    /**
     * 加载自定义控件
     */
    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Here the show parameter is taken from the event source, not from the view. The
        // configured custom field controls must be drawn at this stage so that initIndicatorForm
        // and setTitleAndTips can later look them up with getControl.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // 查询入口参数
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        EvaluteDrawEntryEntityUtils.drawCustomField(args, conf);
    }

    /**
     * 第一次加载时
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Turns the binding flag on for new data. afterBindData turns it off in its finally block,
        // so the flag covers only the create-and-bind phase.
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (String initField : AREA_INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                // Each setValue raises propertyChanged, so the length and attachment checks also
                // run on these copied values.
                this.getModel().setValue(initField, fieldValue);
            }
        }
        //设置考核字段数据
        this.initIndicatorFormData();
    }

    /**
     * 之前绑定
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Sets the binding flag on every bind, not only for new data. It pairs with the reset to
        // false in afterBindData's finally block.
        ObjEvaluationUtils.cacheBindingData(this.getView(), true);
    }

    /**
     * 权限设置
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            // The configuration is queried again here because afterBindData does not depend on
            // initialize having run in the same request.
            Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
            AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
            // 查询入口参数
            DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
            if (conf != null) {
                String areaName = conf.getString("areacustname");
                this.getView().getPageCache().put("areaCustomerName", areaName);
            }
            //设置标题
            setTitleAndTips(conf);
            //设置字段关系
            FormShowParameter parameter = this.getView().getFormShowParameter();
            // Permissions and captions are applied before the values are filled, so fields are
            // already hidden or disabled when the data arrives.
            this.initIndicatorForm(parameter);
            //显示回显值
            this.showIndicatorExistData();
            //加载完毕
            this.getView().getPageCache().put("page_load_finished_key", "true");
            // The area starts expanded: the panel and the collapse icon are visible and the expand
            // icon is hidden. click toggles between these two states.
            this.getView().setVisible(Boolean.FALSE,new String[]{"expandvector"});
        }catch (Exception exception){
            // The exception is logged and rethrown rather than swallowed, and the finally block
            // still clears the binding flag on failure.
            LOGGER.error(exception.getMessage(), exception);
            throw exception;
        }finally {
            ObjEvaluationUtils.cacheBindingData(this.getView(), false);
        }
    }

    /**
     * 设置自定义标题
     */
    public void setTitleAndTips(DynamicObject conf) {
        // Sets the label text to the area's custom name and caches that name under
        // "customAreaTitleCacheKey", which click passes on to IndicatorDetailUtils. A description
        // that is not blank adds a hover text tip, placed to the right of the label and prefixed
        // with a localized label. A blank description adds no tip at all.
        Label titleLable = this.getView().getControl("areatitle");
        String areCustName = conf.getString("areacustname");
        titleLable.setText(areCustName);
        boolean isShowTips = false;
        String description = conf.getString("description");
        StringBuilder tipsBuilder = new StringBuilder();
        if (!HRStringUtils.isBlank(description)) {
            isShowTips = true;
            String descTit = ResManager.loadKDString("描述：", "CustomAreaEvalutionEdit_0",
                    "opmc-epa-formplugin", new Object[0]);
            tipsBuilder.append(descTit).append(description);
        }
        //将标题缓存
        this.getView().getPageCache().put("customAreaTitleCacheKey",areCustName);
        if(isShowTips){
            Tips tips = new Tips();
            // A null title leaves only the description text in the tooltip.
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(tipsBuilder.toString()));
            tips.setIconClassName("kdfont kdfont-guanlianxinxi");
            tips.setPlace("right");
            titleLable.addTips(tips);
        }
    }

    /**
     *
     * @param e 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        List<String> validateFieldsList = Arrays.asList(CUSTOM_AREA_FIELDS);
        // Text branch: each language row of the new value is compared with the row at the same
        // index in the old value. If any row is too long, the whole field is reset from that old
        // row and a tip names the field. Attachment branch: the code acts only when rows were
        // removed; for example, going from 3 rows to 2 calls delPostNodeAttachments, while added
        // attachments are ignored.
        if(validateFieldsList.contains(name) && e.getProperty() instanceof MuliLangTextProp){
            LocaleDynamicObjectCollection newcols = (LocaleDynamicObjectCollection) changeData.getNewValue();
            LocaleDynamicObjectCollection oldcols = (LocaleDynamicObjectCollection) changeData.getOldValue();
            DynamicObjectType newDt = newcols.getDynamicObjectType();
            DynamicObjectType oldDt = oldcols.getDynamicObjectType();
            for (int i = 0; i < newcols.size(); i++) {
                DynamicObject newObj = (DynamicObject) newcols.get(i);
                String newVal = (String) newDt.getProperty(e.getProperty().getName()).getValue(newObj);
                if(newVal.length() > CUSTOM_FIELD_MAX_LENGTH){
                    DynamicObject oldObj = i < oldcols.size() ? (DynamicObject) oldcols.get(i) : null;
                    String oldVal = oldObj != null ? (String) oldDt.getProperty(e.getProperty().getName()).getValue(oldObj) : "";
                    // Resetting the value raises propertyChanged again with the old, shorter text,
                    // which then passes the check.
                    this.getView().getModel().setValue(name,new LocaleString(oldVal));
                    this.getView().showTipNotification(ResManager.loadKDString("{0}长度需小于等于1000。",
                            "CustomAreaEvalutionEdit_1", "opmc-epa-formplugin", new Object[] {name}));
                }
            }

        }else if(Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(name)){
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
            MulBasedataDynamicObjectCollection oldValue = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
            // Compares sizes only: replacing one attachment with another in a single change keeps
            // the size equal and is not treated as a deletion.
            if(newValue.size() < oldValue.size()){
                this.delPostNodeAttachments(name,newValue,oldValue);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Cancels save when the parent form was opened for cross evaluation, so cross evaluators
        // cannot save this area. Other operations, and save in a normal evaluation, go ahead.
        if("save".equals(operateKey) && this.isCrossEval()){
            args.setCancel(true);
        }
    }

    /**
     * 保存操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // save: hides the success message, resets the parent's "issaving" field to "false",
        // refreshes both views, then sends a form action so the parent picks up this view's
        // changes. submitvalid: fills the operation result with the required-field check.
        switch (operateKey) {
            case "save":
                OperationResult operationResult = args.getOperationResult();
                if (operationResult != null) {
                    if (operationResult.isSuccess()) {
                        operationResult.setShowMessage(false);
                    }
                }
                this.getView().getParentView().getModel().setValue("issaving", "false");
                this.getView().getParentView().updateView("issaving");
                this.getView().updateView();
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.sendFormAction(getView());
                }
                break;

            case "submitvalid":
                validCustomAreaMustInputField(args);
                break;
            default:
                break;
        }

    }

    /**
     * Passes the full data entity (getDataEntity(true)) to the application service for saving or
     * updating.
     */
    private void saveUpdateCustomArea(){
        DynamicObject custObj = this.getModel().getDataEntity(true);
        ActEvalObjDetailApplicationService APP_SERVICE = new   ActEvalObjDetailApplicationService();
        APP_SERVICE.saveUpdateCustomArea(custObj);
    }

    /**
     * 初始化考核指标的相关数据
     */
    private void initIndicatorForm(FormShowParameter parameter) {
        // Note the split: confid comes from the passed parameter, while flowrutask is read from
        // the view's own show parameter.
        Long confId = (Long) parameter.getCustomParam("confid");
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // 查询入口参数
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // The permission map is keyed by field number. Each value is a map holding
        // "fielddisplayitem", "fieldmustinputitem" and "fieldmodifyitem" flags for this task and
        // configuration.
        Map<String,Object> custAreaPermMap = APP_SERVICE.queryCustomAreaPerm(taskId, confId);
        List<String> confFiledsList = new ArrayList<>(10);
        List<String> mustInputFieldList = new ArrayList<>(10);

        if (conf != null) {
            String areaName = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaName);
            DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");
            // Each configuration row names one custom field. Its caption is the custom localized
            // name if present, otherwise the base field's name. A row with no permission entry
            // keeps its default state but still counts as configured, so it is not hidden.
            for (int i = 0; i < confFieldCols.size(); i++) {
                DynamicObject fieldObj = confFieldCols.get(i);
                OrmLocaleValue fieldCustomLocaleName = (OrmLocaleValue) fieldObj.get("fieldcustname");
                String fieldType = fieldObj.getString("fieldtype");
                String fieldNum = fieldObj.getString("areafield.number");
                String fieldName = fieldObj.getString("areafield.name");
                FieldEdit fieldAp = this.getView().getControl(fieldNum);
                if(fieldCustomLocaleName != null && !HRStringUtils.isBlank(fieldCustomLocaleName.getLocaleValue())){
                    fieldAp.setCaption(new LocaleString(fieldCustomLocaleName.getLocaleValue()));
                }else{
                    fieldAp.setCaption(new LocaleString(fieldName));
                }
                Map<String,Boolean> fieldMap = (Map<String,Boolean>) custAreaPermMap.get(fieldNum);
                if(fieldMap != null){
                    Boolean fielddisplayitem = fieldMap.get("fielddisplayitem");
                    Boolean  fieldmustinputitem = fieldMap.get("fieldmustinputitem");
                    Boolean  fieldmodifyitem = fieldMap.get("fieldmodifyitem");
                    //查看态的话，不设置可操作权限
                    if(parameter.getStatus() != OperationStatus.VIEW){
                        this.getView().setEnable(fieldmodifyitem, new String[]{fieldNum});
                    }
                    //渲染显示隐藏和必填
                    this.getView().setVisible(fielddisplayitem,new String[]{fieldNum});
                    FieldEdit fieldEdit = this.getControl(fieldNum);
                    fieldEdit.setMustInput(fieldmustinputitem);
                    //必填字段加入缓存列表
                    if(fieldmustinputitem){
                        mustInputFieldList.add(fieldNum);
                    }
                }
                confFiledsList.add(fieldNum);
            }

            // Example: if the configuration lists only customfield1 and customfield4, the other
            // eight custom fields are hidden.
            List<String> notConfFiledsList = Arrays.asList(CUSTOM_AREA_ALL_FIELDS).
                    stream().filter(element -> !confFiledsList.contains(element)).collect(Collectors.toList());
            if(!notConfFiledsList.isEmpty()){
                String[] hideFields = notConfFiledsList.toArray(new String[notConfFiledsList.size()]);
                this.getView().setVisible(false,hideFields);
            }

            // The cache is written only when at least one field is required, so an earlier entry
            // for the same configuration is not cleared when none are.
            if(mustInputFieldList.size() > 0){
                this.cacheMustInputFields(mustInputFieldList,conf);
            }
        }

    }

    /**
     * 缓存配置的必填字段 ，用于流程节点根据权限配置表单的字段必填
     */
    private void cacheMustInputFields(List<String> mustInputFieldList, DynamicObject conf) {
        // Goes two levels up to the grandparent view, assuming a parent exists. Only a grandparent
        // of entity "epa_actevalobj_eval_multi" receives the list, stored as a JSON array under
        // "CUSTAREAMUST_<confId>"; for example ["customfield1","customfield4"].
        IFormView parentsView = this.getView().getParentView().getParentView();
        if(parentsView != null){
            String entityId = parentsView.getEntityId();
            if(HRStringUtils.equals(entityId,"epa_actevalobj_eval_multi")){
                String confId = String.valueOf(conf.getPkValue());
                parentsView.getPageCache().put("CUSTAREAMUST" + "_" + confId, JSON.toJSONString(mustInputFieldList));
            }
        }
    }

    /**
     * 显示指标已存在数据
     */
    private void showIndicatorExistData() {
        // Loads the current task's record for this configuration. Values are written to the model
        // only when a previous non-cross role task also exists. The previous role's values win
        // when the current task is not rolled back and its record was modified strictly before the
        // previous role's record; with equal or missing times, the current values stay.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("flowrutask");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        boolean isrollbacked = taskObj.getBoolean("isrollbacked");
        //设置考核评价区域相关值
        Long confId = (Long) parameter.getCustomParam("confid");
        if (taskId != null) {
            DynamicObject indicatorDy = APP_SERVICE.queryCustomAreaEvalRecordByConfId(taskId, confId);
            if(!ObjectUtils.isEmpty(indicatorDy)){
                Map<String,List<Long>> preAttachmentMap = new HashMap(16);
                Map<String,ILocaleString> preCustomInfoMap = new HashMap(16);
                Long preRoleTaskId = APP_SERVICE.queryPreRoleOfNoCrossLastTask(taskId);
                if(preRoleTaskId != null){
                    DynamicObject preIndicatorDy = APP_SERVICE.queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);
                    if(preIndicatorDy != null){
                        Date curModifyTime = indicatorDy.getDate("modifytime");
                        Date preModifyTime = preIndicatorDy.getDate("modifytime");
                        // Example: current record modified at 10:00 and previous at 11:00 gives
                        // true, so the previous role's values are shown; after a rollback the
                        // current task's own values are kept.
                        boolean preCustIndHaveRecord = !isrollbacked && curModifyTime != null && preModifyTime != null && curModifyTime.before(preModifyTime);
                        if(preCustIndHaveRecord){
                            for(int i=0; i<CUSTOM_AREA_FIELDS.length; i++){
                                String fieldKey = CUSTOM_AREA_FIELDS[i];
                                preCustomInfoMap.put(fieldKey,preIndicatorDy.getLocaleString(fieldKey));
                            }
                            for(int i=0; i<CUSTOM_AREA_ATTACHMENT_FIELDS.length; i++){
                                String fieldKey = CUSTOM_AREA_ATTACHMENT_FIELDS[i];
                                QFilter qFilter = new QFilter("id", "=",preIndicatorDy.getLong("id"));
                                // Each attachment field is loaded in its own query by record id,
                                // selecting only id and that field.
                                DynamicObject attachments =  BusinessDataServiceHelper.loadSingle("epa_objcustomareains", "id,"+fieldKey, new QFilter[]{qFilter});
                                DynamicObjectCollection sourceAttachcol = attachments.getDynamicObjectCollection(fieldKey);
                                List<Long> attchIdList = new ArrayList(10);
                                sourceAttachcol.forEach(attach->{
                                    DynamicObject attachObj = attach.getDynamicObject("fbasedataId");
                                    if(attachObj != null){
                                        attchIdList.add(attachObj.getLong("id"));
                                    }
                                });
                                preAttachmentMap.put(fieldKey,attchIdList);
                            }
                        }
                    }

                    for(int i=0; i<CUSTOM_AREA_FIELDS.length; i++){
                        String fieldKey = CUSTOM_AREA_FIELDS[i];
                        ILocaleString customAreaInfo = indicatorDy.getLocaleString(fieldKey);
                        // A previous text value replaces the current one only when it is not null.
                        if(preCustomInfoMap.get(fieldKey) != null){
                            customAreaInfo = preCustomInfoMap.get(fieldKey);
                        }
                        this.getView().getModel().setValue(fieldKey,customAreaInfo);
                    }

                    for(int i=0; i<CUSTOM_AREA_ATTACHMENT_FIELDS.length; i++){
                        String fieldKey = CUSTOM_AREA_ATTACHMENT_FIELDS[i];
                        List<Long> attchIdSet = new ArrayList<>();
                        QFilter qFilter = new QFilter("id", "=",indicatorDy.getLong("id"));
                        DynamicObject attachments =  BusinessDataServiceHelper.loadSingle("epa_objcustomareains", "id,"+fieldKey, new QFilter[]{qFilter});
                        DynamicObjectCollection sourceAttachcol = attachments.getDynamicObjectCollection(fieldKey);
                        sourceAttachcol.forEach(attach->{
                            DynamicObject attachObj = attach.getDynamicObject("fbasedataId");
                            if(attachObj != null){
                                attchIdSet.add(attachObj.getLong("id"));
                            }
                        });
                        // After a rollback the current task's attachments are always kept.
                        // Otherwise a non-empty previous list replaces them, and an empty previous
                        // list does not.
                        if(!isrollbacked){
                            List<Long> preAttachmentList = preAttachmentMap.get(fieldKey);
                            if(!CollectionUtils.isEmpty(preAttachmentList)){
                                attchIdSet.clear();
                                attchIdSet.addAll(preAttachmentList);
                            }
                        }
                        // The attachment field takes an array of attachment ids; updateView then
                        // refreshes that control.
                        this.getView().getModel().setValue(fieldKey,attchIdSet.toArray());
                        this.getView().updateView(fieldKey);
                    }
                }
            }
        }
    }

    /**
     * 初始化考核指标的相关数据
     */
    private void initIndicatorFormData() {
        // Runs only for new data. In view status it disables all ten custom fields. It then
        // prefills from the previous non-cross role task's record. Finally, on the first node's
        // first role in add-new status, it overwrites those values with the custom area of the
        // assigned indicator.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        Long confId = (Long) parameter.getCustomParam("confid");
        OperationStatus status = parameter.getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().setEnable(false, CUSTOM_AREA_ALL_FIELDS);
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new   ActEvalObjDetailApplicationService();
        //查找上一个非交叉评价角色的流程任务
        Long preRoleTaskId = APP_SERVICE.queryPreRoleOfNoCrossLastTask(taskId);
        if (preRoleTaskId != null) {
            DynamicObject indicatorDy = APP_SERVICE.queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);
            if(!ObjectUtils.isEmpty(indicatorDy)){
                for(int i=0; i<CUSTOM_AREA_FIELDS.length; i++){
                    String fieldKey = CUSTOM_AREA_FIELDS[i];
                    this.getView().getModel().setValue(fieldKey,indicatorDy.getLocaleString(fieldKey));
                }
                for(int i=0; i<CUSTOM_AREA_ATTACHMENT_FIELDS.length; i++){
                    String fieldKey = CUSTOM_AREA_ATTACHMENT_FIELDS[i];
                    QFilter qFilter = new QFilter("id", "=",indicatorDy.getLong("id"));
                    DynamicObject attachments =  BusinessDataServiceHelper.loadSingle("epa_objcustomareains", "id,"+fieldKey, new QFilter[]{qFilter});
                    DynamicObjectCollection sourceAttachcol = attachments.getDynamicObjectCollection(fieldKey);
                    List<Long> attchIdSet = new ArrayList<>();
                    sourceAttachcol.forEach(attach->{
                        DynamicObject attachObj = attach.getDynamicObject("fbasedataId");
                        if(attachObj != null){
                            attchIdSet.add(attachObj.getLong("id"));
                        }
                    });
                    this.getView().getModel().setValue(fieldKey,attchIdSet.toArray());
                    this.getView().updateView(fieldKey);
                }
            }
        }

        //首节点首角色新增时，带出分配指标中的自定义项
        boolean firstNodeAndRole = APP_SERVICE.isFirstNodeAndRole(taskId);
        if(firstNodeAndRole && status == OperationStatus.ADDNEW){
            DynamicObjectCollection areaEntry = this.getView().getParentView().getModel().getEntryEntity("areaentry");
            // Picks the first row of the parent's area entry whose "areaconf" equals this
            // configuration id. If no row matches, no values are overwritten.
            Optional<DynamicObject> areaOption = areaEntry.stream().filter(obj -> confId.equals(obj.getLong("areaconf"))).findFirst();
            if(areaOption.isPresent()){
                DynamicObject areaObj = areaOption.get();
                Long areaInsId = areaObj.getLong("areains");
                DynamicObject customAreaObj = APP_SERVICE.queryCustomAreaFromAssginInd(areaInsId);
                if (customAreaObj != null){
                    for(int i=0; i<CUSTOM_AREA_FIELDS.length; i++){
                        String fieldKey = CUSTOM_AREA_FIELDS[i];
                        this.getView().getModel().setValue(fieldKey,customAreaObj.getLocaleString(fieldKey));
                    }
                    for(int i=0; i<CUSTOM_AREA_ATTACHMENT_FIELDS.length; i++){
                        String fieldKey = CUSTOM_AREA_ATTACHMENT_FIELDS[i];
                        QFilter qFilter = new QFilter("id", "=",customAreaObj.getLong("id"));
                        // Loads from "epa_objcustomarea", the assigned-indicator entity, not from
                        // "epa_objcustomareains" as the other prefills do.
                        DynamicObject attachments =  BusinessDataServiceHelper.loadSingle("epa_objcustomarea", "id,"+fieldKey, new QFilter[]{qFilter});
                        DynamicObjectCollection sourceAttachcol = attachments.getDynamicObjectCollection(fieldKey);
                        List<Long> attchIdSet = new ArrayList<>();
                        sourceAttachcol.forEach(attach->{
                            DynamicObject attachObj = attach.getDynamicObject("fbasedataId");
                            if(attachObj != null){
                                attchIdSet.add(attachObj.getLong("id"));
                            }
                        });
                        this.getView().getModel().setValue(fieldKey,attchIdSet.toArray());
                        this.getView().updateView(fieldKey);
                    }
                }
            }
        }

    }

    /**
     * 验证自定义项必填字段
     */
    private void validCustomAreaMustInputField(AfterDoOperationEventArgs args) {
        // Rebuilds the required-field check from the permission map and the configuration rows
        // rather than from the cached list, so it reflects the current task's permissions.
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // 查询入口参数
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        String areaName = conf.getString("areacustname");
        DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");
        // Collectors.toMap needs unique keys: two configuration rows with the same field number
        // throw IllegalStateException.
        Map<String, String> fieldNameMap = confFieldCols.stream().collect(Collectors.toMap(x -> x.getString("areafield.number"), y -> HRStringUtils.isBlank(y.getString("fieldcustname")) ? y.getString("areafield.name") : y.getString("fieldcustname")));
        OperationResult operationResult = args.getOperationResult();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjDetailApplicationService APP_SERVICE = new   ActEvalObjDetailApplicationService();
        Map<String,Object> custAreaPermMap = APP_SERVICE.queryCustomAreaPerm(taskId, confId);
        List<OperateErrorInfo> errorInfoList = new ArrayList<>();
        // Numbers the messages in order: two missing fields produce messages starting "1." and
        // "2.".
        int errIndex = 1;
        for(int i = 0; i < confFieldCols.size(); i++){
            DynamicObject fieldObj = confFieldCols.get(i);
            String fieldNum = fieldObj.getString("areafield.number");
            Object value = this.getModel().getValue(fieldNum);
            Map<String,Boolean> fieldMap = (Map<String,Boolean>) custAreaPermMap.get(fieldNum);
            if(fieldMap != null){
                Boolean  fieldmustinputitem = fieldMap.get("fieldmustinputitem");
                if(fieldmustinputitem){
                    //必填字段未填写提示场景。1.普通文本框，富文本，数字，日期，下拉列表。 2.上传附件项
                    if(HRObjectUtils.isEmpty(value)){
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Warning);
                        operateErrorInfo.setMessage(ResManager.loadKDString("{0}. “{1}”存在评价项未填写。",
                                "CustomAreaEvalutionEdit_2", "opmc-epa-formplugin", new Object[] {errIndex++,fieldNameMap.get(fieldNum)}));
                        errorInfoList.add(operateErrorInfo);
                    }
                    else if(value instanceof MulBasedataDynamicObjectCollection && ((MulBasedataDynamicObjectCollection)value).isEmpty()){
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Warning);
                        operateErrorInfo.setMessage(ResManager.loadKDString("{0}. “{1}”存在附件项未上传。",
                                "CustomAreaEvalutionEdit_3", "opmc-epa-formplugin", new Object[] {errIndex++,fieldNameMap.get(fieldNum)}));
                        errorInfoList.add(operateErrorInfo);
                    }
                }
            }
        }
        // The result message carries the area name, so the caller can tell which area the warnings
        // belong to. Success is true only when no warnings were collected.
        operationResult.setMessage(areaName);
        if(ObjectUtils.isEmpty(errorInfoList)){
            // Clears the validate results only on success; on failure the previous validate
            // results stay alongside the new error list.
            operationResult.setValidateResult(new ValidateResultCollection());
        }
        operationResult.setSuccess(ObjectUtils.isEmpty(errorInfoList));
        operationResult.setAllErrorInfo(errorInfoList);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers click handling for the content panel and both toggle icons, which click
        // dispatches by control key.
        super.registerListener(e);
        //内容面板
        this.addClickListeners("conentpanel");
        //折叠项
        this.addClickListeners(new String[]{"collapsevector","expandvector"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // conentpanel hands the view and the title cache key to IndicatorDetailUtils.
        // collapsevector hides the panel and itself and shows expandvector; expandvector does the
        // reverse, so exactly one icon is visible at a time.
        switch (key){
            case "conentpanel":
                IFormView view = this.getView();
                IndicatorDetailUtils.showEmptyap(view,"customAreaTitleCacheKey");
                break;
            case "collapsevector":
                this.getView().setVisible(Boolean.FALSE,new String[]{"custompanelap","collapsevector"});
                this.getView().setVisible(Boolean.TRUE,new String[]{"expandvector"});
                break;
            case "expandvector":
                this.getView().setVisible(Boolean.TRUE,new String[]{"custompanelap","collapsevector"});
                this.getView().setVisible(Boolean.FALSE,new String[]{"expandvector"});
                break;
            default :
                break;
        }
    }

    private void delPostNodeAttachments(String name,MulBasedataDynamicObjectCollection newValue, MulBasedataDynamicObjectCollection oldValue) {
        // Acts only when the task has a rollback flow operation. It works out which attachment
        // uids were removed, then removes the first such uid from the custom-area records of every
        // later node in the same flow process. Example: old uids {a,b,c} and new {a,c} leave [b],
        // and b is removed from those later records.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        ActEvalObjDetailApplicationService APP_SERVICE = new   ActEvalObjDetailApplicationService();
        boolean isRollBack = APP_SERVICE.judgeTaskIsExitTargetFlowOp(taskId, FLowOpEnum.ROLLBACK);
        if(!isRollBack){
            return ;
        }
        List<String> delUidList = new ArrayList(10);
        for(DynamicObject dynamicObject:oldValue){
            DynamicObject basedataInfo = dynamicObject.getDynamicObject("fbasedataId");
            delUidList.add(basedataInfo.getString("uid"));
        }

        for(DynamicObject dynamicObject: newValue){
            DynamicObject basedataInfo = dynamicObject.getDynamicObject("fbasedataId");
            String uid = basedataInfo.getString("uid");
            //新数据中仍存在的uid不需要删除
            delUidList.remove(uid);
        }
        AttachmentEdit control = this.getControl(name);
        // The attachment table comes from the field's own control, so each of the three attachment
        // fields maps to its own table.
        String tableName = control.getTableName();
        List<Long> areaIdList = new ArrayList(10);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long flowruproc = (Long) customParams.get("flowruproc");
        Long flowrunode = (Long) customParams.get("flowrunode");
        //1.获取当前节点信息id
        DynamicObject curNodeInfo = BusinessDataServiceHelper.loadSingle(flowrunode, "pbs_flowrunode", "id,index");
        int curIndex = curNodeInfo.getInt("index");
        //2.获取当前之后的所有节点信息
        List<Long> flowRuNodeIdList = new ArrayList<>(4);
        DynamicObject[] flowRuNodeColl = BusinessDataServiceHelper.load("pbs_flowrunode", "id",
                new QFilter[] { QFilter.of("flowruproc = ? and index > ?", new Object[] { flowruproc, curIndex }) });
        for (DynamicObject dynamicObject : flowRuNodeColl) {
            flowRuNodeIdList.add(dynamicObject.getLong("id"));
        }
        //3.查询所有自定义的评价项的id信息
        DynamicObject[] customAreaColl = BusinessDataServiceHelper.load("epa_objcustomareains", "id",
                new QFilter[] { QFilter.of("flowruproc = ?", new Object[] { flowruproc }), new QFilter("flowrunode", "in",flowRuNodeIdList) });
        for (DynamicObject dynamicObject : customAreaColl) {
            long areaId = dynamicObject.getLong("id");
            areaIdList.add(areaId);
        }

        // Only the first uid in the list is removed.
        String uid = delUidList.get(0);
        for(Long billPkId: areaIdList){
            Map<String, Object> attachments = new HashMap<>(2);
            attachments.put("uid", uid);
            attachments.put("billPkId", billPkId);
            AttachmentFieldServiceHelper.removeAttachments("epa_objcustomareains", tableName, attachments);
        }

    }

    /**
     * 判断是否是交叉评价
     */
    private boolean isCrossEval() {
        // Reads the flag from the parent form's show parameters. Missing or false means not a
        // cross evaluation.
        Boolean isCrossEvaluate = (Boolean) this.getView().getParentView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        if(isCrossEvaluate != null && isCrossEvaluate){
            return true;
        }
        return false;
    }

}
