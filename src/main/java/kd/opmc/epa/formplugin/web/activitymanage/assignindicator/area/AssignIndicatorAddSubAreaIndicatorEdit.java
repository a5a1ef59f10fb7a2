/*
 * Drives the edit form for one indicator in an add/subtract scoring area, building its fields from
 * a plus-minus configuration record that is looked up by the "confid" custom parameter of the form
 * show parameter. The platform calls the hooks in order: loadCustomControlMetas draws the dynamic
 * fields, afterCreateNewData seeds defaults for new records, and afterBindData sets the title,
 * tips, visibility and the cached list of must-input fields. While the user edits, propertyChanged
 * and the two F7 listeners check numeric fields and the interval-score option against the score
 * bounds. On "save", beforeDoOperation runs the object-status, name, number and option checks.
 * afterDoOperation then saves the grandparent view and returns the new primary key to the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;

/**
 * 活动管理莫块-指标编辑页面
 */
public class AssignIndicatorAddSubAreaIndicatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * 日志对象
     */
    private static final Log LOG = LogFactory.getLog(AssignIndicatorAddSubAreaIndicatorEdit.class);

    /**
     * Keys of the fields that must hold numbers. propertyChanged checks them as the user types,
     * but only when evaltype is "20", and beforeDoOperation checks them again through
     * NumberValidateUtils on every save.
     */
    private final Set<String> validateNumberFiled = Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase", "qualityres");
    /**
     * Page-cache key under which afterBindData stores the comma-joined keys of the fields that
     * must be filled in.
     */
    private static final String MUST_INPUT="mustinput";
    /**
     * 单行文本字段
     */
    private static final String[] TEXTS = {"indctrname", "indctrnumber","indctrsource", "unit"};

    /**
     * 多行文本字段
     */
    private static final String[] BIGTEXTS = {"evaldesc"};

    /**
     * 大文本框字段
     */
    private static final String[] MULLINE_TEXTS = {"indctrdesc", "evalcriteria", "remarks","finishdesc","qualitytarget"};


    /**
     * Picks one of two drawing paths. If the caller passed no fieldEntryEvaDtoList, the fields are
     * drawn from the config with ADD_SUB_IGNORE_FIELD as the skip list. Otherwise they are drawn
     * with an empty skip list, the plus-minus area pk and the supplied DTOs, so every configured
     * field appears.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args){
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        final AssessActivityApplicationService service = new AssessActivityApplicationService();
        final DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos =(List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        if(ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            DrawAreaUtils.drawIndicatorField(args,conf,AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
        }else{
            DrawAreaUtils.drawIndicatorField(args,conf,new String[]{},AssessRuleConstants.PLUS_MINUS_AREA_PK,fieldEntryEvaDtos);
        }

    }


    /**
     * 判断字段key是否在指定的ignore中使用的方法
     *
     * @param ignores  需要忽略的字段数组
     * @param fieldKey 需要判断的字段key
     * @return 如果字段key在忽略数组中，则返回true，否则返回false
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        // 遍历需要忽略的字段数组
        for (String ignore : ignores) {
            // 判断字段key是否在忽略数组中
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(ignore, fieldKey)) {
                // Returns at the first match. A null or empty fieldKey never matches, even if the
                // ignore array holds an empty string.
                return true;
            }
        }
        // Also reached when the ignore array is empty, so an empty array marks every key as not
        // ignored.
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Defaults are seeded only when the form opens in ADDNEW status. In edit and view status
        // the values loaded from storage are kept.
        if (status != OperationStatus.ADDNEW) {
            return;
        }

        Long instanceId = (Long) parameter.getCustomParam("instanceid");
        // The owning instance id comes from the caller. If the parameter is absent, the field is
        // set to null.
        getModel().setValue("instanceid", instanceId);

        // 标记顺序
        Integer indReqSize = (Integer) parameter.getCustomParam("indReqSize");
        // The display order comes from the caller's indReqSize parameter, which the caller is
        // expected to set to the count of existing indicators.
        getModel().setValue("entryseq", indReqSize);
        // 评价类型：自定义
        getModel().setValue("evaltype", "10");
        // 设置间距评分
        initInterValVal();
    }

    /**
     * Pre-selects an interval-score option only when confid is present and the config's evalmode
     * is "20". The option is then the config's own evaloption, and it is kept only if
     * isInterValValid accepts it against the addscoremax and subscoremin held at creation time. A
     * null bound skips its check.
     */
    private void initInterValVal() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        if(confId != null){
            final AssessActivityApplicationService service = new AssessActivityApplicationService();
            final DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
            final String evalMode = conf.getString("evalmode");
            if ("20".equals(evalMode)) {
                long evalOptionId = conf.getLong("evaloption.id");
                if (isInterValValid(evalOptionId)) {
                    getModel().setValue("intervalscore", evalOptionId);
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The first branch checks numbers for the fields in validateNumberFiled. The second branch
        // reacts to changes in either score bound.
        if (validateNumberFiled.contains(name)) {
            final String evalType = (String) getModel().getValue("evaltype");
            // New records start with evaltype "10", so the numeric check applies only after the
            // type has been switched to "20".
            if (HRStringUtils.equals(evalType, "20")) {
                final String value = (String) getModel().getValue(name);
                if (!ObjectUtils.isEmpty(value)) {
                    // Only shows a notification. The bad text stays in the field, and the save
                    // path rejects it later.
                    if (!DrawAreaUtils.validateNumber(value)) {
                        String displayName = getModel().getProperty(name).getDisplayName().getLocaleValue();
                        getView().showErrorNotification(ResManager.loadKDString("字段“{0}”：须输入数字。", "AssignIndicatorAddSubAreaIndicatorEdit_5", "opmc-epa-formplugin", displayName));
                    }
                }
            }
        } else if ("subscoremin".equals(name) || "addscoremax".equals(name)) {
            // 切换减分最大值/加分最大值时，清空间距评分选项
            getModel().setValue("intervalscore", null);
            // Changing a bound can make the chosen option fall outside the new range. Clearing the
            // option forces a new pick, which afterF7Select then checks against the new bounds.
            getView().updateView("intervalscore");
        }
    }

    /**
     * Runs after values are bound for both new and loaded records. The config is fetched again
     * here because nothing from loadCustomControlMetas is kept on the instance.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        final AssessActivityApplicationService service = new AssessActivityApplicationService();
        final DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        final String evalMode = conf.getString("evalmode");
        // The interval-score field is shown only when evalmode is "20", the same mode in which
        // initInterValVal pre-fills it.
        if (!"20".equals(evalMode)) {
            getView().setVisible(false, "intervalscore");
        }
        setTitleText(conf);
        // The option metadata for the two score bounds is rebuilt from the show parameter through
        // DrawAreaUtils before the dirty flag is reset.
        getView().updateControlMetadata("subscoremin", DrawAreaUtils.getSubScoreMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("addscoremax", DrawAreaUtils.getAddScoreMap(getView().getFormShowParameter()));
        // Clears the changed flag after the setup values from afterCreateNewData, so opening and
        // closing the form without edits is not treated as a user change.
        getModel().setDataChanged(false);
        String from = (String)getView().getFormShowParameter().getCustomParam("from");
        // When the form is opened from "epa_tobetargetformulate", the name field is locked.
        // setTitleText also forces the edit title for this caller.
        if("epa_tobetargetformulate".equals(from)){
            getView().setEnable(Boolean.FALSE,"indctrname");
        }
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos =(List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        // When DTO-driven fields were drawn, the iseditable field is hidden.
        if (!ObjectUtils.isEmpty(fieldEntryEvaDtos)){
            getView().setVisible(false, "iseditable");
        }
        //根据必录配置判断字段是否必录
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> mustInputs=new HashSet<>(16);
        // Collects the keys of configured area fields flagged ismustinput, skipping those in
        // ADD_SUB_IGNORE_FIELD. The Set removes duplicates, and its iteration order is not fixed.
        for (DynamicObject fieldInfo :entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.afterBindData areaField :{}",areaField);
            if(areaField.getBoolean("ismustinput")) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}",fieldKey,AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
                if(!isInIgnore(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD,fieldKey)){
                    mustInputs.add(fieldKey);
                }
            }
        }
        StringBuffer mustInputsb = new StringBuffer();
        for (String must : mustInputs) {
            mustInputsb.append(must).append(",");
        }
        // Joins the keys and drops the trailing comma. For example, {"a","b"} gives "a,b" (in
        // either order), and an empty set gives "".
        String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0,mustInputsb.length()-1) : "";
        this.getPageCache().put(MUST_INPUT,mustInputstr);
        //缓存必录字段
        LOG.info("AssignIndicatorAddSubAreaIndicatorEdit.afterBindData mustInputs : {}",mustInputs);
        Map<String, Object> prop = new HashMap<>(16);
        // Sends "qan" = false both at the top level and under "item" in the metadata update for
        // indctrtype.
        prop.put("qan", Boolean.FALSE);
        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        prop.put("item",editprop);
        getView().updateControlMetadata("indctrtype",prop);
        // When the caller references an existing indicator, AreaIndicatorUtils fills the related
        // field values from it. The area id passed is 3.
        if (null != formShowParameter.getCustomParam("refIndicatorId")) {
            Long refIndicatorId = (Long) formShowParameter.getCustomParam("refIndicatorId");
            //初始化 折算分数id 、计算方式id、评分单位
            Long genAreaId=3L;
            AreaIndicatorUtils.initAreaFiledValue(getModel(),getView(),refIndicatorId,genAreaId);
        }

    }

    /**
     * 设置标题
     *
     * @param conf
     */
    private void setTitleText(DynamicObject conf) {
        // Starts from the edit title, switches to the add title in ADDNEW status or the view title
        // in VIEW status, and then forces the edit title again for the "epa_tobetargetformulate"
        // caller, whatever the status. The area's custom name fills the {0} placeholder.
        final String cusName = conf.getString("areacustname");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_1", "opmc-epa-formplugin", cusName);
        if (HRObjectUtils.equals(status, OperationStatus.ADDNEW)) {
            title =  ResManager.loadKDString("添加{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_2", "opmc-epa-formplugin", cusName);
        } else if (HRObjectUtils.equals(status, OperationStatus.VIEW)) {
            title = ResManager.loadKDString("查看{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_3", "opmc-epa-formplugin", cusName);
        }
        String from = (String)getView().getFormShowParameter().getCustomParam("from");
        if("epa_tobetargetformulate".equals(from)){
            title = ResManager.loadKDString("编辑{0}指标", "AssignIndicatorAddSubAreaIndicatorEdit_1", "opmc-epa-formplugin", cusName);
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(title);
    }

    /**
     * Returns false only when confid is present, the config's evalmode equals the
     * EvalModeEnum.OPTION value, and intervalscore is empty. In every other case, including a
     * missing confid, it returns true. The field is refreshed before the caller shows the error.
     */
    private boolean passIntervalScoreWhenSave() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        final Long confId = (Long) formShowParameter.getCustomParam("confid");
        if(confId != null){
            final AssessActivityApplicationService service = new AssessActivityApplicationService();
            final DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
            final String confEvalMode = conf.getString("evalmode");
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            if (EvalModeEnum.OPTION.getValue().equals(confEvalMode)) {
                Object interValScore = dataEntity.get("intervalscore");
                if (interValScore == null) {
                    getView().updateView("intervalscore");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = new ActEvalObjManageDomainService();
        // Only "save" is checked. The checks run in this order: object status, trimmed non-empty
        // name, duplicate name within the area, numeric fields, and interval option. Flow data is
        // stamped on new records last. Each failing check cancels the operation.
        if (HRStringUtils.equals("save", operateKey)) {
            //保存前先校验对象是否启动，启动后不让编辑和添加指标
            checkObjStatus(args);
            //重名校验
            final DynamicObject  dataEntity = getView().getModel().getDataEntity();
            // The parent view's entity id is used to load the add/subtract area instance whose
            // entries are checked for duplicate names.
            IFormView  objGenInstView  = getView().getParentView();
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            Long cId = (Long)dataEntity.getLong("id");
            String nameOri= dataEntity.getString("indctrname");
            String name="";
            if(!HRStringUtils.isEmpty(nameOri)){
                // Leading and trailing spaces are removed, so "  Sales " becomes "Sales". The
                // trimmed value is written back only when it differs, so it is the value that gets
                // saved and compared.
                name=nameOri.trim();
            }
            if(!name.equals(nameOri)){
                getModel().setValue("indctrname",name);
            }
            if(HRStringUtils.isEmpty(name)){
                getView().showErrorNotification(ResManager.loadKDString("请填写“名称”。",
                        "AssignIndicatorAddSubAreaIndicatorEdit_4", "opmc-epa-formplugin"));
                args.setCancel(true);
                return ;
            }
            //从数据库中取出指标进行比较
            ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
            DynamicObject addSubAreaIns = APP_SERVICE.getObjAddSubareaIns(pDataEntity.getLong("id"));
            DynamicObjectCollection entryentity = addSubAreaIns.getDynamicObjectCollection("entryentity");
            //当前节点的指标不包括后续节点添加的指标
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String currentNodeStr=(String)formShowParameter.getCustomParam("currentNodeId");
            //节点id
            Long nodeId=0L;
            //节点index
            Integer index=0;
            // Without a currentNodeId, index stays 0, so only entries with addnodeindex 0 or below
            // take part in the duplicate check.
            if(!HRStringUtils.isEmpty(currentNodeStr)){
                nodeId = Long.parseLong(currentNodeStr);
                //获得nodeId对应的index
                index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
            }
            DynamicObjectCollection entryentityNew = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : entryentity) {
                // Keeps indicators added at or before the current node. With index 2, entries
                // added at nodes 0, 1 and 2 are compared, and one added at node 3 is ignored.
                if(dynamicObject.getInt("addnodeindex")<=index){
                    entryentityNew.add(dynamicObject);
                }
            }
            for (DynamicObject dynamicObject : entryentityNew) {
                // An id of 0 means the record has not been saved yet, so any entry with the same
                // name is a clash. A saved record skips the entry with its own primary key, so
                // saving it unchanged is allowed.
                if(cId.equals(0L)){
                    if(name.equals(dynamicObject.getString("indctrname"))){
                        getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。",
                                "AssignIndicatorAddSubAreaIndicatorEdit_9", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                }else{
                    if(!cId.equals((Long)dynamicObject.getPkValue())&&
                            name.equals(dynamicObject.getString("indctrname"))){
                        getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。",
                                "AssignIndicatorAddSubAreaIndicatorEdit_10", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            // 校验数字字段
            if (!NumberValidateUtils.opValidate(getView(), validateNumberFiled) ) {
                args.setCancel(true);
            }
            // 补充校验
            if (!passIntervalScoreWhenSave()) {
                getView().showErrorNotification(ResManager.loadKDString("请填写必填项。",
                        "AssignIndicatorAddSubAreaIndicatorEdit_6", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }



            // Only new records get the task id, the current node and, when the node index is
            // non-zero, addnodeindex. Stamping addnodeindex is what makes later duplicate checks
            // at earlier nodes leave this record out.
            if(cId.equals(0L)){
                // 添加流程信息
                getModel().setValue("flowrutask",formShowParameter.getCustomParam("taskId"));
                getModel().setValue("flowrunode",formShowParameter.getCustomParam("currentNodeId"));

                if(!HRStringUtils.isEmpty(currentNodeStr)){
                    nodeId = Long.parseLong(currentNodeStr);
                    index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
                }
                if (index!=null && index.intValue()!=0){
                    getModel().setValue("addnodeindex",index);
                }
            }
        }
    }

    /**
     * The check runs only when no approval task id was passed. It loads the object given by obj_id
     * and cancels the save when its nodestatus equals the TARGET_FORMULATING status. The message
     * wording depends on whether the form is adding or editing. No object found means no cancel.
     */
    private void checkObjStatus(BeforeDoOperationEventArgs args) {
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        if (taskId == null) {
            // 没有审批任务时才校验对象状态
            Long objId = (Long) getView().getFormShowParameter().getCustomParam("obj_id");
            ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = new ActEvalObjManageDomainService();
            DynamicObject[] dynamicObjects = ACTEVALOBJMANAGE_DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                DynamicObject dynamicObject = dynamicObjects[0];
                String nodeStatus = dynamicObject.getString("nodestatus");
                if (HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
                    args.setCancel(true);
                    if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                        getView().showErrorNotification(ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持添加指标。",
                                "AssignIndicatorAddSubAreaIndicatorEdit_7", "opmc-epa-formplugin"));
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持编辑指标。",
                                "AssignIndicatorAddSubAreaIndicatorEdit_8", "opmc-epa-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * 初始化详细说明
     */
    private void initTips() {
        // Tips are applied to the two score bounds and the iseditable field.
        setTips("subscoremin");
        setTips("addscoremax");
        setTips("iseditable");
    }

    /**
     * Fetches tip text for the key from the service, using entity "epa_addsubareaind" and the
     * current data. Blank text leaves the control's metadata untouched.
     */
    private void setTips(String key) {
        DynamicObject dy = getModel().getDataEntity();
        final AssessActivityApplicationService service = new AssessActivityApplicationService();
        String tipContent = service.getTips("epa_addsubareaind", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            getView().updateControlMetadata(key, props);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean equals = HRStringUtils.equals(args.getOperateKey(), "save");
        if (equals && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // 保存后调用上级界面的保存，并将主键返回给父界面
            getView().getParentView().getParentView().invokeOperation("save");
            getView().returnDataToParent(getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // indctrtype gets only the before-F7 listener. beforeF7Select has no case for it, so it
        // takes the default branch.
        BasedataEdit indctrtype = this.getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);
        //评分选项、间距评分监听
        BasedataEdit interValScore = this.getView().getControl("intervalscore");
        interValScore.addBeforeF7SelectListener(this);
        // The after-F7 listener is needed so that a picked interval option is checked against the
        // score bounds.
        interValScore.addAfterF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "intervalscore":
                addFilterOfIntervalScore(evt);
                break;
            default:break;
        }
    }

    /**
     * 间距过滤
     *
     * @param evt*/
    private void addFilterOfIntervalScore(BeforeF7SelectEvent evt) {
        // A missing scoresystem parameter becomes 0, and that value is passed on to the
        // interval-id lookup.
        long scoreSystemId = 0L;
        scoreSystemId = getView().getFormShowParameter().getCustomParam("scoresystem") == null ? 0L : (Long)getView().getFormShowParameter().getCustomParam("scoresystem");
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        List<Long> scoreintervalIdList = indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId) == null?new ArrayList<>(10):indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId);
        // Limits the F7 list to the interval ids belonging to the score system.
        QFilter intervalFilter = new QFilter("id", "in", scoreintervalIdList);
        List<QFilter> customQFilters = evt.getCustomQFilters() == null?new ArrayList<>(10):evt.getCustomQFilters();
        customQFilters.add(intervalFilter);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        if ("intervalscore".equals(key)) {
            // A cancelled selection gives no row, so the current value is left as it is.
            if (afterF7SelectEvent.getListSelectedRow() == null) return;
            Long interValScoreId = (Long) (afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue());
            // An out-of-range pick is cleared at once, and the user is told to choose again.
            if (!isInterValValid(interValScoreId)) {
                getModel().setValue("intervalscore", null);
                getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。",
                        "AssignIndicatorAddSubAreaIndicatorEdit_11", "opmc-epa-formplugin"));
            }
        }
    }

    /**
     * Loads the option's minvalue and maxvalue from hbss_scoreinterval and returns false when the
     * option is not found. The option must lie inside the indicator's bounds: maxvalue may not
     * exceed addscoremax, and minvalue may not be below subscoremin. For example, with addscoremax
     * 8 and subscoremin -3, an option spanning -5 to 10 fails because 10 > 8. An option spanning
     * -2 to 6 passes. A null value on either side skips that comparison.
     */
    public boolean isInterValValid(Long interValScoreId) {
        DynamicObject interValScore = new HRBaseServiceHelper("hbss_scoreinterval").queryOne("maxvalue,minvalue", interValScoreId);
        if (interValScore == null) {
            return false;
        }
        BigDecimal maxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal minValue = interValScore.getBigDecimal("minvalue");
        DynamicObject dataEntity = getModel().getDataEntity(true);
        BigDecimal addScoreMax = dataEntity.getBigDecimal("addscoremax");
        BigDecimal subScoreMin = dataEntity.getBigDecimal("subscoremin");
        if (maxValue != null && addScoreMax != null)
            if (maxValue.compareTo(addScoreMax) > 0)
                return false;
        if (minValue != null && subScoreMin != null)
            if (minValue.compareTo(subScoreMin) < 0)
                return false;

        return true;
    }


    private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        return new String[]{dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    /**
     * 过滤包括下级机构
     *
     * @param e           F7事件
     * @param number      本级
     * @param longNumbers 下级
     */
    private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);
        longNumbers.forEach(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter containLowerFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                containLowerFilter.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(containLowerFilter);
            }
        });
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }
}
