/*
 * Drives a form for one custom area configuration, looked up by the "confid" custom parameter.
 * When data is bound, it sets the title to the area name and adds a hover tip built from the
 * description. When a task id is present, it also sets each configured field's caption,
 * visibility, editability and required state from that task's permissions, and hides every
 * unconfigured field. Edits save at once for ordinary custom fields, or through a client callback
 * for attachment fields whose count changes; closing the form also saves. The area name is kept in
 * the page cache so the submitvalid result can carry it as its message.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class ObjCustomAreaEdit extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(ObjCustomAreaEdit.class);
    /**
     * 自定义领域全部字段
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = new String[]{"customfield1", "customfield2", "customfield3",
        "customfield5", "customfield6", "customfield7", "customfield8", "customfield4", "customfield9", "customfield10"};
    /**
     * 自定义领域字段
     */
    private static final String[] CUSTOM_AREA_FIELDS = new String[]{"customfield1", "customfield2", "customfield3", "customfield5",
        "customfield6", "customfield7", "customfield8"};
    /**
     * 附件字段
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS =new String[]{"customfield4", "customfield9", "customfield10"};

    @Override
    public void initialize() {
        super.initialize();
        // The parameter is cast straight to Long, so a value passed in as another type throws
        // ClassCastException here.
        Long confId = (Long) this.getView().getFormShowParameter().getCustomParam("confid");
        AssessActivityApplicationService activityService = new AssessActivityApplicationService();
        DynamicObject conf = activityService.queryCustomConfigByPk(confId);
        if (conf != null) {
            String areaName = conf.getString("areacustname");
            // The cached name is read back in afterDoOperation and becomes the message of the
            // submitvalid result.
            this.getView().getPageCache().put("areaCustomerName", areaName);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // 查询自定义领域配置
        AssessActivityApplicationService activityService = new AssessActivityApplicationService();
        // The same configuration is fetched again here because the dynamic field metadata has to
        // be built while controls are loaded, before data binding; conf is passed on without a
        // null check.
        DynamicObject conf = activityService.queryCustomConfigByPk(confId);
        // 绘制自定义字段
        EvaluteDrawEntryEntityUtils.drawCustomField(args,conf);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long confId = (Long)parameter.getCustomParam("confid");
        AssessActivityApplicationService activityService = new AssessActivityApplicationService();
        DynamicObject conf = activityService.queryCustomConfigByPk(confId);
        if (conf != null) {
            String areaName = conf.getString("areacustname");
            this.getView().getPageCache().put("areaCustomerName", areaName);
        }
        // Title and tips come first, then initIndicatorForm, which queries the configuration yet
        // again and applies the task permissions.
        setTitleAndTips(conf);
        initIndicatorForm(parameter);
    }

    /**
     * The label text is always the area name; a tip is attached only for a non-blank description,
     * for example a description of "Q1 goals" gives the localized "描述：" prefix followed by "Q1
     * goals".
     */
    public void setTitleAndTips(DynamicObject conf) {

        Label titleLable=(Label) this.getView().getControl("areatitle");
        String areCustName= conf.getString("areacustname");
        titleLable.setText(areCustName);

        boolean isShowTips=false;
        String description = conf.getString("description");
        StringBuilder tipsBuilder=new StringBuilder();
        if(!HRStringUtils.isBlank(description)){
            isShowTips=true;
            String descTit=ResManager.loadKDString("描述：","CustomAreaEvalutionEdit_0","opmc-epa-formplugin",new Object[0]);
            tipsBuilder.append(descTit).append(description);
        }

        if(isShowTips){
            Tips tips=new Tips();
            tips.setTitle(null);
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setContent(new LocaleString(tipsBuilder.toString()));
            tips.setIconClassName("kdfont kdfont-guanlianxinxi");
            tips.setPlace("right");
            titleLable.addTips(tips);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //1、先校验当前任务是否失效
        Long taskId = this.getTaskId();
        if (taskId != null) {
            FlowRuProcApplicationService flowRuProcService = new FlowRuProcApplicationService();
            String taskStatus = flowRuProcService.getTaskStatus(taskId);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("任务已失效。", "CustomAreaEvalutionEdit_4", "opmc-epa-formplugin",
                                new Object[0]));
                return;
            }
        }


        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined, so a batch change is judged by its
        // first row.
        ChangeData changeData = e.getChangeSet()[0];


        List<String> validateFieldsList=Arrays.asList(CUSTOM_AREA_FIELDS);
        List<String> attachmentsList=Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS);

        // An attachment field saves only when its count changes, for example old 2 and new 3
        // attachments. If the old value is not a MulBasedataDynamicObjectCollection, both counts
        // stay 0 and nothing is saved.
        if(attachmentsList.contains(name)){
            Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();


            int oldCount=0;
            int newCount=0;

            if(oldValue instanceof MulBasedataDynamicObjectCollection){
                oldCount=((MulBasedataDynamicObjectCollection)oldValue).size();
                // This assumes the new value has the same collection type as the old one;
                // otherwise the cast throws.
                newCount=((MulBasedataDynamicObjectCollection)newValue).size();
            }

            if(oldCount!=newCount){
                // The save is deferred through a client callback named "auto_save" with zero
                // delay; clientCallBack then invokes it on the next round trip.
                this.getView().addClientCallBack("auto_save",0);
            }

        }else if (validateFieldsList.contains(name)){
            // Other configured text fields save on every change; fields in neither list never
            // trigger a save.
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        if (e.getName().equals("auto_save")){
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if(HRStringUtils.equals("submitvalid",operateKey)){
            OperationResult operationResult = args.getOperationResult();
            // This replaces the operation's message with the cached area name, which is null if no
            // configuration was ever found.
            operationResult.setMessage(this.getView().getPageCache().get("areaCustomerName"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Saves on every close with default options, whether or not anything changed.
        OperateOption option=OperateOption.create();
        this.getView().invokeOperation("save",option);
    }

    private void initIndicatorForm(FormShowParameter parameter) {
        Long confId = (Long) parameter.getCustomParam("confid");
        Long taskId = this.getTaskId();
        AssessActivityApplicationService activityService = new AssessActivityApplicationService();
        DynamicObject conf = activityService.queryCustomConfigByPk(confId);

        // 按任务查询自定义领域字段权限
        ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();
        // Permissions apply only for a non-null, non-zero task id; otherwise fields keep the state
        // given when they were drawn, and unconfigured fields are not hidden.
        if(taskId != null && taskId != 0L) {
            Map<String, Object> custAreaPermMap = appService.queryCustomAreaPerm(taskId, confId);
            List<String> confFiledsList = new ArrayList<>(10);
            if (conf != null) {
                String areaName = conf.getString("areacustname");
                this.getView().getPageCache().put("areaCustomerName", areaName);
                DynamicObjectCollection confFieldCols = conf.getDynamicObjectCollection("entryentity");
                for(int i = 0; i < confFieldCols.size(); ++i) {
                    DynamicObject fieldObj = (DynamicObject)confFieldCols.get(i);
                    OrmLocaleValue fieldCustomLocaleName = (OrmLocaleValue)fieldObj.get("fieldcustname");
                    String fieldNum = fieldObj.getString("areafield.number");
                    String fieldName = fieldObj.getString("areafield.name");
                    // The control key is the area field's number; the caption uses the custom
                    // localized name if one is set, else the field's own name.
                    FieldEdit fieldAp = (FieldEdit)this.getView().getControl(fieldNum);
                    if (fieldCustomLocaleName != null) {
                        fieldAp.setCaption(new LocaleString(fieldCustomLocaleName.getLocaleValue()));
                    } else {
                        fieldAp.setCaption(new LocaleString(fieldName));
                    }

                    // Permissions are keyed by field number, each entry holding three Boolean
                    // flags; with no entry the field's state is left unchanged, yet it still
                    // counts as configured below.
                    Map<String, Boolean> fieldMap = (Map)custAreaPermMap.get(fieldNum);
                    if (fieldMap != null) {
                        Boolean fielddisplayitem = (Boolean)fieldMap.get("fielddisplayitem");
                        Boolean fieldmustinputitem = (Boolean)fieldMap.get("fieldmustinputitem");
                        Boolean fieldmodifyitem = (Boolean)fieldMap.get("fieldmodifyitem");
                        // Editability is changed only outside VIEW status, so a view-mode form
                        // stays read-only whatever the permission says.
                        if (parameter.getStatus() != OperationStatus.VIEW) {
                            this.getView().setEnable(fieldmodifyitem, new String[]{fieldNum});
                        }
                        this.getView().setVisible(fielddisplayitem, new String[]{fieldNum});
                        FieldEdit fieldEdit = (FieldEdit)this.getControl(fieldNum);
                        fieldEdit.setMustInput(fieldmustinputitem);
                    }
                    confFiledsList.add(fieldNum);
                }

                // Example: if the configuration names only customfield1 and customfield4, the
                // other eight fields are hidden.
                List<String> notConfFiledsList = Arrays.asList(CUSTOM_AREA_ALL_FIELDS).stream().filter((element) -> {
                    return !confFiledsList.contains(element);
                }).collect(Collectors.toList());
                if (!notConfFiledsList.isEmpty()) {
                    String[] hideFields = (String[])notConfFiledsList.toArray(new String[notConfFiledsList.size()]);
                    this.getView().setVisible(Boolean.FALSE, hideFields);
                }
            }

        }
    }

    /**
     * An empty parameter gives null; a String is parsed and throws NumberFormatException if it is
     * not numeric; any other non-Long type throws ClassCastException.
     */
    protected Long getTaskId() {
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        } else {
            long taskIdValue;
            if (taskId instanceof String) {
                taskIdValue = Long.parseLong((String)taskId);
            } else {
                taskIdValue = (Long)taskId;
            }

            return taskIdValue;
        }
    }
}
