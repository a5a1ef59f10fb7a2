/*
 * Edits one indicator row of an attachment area inside an assessment activity. On load, the form's
 * fields are drawn from the attach configuration named by the "confid" parameter. After binding,
 * the plugin stores the required-field keys in the page cache and sets the title. A new record is
 * prefilled with its instance id and next sequence number. A save first passes checks on
 * permission, group state and key-action-name uniqueness, and after it succeeds the area entry is
 * added or updated. Page-cache keys link the steps: "addflag", written in beforeDoOperation,
 * decides in afterDoOperation whether the saved row is added or updated.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 附表指标编辑页面动态表单插件
 *
 */
public class AttachAreaIndicatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(AttachAreaIndicatorEdit.class);
    /**
     * Page-cache key under which afterBindData stores the comma-joined keys of required fields.
     */
    private static final String MUST_INPUT = "mustinput";
    private static final String[] TEXTS = {"keyacttype", "keyactnumber", "milestone", "perfindctr"};
    private static final String[] MULLINE_TEXTS = {"keyactname", "yardstick", "remarks","customfield"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener of the indicator-type basedata field, so
        // beforeF7Select runs before its selection list opens.
        BasedataEdit indctrtype = this.getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter)args.getSource();
        // The same "confid" parameter is read again in afterBindData, so both hooks resolve the
        // same configuration.
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>)formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        // With no field DTOs passed in, fields are drawn from the configuration minus
        // ATTACH_IGNORE_FIELD. Otherwise nothing is ignored, and the attach area key and the DTOs
        // drive the layout.
        if(ObjectUtils.isEmpty(fieldEntryEvaDtos)){
            DrawAreaUtils.drawIndicatorField(args,conf, AssessTableConfConstants.ATTACH_IGNORE_FIELD);
        }else{
            DrawAreaUtils.drawIndicatorField(args, conf,new String[]{},AssessRuleConstants.ATTACH_AREA_PK,fieldEntryEvaDtos);
        }

    }

    /**
     * 是否需要忽略掉的字段
     */
    private boolean isInIgnore(String[] ignores,String fieldKey){
        // Returns true only when fieldKey is non-empty and equals an entry. A null or empty key is
        // never ignored, and an empty array always gives false.
        for (String str: ignores) {
            if(!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(str, fieldKey)){
                return true;
            }
        }
        return false;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The configuration is queried again here because loadCustomControlMetas keeps no copy of
        // it.
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        // 设置标题
        setTitleText(formShowParameter.getStatus(), conf);
        /**
         * 获取到 epa_areafield ,字段必填
         */
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // 必填项
        Set<String> mustInputs = new HashSet<>(16);
        // Each configuration entry points to an area field. Only fields flagged ismustinput, and
        // not in the attach ignore list, become required.
        for(DynamicObject fieldInfo: entryEntity){
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AttachAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            // 必填项
            if(areaField.getBoolean("ismustinput")){
                // The field key is the area field's number, read through the entry, and this is
                // what the page cache stores.
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AttachAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey,AssessTableConfConstants.ATTACH_IGNORE_FIELD);
                     if(!isInIgnore(AssessTableConfConstants.ATTACH_IGNORE_FIELD,fieldKey)){
                         mustInputs.add(fieldKey);
                     }
                }
        }
        // The set removes duplicate keys, and the order follows the set's iteration. For example,
        // keys {"a","b"} give "a,b" after the trailing comma is cut.
        StringBuffer mustInputsb = new StringBuffer();
       for (String must:mustInputs) {
            mustInputsb.append(must);
            mustInputsb.append(",");
       }
       // 去掉末尾的逗号，没有必填项时为空串
       String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0,mustInputsb.length()-1) : "";
       // Written on every bind, so a re-bind replaces the earlier list, and an empty string means
       // no field is required.
       getPageCache().put(MUST_INPUT, mustInputstr);
        LOG.info("AttachAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);
        //设置指标类型为设置为不可选
        Map<String, Object> prop = new HashMap(16);
        // The same property is set both on the control and under its "item" entry, and both are
        // sent in one metadata update for indctrtype.
        prop.put("qan", false);
        Map<String, Object> editprop = new HashMap(16);
        editprop.put("qan",false);
        prop.put("item", editprop);
        this.getView().updateControlMetadata("indctrtype", prop);
        // When the opener passes a referenced indicator, the field values are initialised from it
        // with the fixed area id 4.
        if(null != formShowParameter.getCustomParam("refIndicatorId")){
            Long refIndicatorId = (Long)formShowParameter.getCustomParam("refIndicatorId");
            Long genAreaId = 4L;
            AreaIndicatorUtils.initAreaFiledValue(this.getModel(),this.getView(),refIndicatorId,genAreaId);
        }
    }

    private void setTitleText(OperationStatus status, DynamicObject conf) {
        // Statuses other than add, edit and view fall through the switch, so the label is cleared
        // to an empty string.
        String text = "";
        switch (status) {
            case ADDNEW:
                // {0} is filled with the configuration's areacustname, giving a title such as
                // "添加X指标" for an area named X.
                text = ResManager.loadKDString("添加{0}指标", "AttachAreaIndicatorEdit_0", "opmc-epa-formplugin", conf.getString("areacustname"));
                break;
            case EDIT:
                text = ResManager.loadKDString("编辑{0}指标", "AttachAreaIndicatorEdit_1", "opmc-epa-formplugin", conf.getString("areacustname"));
                break;
            case VIEW:
                text = ResManager.loadKDString("查看{0}指标", "AttachAreaIndicatorEdit_2", "opmc-epa-formplugin", conf.getString("areacustname"));
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(text);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Only a newly added record gets the instance id and sequence; edit and view keep the
        // loaded values.
        if (status != OperationStatus.ADDNEW) {
            return;
        }

        Long instanceId = (Long)parameter.getCustomParam("instanceid");

        this.getModel().setValue("instanceid", instanceId);

        // indReqSize is the number of indicators the opener reports, and the new row is placed
        // after them. Three existing rows give entryseq 4, and a missing parameter gives 1.
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0 : (Integer)parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", indReqSize + 1);

    }

    /**
     * 校验考核活动的权限
     */
    protected boolean checkActivityPermission() {
        // If the show parameter already grants the right, the permission service is not called.
        boolean hasRight = getView().getFormShowParameter().isHasRight();
        if (hasRight) {
            return hasRight;
        }
        // Checks a fixed permission item on the epa_activity entity. On failure the user sees an
        // error, and the result is returned either way so the caller can cancel.
        boolean isPass =
            OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "AttachAreaIndicatorEdit_3",
                    "opmc-epa-formplugin", new Object[0]));
        }
        return isPass;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // An id of 0 means the row has not been saved yet. The flag is cached now because after
        // the save the row has an id and a new row can no longer be told apart.
        long id = this.getModel().getDataEntity().getLong("id");
        if (id == 0){
            this.getPageCache().put("addflag", "true");
        }else {
            this.getPageCache().put("addflag", "false");
        }
        ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = new ActEvalObjManageDomainService();
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();

        // Only the save operation is validated; every other operation passes through unchanged.
        if (HRStringUtils.equals("save", operateKey)) {
            // 校验权限
            if (!this.checkActivityPermission()) {
                args.setCancel(true);
                return;
            }
            Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
            IndicatorGroupApplicationService indicatorService =
                    new IndicatorGroupApplicationService();
            // Saving is refused once any evaluation object that uses this group has started or
            // completed its indicator setting.
            if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持编辑指标。",
                        "AttachAreaIndicatorEdit_4", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            //校验同一个区域的相同关键举措名称只能存在一个
            IFormView objGenInstView = this.getView().getParentView();
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);//考核活动的实例
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();//指标实例
            Long cId = dataEntity.getLong("id");
            // The name is trimmed and written back when trimming changed it. A null name becomes
            // "" and is also written back, because "".equals(null) is false.
            String nameOri = dataEntity.getString("keyactname");
            String name = "";
            if(!HRStringUtils.isEmpty(nameOri)){
                name = nameOri.trim();
            }
            if(!(name.equals(nameOri))){
                this.getModel().setValue("keyactname", name);
            }
            //特殊处理下空格
            if(!HRStringUtils.isEmpty(name) && HRStringUtils.isEmpty(name.trim())){//输入的是空格还是空字符串
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“关键举措名称”。", "AttachAreaIndicatorEdit_6", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject dynamicObject1 = pDataEntity;
            // In the assign form, the entries are loaded by the parent id through the application
            // service instead of being read from the parent model.
            if("epa_attachareaind_assign".equals(this.getView().getFormShowParameter().getFormId())){
                dynamicObject1 = APP_SERVICE.getObjAttachareaIns((pDataEntity.getLong("id")));
            }
            DynamicObjectCollection entryentity = dynamicObject1.getDynamicObjectCollection("entryentity");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String currentNodeStr = (String)formShowParameter.getCustomParam("currentNodeId");
            Long nodeId = 0L;
            Integer index = 0;
            // Without a currentNodeId, index stays 0 and every entry is compared.
            if (!HRStringUtils.isEmpty(currentNodeStr)) {
                nodeId = Long.parseLong(currentNodeStr);
                index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
            }
            DynamicObjectCollection entryentityNew = new DynamicObjectCollection();
            // For a non-zero node index, only rows added at or before that node are compared.
            // Index 2 keeps rows whose addnodeindex is 0, 1 or 2.
            if (index == 0) {
                entryentityNew = entryentity;
            } else {
                for (DynamicObject dynamicObject : entryentity) {
                    if (dynamicObject.getInt("addnodeindex") <= index) {
                        entryentityNew.add(dynamicObject);
                    }
                }
            }
            // A new row is compared against every kept row, while an edited row skips the entry
            // whose pk equals its own id. An exact, case-sensitive match on the trimmed name
            // cancels the save.
            for (DynamicObject dynamicObject : entryentityNew) {
                if (cId.equals(0L)){//新增
                    if(name.equals(dynamicObject.getString("keyactname"))){
                        this.getView().showErrorNotification(ResManager.loadKDString("区域已有相同的关键举措名称“{0}”，不支持添加/编辑。", "AttachAreaIndicatorEdit_12", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }

                }else {//编辑
                    if(!cId.equals((Long)dynamicObject.getPkValue())){
                        if(name.equals(dynamicObject.getString("keyactname"))){
                            this.getView().showErrorNotification(ResManager.loadKDString("区域已有相同的关键举措名称“{0}”，不支持添加/编辑。", "AttachAreaIndicatorEdit_12", "opmc-epa-formplugin", name));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }

            //校验关键举措名称是否在其他制定对象的附表中存在
            long pId = pDataEntity.getLong("id");//主表id
            // This second check asks the service whether the name already exists in the attach
            // area of another evaluation object under this parent id, which looks beyond the local
            // entries.
            if(indicatorService.checkNameIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK,pId,name)){
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "该“关键举措名称”在当前分组的制定对象的指标中已存在，不支持添加/编辑。",
                        "AttachAreaIndicatorEdit_8", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }


        }
    }


    /**
     * 页面操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The save counts as successful only when there is an operation result and it reports
        // success, so a null result is treated as a failure.
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult())
                && args.getOperationResult().isSuccess();
        String addflag = this.getPageCache().get("addflag");//是否新增

        IndicatorGroupApplicationService indicatorService =
                new IndicatorGroupApplicationService();
        if(isSuccess && "save".equals(operateKey)){
            //调用新增/编辑方法
            if("true".equals(addflag)){
                // 父视图页面
                long pId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
                indicatorService.addObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK,pId,this.getModel().getDataEntity());
            }else {
                indicatorService.updateObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK,this.getModel().getDataEntity());
            }
            // The saved row's pk is returned to the parent view only after a successful save.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        evt.getProperty().getName();
    }

    private DynamicObject getIndicatorGroupDetails(Long indicatorGroupId) {
        HRBaseServiceHelper hrBaseServiceHelper =
            new HRBaseServiceHelper("epa_indicatorgroup");
        return hrBaseServiceHelper.queryOne(indicatorGroupId);
    }

    private String[] getObjectDetails(Long id, String entityType, String longNumberField,
        String numberField) {
        // Loads one record of the given entity by id. It returns its long number and number
        // fields, in that order, as a two-element array.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);

        return new String[] {dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
        // The filter matches an organization whose struct number equals number. Each other long
        // number is OR-ed in, but only where the organization entry also has iscontainlower = "1".
        QFilter qFilter =
            new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        // Comparison ignores case, so a long number equal to number is not added twice. For
        // example, number "A" with ["a","B"] gives structnumber = A or (structnumber = B and
        // iscontainlower = 1).
        longNumbers.forEach(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter qFilter1 = new QFilter("orgentryentity.orgbasedata.structnumber",
                    "=", data);
                qFilter1.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(qFilter1);
            }
        });
        // The same filter is added to both the list and the tree of the F7 dialog, so the tree
        // nodes and the rows stay consistent.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }
}
