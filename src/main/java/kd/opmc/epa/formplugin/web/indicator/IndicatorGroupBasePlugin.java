/*
 * Edit plugin for an indicator group that is opened from a parent form holding the group list in
 * "indicatorgroupentry". A new record gets its number from the code rule. Before every operation,
 * the name must be non-empty, is trimmed, and must not match another group already listed on the
 * parent; if it fails, the operation is cancelled. On the first save of an unsaved record, area
 * configuration rows are copied from the activity's assessment form. After saving, the record's
 * primary key is returned to the parent, and closing never prompts about unsaved changes.
 */
package kd.opmc.epa.formplugin.web.indicator;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.utils.CodeRuleUtil;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * @Description 指标分组基础数据表单插件
 **/
public class IndicatorGroupBasePlugin extends HRDataBaseEdit {


    /**
     * Operation key compared both before and after the operation.
     */
    protected static final String SAVE = "save";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        //编号字段赋值
        if (ObjectUtils.equals(OperationStatus.ADDNEW, this.getView().getFormShowParameter().getStatus())) {
            this.getModel().setValue("number", CodeRuleUtil.getNumber(this.getModel(),this.getView()));
        }
    }

    /**
     * 操作前校验名称，新增保存时添加指标评估区域
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // A primary key of 0 marks a record that has not yet been saved.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        // The name check runs for every operation, not only save, and cancels the operation on
        // failure.
        if(!checkName()){
            args.setCancel(true);
            return;
        }
        // Area rows are added only on the first save, so a later save does not duplicate them.
        if (SAVE.equals(source.getOperateKey()) && 0L==pkValue && getModel().getEntryRowCount("indareaconfentry") == 0){
            //新增保存指标分组时，获取活动对应的评估区域配置，并添加到当前指标分组中
            addIndicatorArea();
        }

    }

    /**
     * 校验名称
     */
    private boolean checkName(){
        Long pkValue = (Long)getModel().getDataEntity().getPkValue();
        String nameOri = getModel().getDataEntity().getString("name");
        if (HRStringUtils.isEmpty(nameOri)){
            this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "IndicatorGroupBasePlugin_0", "opmc-epa-formplugin"));
            return false;
        }
        // Trimming writes the cleaned name back, e.g. " Sales " becomes "Sales", and the
        // uniqueness check below uses the trimmed value.
        String name= nameOri.trim();
        if (!nameOri.equals(name)){
            getModel().setValue("name",name);
        }
        // Needs a parent view; the sibling groups are read from the parent's model, not from the
        // database.
        DynamicObjectCollection indicatorGroupEntry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("indicatorgroupentry");
        if(indicatorGroupEntry.size() == 0){
            return true;
        }
        for (DynamicObject dynamicObject : indicatorGroupEntry) {
            DynamicObject indicatorGroup = dynamicObject.getDynamicObject("indicatorgroup");
            if (indicatorGroup == null){
                continue;
            }
            String indicatorGroupName = indicatorGroup.getString("name");
            Long pkVal = (Long) indicatorGroup.getPkValue();
            // Skips the row for this same group so re-saving an existing group does not clash with
            // itself.
            if(pkVal.equals(pkValue)){
                continue;
            }
            String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
            // An exact string match against the trimmed name is treated as a duplicate.
            if (HRStringUtils.isNotEmpty(indicatorGroupName) && indicatorGroupName.equals(name)){
                this.getView().showErrorNotification(ResManager.loadKDString("制定分组的“{0}”名称已存在。", "IndicatorGroupBasePlugin_1", "opmc-epa-formplugin", new Object[]{groupName}));
                return false;
            }
        }
        return true;
    }

    /**
     * 新增保存指标分组时，添加指标评估区域数据
     */
    private void addIndicatorArea(){
        //获取activityid
        String activityId = (String) this.getView().getFormShowParameter().getCustomParam("activityid");
        // Without an "activityid" parameter, no area rows are added and the save continues.
        if(HRStringUtils.isEmpty(activityId)){
            return;
        }
        IndicatorGroupApplicationService INDICATORGROUP_APPLICATION_SERVICE = new IndicatorGroupApplicationService();
        DynamicObject assessForm = INDICATORGROUP_APPLICATION_SERVICE.queryAssessFormByActivityId(Long.parseLong(activityId));
        if(assessForm == null){
            return;
        }
        // Each row of the assessment form's area configuration produces one row in
        // "indareaconfentry".
        DynamicObjectCollection assTableConfOfRule = assessForm.getDynamicObjectCollection("areaconfentry");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Init mode wraps the row creation and the activity assignment; beginInit and endInit must
        // stay paired.
        model.beginInit();
        // The column order area, areainstance, areaconf must match the order of values in addRow.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("area", new Object[0]);
        vs.addField("areainstance", new Object[0]);
        vs.addField("areaconf", new Object[0]);
        for (DynamicObject assTableConf : assTableConfOfRule) {
            DynamicObject areaReg = assTableConf.getDynamicObject("areareg");
            Long areaId = areaReg.getLong("id");
            // Gets an area instance id for this area registration and configuration, which goes
            // into the new row.
            Long areaInstanceId = INDICATORGROUP_APPLICATION_SERVICE.initIndicatorArea(areaReg,assTableConf.getLong("areaconf"));
            vs.addRow(new Object[]{areaReg.getLong("id"), areaInstanceId, assTableConf.getLong("areaconf")});
        }
        model.batchCreateNewEntryRow("indareaconfentry", vs);
        this.getView().updateView("indareaconfentry");
        // Links the group to the activity it was created from.
        model.setValue("activity", Long.parseLong(activityId));
        model.endInit();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (SAVE.equals(key)) {
            // The parent receives this group's primary key after a save.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭时不弹出是否放弃保存的提示
        e.setCheckDataChange(Boolean.FALSE);
    }



}
