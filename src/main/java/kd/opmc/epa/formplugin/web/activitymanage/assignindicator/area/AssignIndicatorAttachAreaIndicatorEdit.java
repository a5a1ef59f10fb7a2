/*
 * Backs the form for adding, editing or viewing an indicator attached to an area evaluation
 * object, on top of the shared attach-area indicator edit logic. On save, beforeDoOperation first
 * checks the evaluation object's node status and may cancel. For a new record it then copies the
 * task id, the current node id and the node's index from the form's custom parameters into the
 * model. After a successful save, afterDoOperation saves the grandparent view and returns the new
 * primary key to the parent. afterBindData sets the title from the attach configuration and
 * adjusts the indicator-type control.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activity.AttachAreaIndicatorEdit;

/**
 * @description:挂靠对象指标--添加|编辑 指标
 */
public class AssignIndicatorAttachAreaIndicatorEdit extends AttachAreaIndicatorEdit {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // The operation source is cast to AbstractOperate so its key can be compared; every
        // operation other than "save" passes through with only the parent's handling.
        AbstractOperate op = ((AbstractOperate) args.getSource());
        String operateKey = op.getOperateKey();
        if(HRStringUtils.equals("save",operateKey)){
            //校验
            this.checkObjStatus(args);
            //保存
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            Long cId = dataEntity.getLong("id");
            // An id of 0 marks a record not yet persisted, so the task, node and node index are
            // stamped only on the first save; edits keep the values they already have.
            if (cId.equals(0L)) { // 新增时,记录任务及当前节点
                this.getModel().setValue("flowrutask", formShowParameter.getCustomParam("taskId"));
                this.getModel().setValue("flowrunode", formShowParameter.getCustomParam("currentNodeId"));

                Long nodeId=0L;
                Integer index=0;
                // The node id arrives as a String custom parameter and is parsed to a Long. When
                // it is empty, nodeId and index stay 0 and no lookup is made.
                String currentNodeIdStr=(String )formShowParameter.getCustomParam("currentNodeId");
                if(!HRStringUtils.isEmpty(currentNodeIdStr)){
                    nodeId=Long.parseLong(currentNodeIdStr);
                    ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE= new ActEvalObjManageDomainService();
                    index=ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId( nodeId);
                }

                // addnodeindex is written only for a real, non-zero index, so a missing node or a
                // 0 from the lookup leaves the field at its default.
                if(index!=null && index!=0){
                    this.getModel().setValue("addnodeindex",index);
                }

            }
        }
    }

    /**
     * Runs only when no taskId custom parameter was passed. It loads the evaluation object named
     * by "obj_id" and cancels the save when its node status equals the TARGET_FORMULATING status.
     */
    private void checkObjStatus(BeforeDoOperationEventArgs args) {
        Long taskId=(Long )this.getView().getFormShowParameter().getCustomParam("taskId");
        if(taskId==null){
            Long objId=(Long) this.getView().getFormShowParameter().getCustomParam("obj_id");
            ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE= new ActEvalObjManageDomainService();
            DynamicObject[] dynamicObjects=ACTEVALOBJMANAGE_DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
            // If no evaluation object is found, nothing is cancelled and the save continues.
            if(dynamicObjects!=null && dynamicObjects.length>0){
                DynamicObject dynamicObject=dynamicObjects[0];
                String nodeStatus=dynamicObject.getString("nodestatus");
                if(HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())){
                    args.setCancel(true);
                    // The form's operation status picks the message: ADDNEW shows the "cannot add"
                    // text, and any other status shows the "cannot edit" text.
                    if(this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)){
                        this.getView().showErrorNotification(ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持添加指标。", "AssignIndicatorAttachAreaIndicatorEdit_0",
                                "opmc-epa-formplugin", new Object[0]));
                    }else{
                        this.getView().showErrorNotification(ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持编辑指标。", "AssignIndicatorAttachAreaIndicatorEdit_1",
                                "opmc-epa-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        // Only a completed save triggers this. The grandparent view is saved first, then the saved
        // record's primary key is handed to the parent view, so the parent receives an id that
        // already exists.
        if(HRStringUtils.equals(args.getOperateKey(), "save")
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()){
            this.getView().getParentView().getParentView().invokeOperation("save");
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The "confid" custom parameter selects the attach configuration whose area custom name is
        // used in the form title.
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        setIndicatorTitle(conf);

        // 待制定指标跳转过来,不需编辑指标字段
        String from = (String) getView().getFormShowParameter().getCustomParam("from");
        // When the form is opened from the "epa_tobetargetformulate" list, the keyactname field is
        // locked; other callers leave it editable.
        if("epa_tobetargetformulate".equals(from)){
            //设置对象字段不可录入
            getView().setEnable(false, "keyactname");
        }
        // The indctrtype control's metadata is overridden with "qan" set to false, both at the
        // control level and inside its "item" map.
        Map<String, Object> prop = new HashMap<>(16);
        prop.put("qan", Boolean.FALSE);
        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        prop.put("item", editprop);
        this.getView().updateControlMetadata("indctrtype", prop);

    }

    /**
     * The title defaults to the edit wording. It switches to the add wording for ADDNEW and to the
     * view wording for VIEW, and the configuration's areacustname fills the {0} placeholder in
     * each.
     */
    private void setIndicatorTitle(DynamicObject conf) {
        String cusName = conf.getString("areacustname");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_2", "opmc-epa-formplugin", cusName);
        if(HRObjectUtils.equals(status, OperationStatus.ADDNEW)){
            title = ResManager.loadKDString("添加{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_3", "opmc-epa-formplugin", cusName);
        }else if (HRObjectUtils.equals(status, OperationStatus.VIEW)){
            title = ResManager.loadKDString("查看{0}指标", "AssignIndicatorAttachAreaIndicatorEdit_4", "opmc-epa-formplugin", cusName);
        }
        this.getView().setFormTitle(new LocaleString(title));
    }

    @Override
    public void registerListener(EventObject e) {
        // The indicator-type field is registered for F7 events so beforeF7Select is called before
        // its selection list opens.
        BasedataEdit indctrtype = (BasedataEdit) this.getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        evt.getProperty().getName();
    }

    /**
     * 获取对象的详情
     *
     * @param id           单据ID
     * @param entityType   实体
     * @param longNumberField 关联基础资料的长编码
     * @param numberField 关联基础资料的编码
     * @return 长编码与编码
     */
    private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        return new String[]{dyn.getString(longNumberField),dyn.getString(numberField)};
    }

    /**
     * 按组织结构编码过滤指标类型F7列表
     */
    private void applyFilter(BeforeF7SelectEvent e,String number, List<String> longNumbers) {
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=",number);
        longNumbers.forEach(data ->{
            if(!HRStringUtils.equalsIgnoreCase(data,number)) {
                QFilter qFilter1 = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                qFilter1.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(qFilter1);
            }
        });
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }


}
