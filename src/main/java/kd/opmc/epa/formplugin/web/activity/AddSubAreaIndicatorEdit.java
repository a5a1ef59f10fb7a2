/*
 * Backs the edit form for one indicator in a plus/minus score area. It draws the area's fields
 * from the config named by the "confid" show parameter, fills defaults for new records and checks
 * input before a save. Most hooks query that config again through
 * AssessActivityApplicationService. beforeDoOperation runs every save check against the parent
 * view's indicator list and records in the page cache under "addflag" whether the record is new.
 * afterDoOperation reads that flag to add or update the matching indicator-group area entry, then
 * returns the primary key to the parent. The "intervalscore" option is limited to the score
 * intervals of the activity's assessment form and must fit inside the indicator's score bounds.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.extplugin.PluginFilter;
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
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;
import kd.opmc.epa.formplugin.web.activity.extpoint.impl.AreaIndicatorPermissionServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 增减分区域指标编辑插件
 */
public class AddSubAreaIndicatorEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log LOG = LogFactory.getLog(AddSubAreaIndicatorEdit.class);

    /**
     * Fields whose text must be numeric when evaltype is "20". propertyChanged checks them one at
     * a time as they change, and NumberValidateUtils.opValidate checks the whole set again at
     * save.
     */
    private final Set<String> validateNumberFiled = Sets.newHashSet(
            "qualitytarget",
            "qualitydare", "qualitybase",
            "qualityres");

    /**
     * Page cache key under which afterBindData stores the comma-joined keys of the config's
     * required fields.
     */
    private static final String MUST_INPUT = "mustinput";

    private static final String[] TEXTS = {
            "indctrname",
            "indctrnumber",
            "indctrsource",
            "unit"};


    private static final String[] BIGTEXTS = {
            "evaldesc"};

    private static final String[] MULLINE_TEXTS = {
            "indctrdesc",
            "evalcriteria",
            "remarks",
            "finishdesc",
            "qualitytarget"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit indctrtype = this.getView().getControl("indctrtype");
        indctrtype.addBeforeF7SelectListener(this);
        // 评分选项需要做特殊处理
        BasedataEdit interValScore = this.getView().getControl("intervalscore");
        interValScore.addBeforeF7SelectListener(this);
        interValScore.addAfterF7SelectListener(this);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);

        // The config's entries decide which indicator fields are drawn. Keys listed in
        // ADD_SUB_IGNORE_FIELD are skipped.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);

        // 为区域增减指标动态生成控件
        DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);
    }

    /**
     * Returns true when fieldKey equals one of the ignores entries. A null or empty fieldKey never
     * matches, so the result is false.
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        for (String str : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey)) {
                if (HRStringUtils.equals(str, fieldKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // Only a freshly added record gets defaults; edit and view keep their stored values.
        if (status != OperationStatus.ADDNEW) {
            return;
        }
        //指标实例ID
        Long instanceId = (Long) parameter.getCustomParam("instanceid");
        this.getModel().setValue("instanceid", instanceId);

        //序号为已有指标数量加一
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", (indReqSize + 1));
        // Starting evaltype at "10" leaves the numeric check in propertyChanged inactive, since
        // that check runs only for "20".
        this.getModel().setValue("evaltype", "10");

        // 如果为评分选项时，初始化间隔值
        this.initInterValVal();
    }

    /**
     * Pre-fills intervalscore with the config's evaloption when the config's evalmode is "20" and
     * the option passes isInterValValid. When "confid" is absent nothing is set.
     */
    private void initInterValVal() {
        FormShowParameter formShowParameter = (FormShowParameter) getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if (confId != null) {
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
            String evalMode = conf.getString("evalmode");

            if ("20".equals(evalMode)) {
                long evalOptionId = conf.getLong("evaloption.id");

                // On a new record the score bounds may still be empty, and isInterValValid skips
                // any comparison whose bound is null.
                if (this.isInterValValid(evalOptionId)) {
                    // 取配置中的评分选项方案
                    this.getModel().setValue("intervalscore", evalOptionId);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (this.validateNumberFiled.contains(name)) {
            String evalType = (String) this.getModel().getValue("evaltype");
            // The four quality fields are checked only when evaltype is "20". A bad value triggers
            // a notification but stays in the model; save blocks it later through opValidate.
            if (HRStringUtils.equals(evalType, "20")) {
                String value = (String) this.getModel().getValue(name);
                if (!ObjectUtils.isEmpty(value)) {
                    if (!DrawAreaUtils.validateNumber(value)) {
                        String displayName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                        this.getView().showErrorNotification(ResManager.loadKDString("字段“{0}”：须输入数字。", "AddSubAreaIndicatorEdit_10", "opmc-epa-formplugin", displayName));
                    }
                }
            }
        } else if ("subscoremin".equals(name) || "addscoremax".equals(name)) {
            // A changed bound may put the chosen option out of range, so the option is cleared and
            // must be picked again. When the config requires an option, passIntervalScoreWhenSave
            // then blocks saving until one is chosen.
            this.getModel().setValue("intervalscore", null);
            this.getView().updateView("intervalscore");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initTips();
        this.getView().updateControlMetadata("subscoremin", DrawAreaUtils.getSubScoreMap(this.getView().getFormShowParameter()));
        this.getView().updateControlMetadata("addscoremax", DrawAreaUtils.getAddScoreMap(this.getView().getFormShowParameter()));
        // Resets the changed flag after the tip and bound metadata updates, so form setup alone
        // does not count as an edit.
        this.getModel().setDataChanged(false);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");

        AssessActivityApplicationService service = new AssessActivityApplicationService();
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        String evalMode = conf.getString("evalmode");
        // The scoring option field is shown only when the config's evalmode is "20".
        if (!"20".equals(evalMode)) {
            getView().setVisible(false, "intervalscore");
        }

        OperationStatus status = formShowParameter.getStatus();
        this.setTitleText(status, conf);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> mustInputs = new HashSet<>(16);
        // Collects the keys of the config's area fields flagged ismustinput, leaving out ignored
        // keys. The set drops duplicate keys.
        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AddSubAreaIndicatorEdit.afterBindData areaField :{}", areaField);

            if (areaField.getBoolean("ismustinput")) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AddSubAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey, AssessTableConfConstants.ADD_SUB_IGNORE_FIELD);

                if (!this.isInIgnore(AssessTableConfConstants.ADD_SUB_IGNORE_FIELD, fieldKey)) {
                    mustInputs.add(fieldKey);
                }
            }
        }
        StringBuffer mustInputsb = new StringBuffer();
        for (String must : mustInputs) {
            mustInputsb.append(must).append(",");
        }
        // Example: keys {"a","b"} are stored as "a,b" in HashSet iteration order, and an empty set
        // is stored as "".
        String mustInputstr = mustInputsb.length() == 0 ? "" : mustInputsb.substring(0, mustInputsb.length() - 1);
        this.getPageCache().put(MUST_INPUT, mustInputstr);
        LOG.info("AddSubAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);

        Map<String, Object> prop = new HashMap<>(16);
        prop.put("qan", Boolean.FALSE);
        Map<String, Object> editprop = new HashMap<>(16);
        editprop.put("qan", Boolean.FALSE);
        prop.put("item", editprop);
        // The same "qan" false setting is pushed both at the top level and under "item" of the
        // indctrtype control.
        this.getView().updateControlMetadata("indctrtype", prop);


        if (null != formShowParameter.getCustomParam("refIndicatorId")) {
            Long refIndicatorId = (Long) formShowParameter.getCustomParam("refIndicatorId");
            Long genAreaId = Long.valueOf(3);
            // When a reference indicator id is passed, AreaIndicatorUtils fills the area fields
            // from that indicator, with a fixed area id of 3.
            AreaIndicatorUtils.initAreaFiledValue(this.getModel(), this.getView(), refIndicatorId, genAreaId);
        }
    }

    private void setTitleText(OperationStatus status, DynamicObject conf) {
        String text = "";
        // Statuses other than ADDNEW, EDIT and VIEW leave the title empty.
        switch (status) {
            case ADDNEW:
                text = ResManager.loadKDString("添加{0}指标", "AddSubAreaIndicatorEdit_1", "opmc-epa-formplugin", conf.getString("areacustname"));
                break;
            case EDIT:
                text = ResManager.loadKDString("编辑{0}指标", "AddSubAreaIndicatorEdit_2", "opmc-epa-formplugin", conf.getString("areacustname"));
                break;
            case VIEW:
                text = ResManager.loadKDString("查看{0}指标", "AddSubAreaIndicatorEdit_3", "opmc-epa-formplugin", conf.getString("areacustname"));
                break;
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(text);

    }

    /**
     * 功能权限验证
     */
    protected boolean checkActivityPermission() {
        // The extension point is asked first. When a replacing implementation returns true as its
        // first result, the permission check is skipped. Otherwise OpmcPermissionUtils decides
        // using fixed codes, and a failure shows a notification and returns false.
        AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
        String extpointMethodName = "kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission";
        // 获取插件代理
        HRPluginProxy<AreaIndicatorPermissionService> proxy = HRPlugInProxyFactory.create(areaIndicatorPermissionService,
                AreaIndicatorPermissionService.class, extpointMethodName, (PluginFilter) null);
        // 调用扩展点，存在替换实现时以其结果决定是否跳过权限校验
        List<Boolean> results = proxy
                .callReplaceIfPresent(permissionService -> permissionService.skipAreaIndicatorPermission(this.getView()));

        if (results != null && !results.isEmpty() && results.get(0) != null && results.get(0)) {
            return true;
        }

        final String indexPermCode = "24E05ECYZ6K0";
        final String entityNume = "epa_activity";
        final String rsm = "37LTQSOQE94P";

        boolean isPass = OpmcPermissionUtils.checkPermission(indexPermCode, entityNume, rsm);
        if (!isPass) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "AddSubAreaIndicatorEdit_4", "opmc-epa-formplugin"));
        }
        return isPass;
    }


    /**
     * Returns false only when the config's evalmode equals EvalModeEnum.OPTION's value and
     * intervalscore is empty. A missing "confid" counts as a pass.
     */
    private boolean passIntervalScoreWhenSave() {
        FormShowParameter formShowParameter = (FormShowParameter) getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if (confId == null) {
            // 不考虑方案为空的情况
            return true;
        } else {

            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject conf = service.queryPlusMinusConfigByPk(confId);

            String confEvalMode = conf.getString("evalmode");
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);
            if (EvalModeEnum.OPTION.getValue().equals(confEvalMode)) {
                // 评分选项方案
                Object interValScore = dataEntity.get("intervalscore");

                if (interValScore == null) {
                    // 控制必填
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
        // An id of 0 marks an unsaved record. The flag is kept in the page cache so
        // afterDoOperation can still tell a new record from an edit after the save. It is written
        // for every operation, not only save.
        long id = this.getModel().getDataEntity().getLong("id");
        if (id == 0) {
            this.getPageCache().put("addflag", "true");
        } else {
            this.getPageCache().put("addflag", "false");
        }
        String operateKey = op.getOperateKey();
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        // The save checks run in a fixed order: permission, group status, scoring option, name,
        // name uniqueness in the area and in the group, then numeric fields. The first failure
        // cancels the save and returns.
        if (HRStringUtils.equals("save", operateKey)) {
           if(!this.checkActivityPermission()) {
                args.setCancel(true);
                return;
           }
            
          Object indicatorGroup = getView().getFormShowParameter().getCustomParam("indicatorgroup");
          // The group id comes from the "indicatorgroup" show parameter. The save is blocked when
          // the service reports an evaluation object of that group in process or distributed.
          if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)){
              this.getView().showErrorNotification(
                      ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持编辑指标。",
                              "AddSubAreaIndicatorEdit_5", "opmc-epa-formplugin"));
              args.setCancel(true);
              return;
              
          }
            
            // The parent view holds the area's indicator list. Its entryentity is used for the
            // duplicate-name check, and its id for the group-level check.
            IFormView objGenInstView = this.getView().getParentView();// 父窗体：指标列表
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();



            // 检查评分选项
            if (!passIntervalScoreWhenSave()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。", "AddSubAreaIndicatorEdit_6", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }


            Long cId = (Long) dataEntity.getLong("id");
            String nameOri = dataEntity.getString("indctrname");
            String name = "";
            // Example: "  Sales " is trimmed to "Sales" and written back, so the saved name is
            // trimmed. A null or empty name becomes "" and the save is cancelled.
            if(!HRStringUtils.isEmpty(nameOri)) {
            	name = nameOri.trim();
            }
            if(!name.equals(nameOri)) {
            	this.getModel().setValue("indctrname", name);
            }
            if(HRStringUtils.isEmpty(name)) {
            	this.getView().showErrorNotification(ResManager.loadKDString("请填写“名称”。", "AddSubAreaIndicatorEdit_7", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }

            // 处理分数范围
            this.getModel().beginInit();
            if (HRObjectUtils.isEmpty(dataEntity.get("addscoremax"))) {
                this.getModel().setValue("addscoremax", 0);
            }
            if (HRObjectUtils.isEmpty(dataEntity.get("subscoremin"))) {
                this.getModel().setValue("subscoremin", 0);
            }
            this.getModel().endInit();
            DynamicObjectCollection entryentity = pDataEntity.getDynamicObjectCollection("entryentity");
            // For a new record (id 0), any entry with the same name blocks the save. For an
            // existing record, its own row is skipped by primary key, so keeping its name is
            // allowed. The comparison is exact and case-sensitive.
            for (DynamicObject dynamicObject : entryentity) {
                if (cId.equals(0L)) {
                    if (name.equals(dynamicObject.getString("indctrname"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。", "AddSubAreaIndicatorEdit_11", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    if (!cId.equals((Long) dynamicObject.getPkValue())) {
                        if (name.equals(dynamicObject.getString("indctrname"))) {
                            this.getView().showErrorNotification(ResManager.loadKDString("与区域中已有指标“{0}”重名，不支持“添加”或“编辑”。", "AddSubAreaIndicatorEdit_11", "opmc-epa-formplugin", name));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
            // 判断该指标在当前分组的制定对象的指标中是否已存在
            long pId = pDataEntity.getLong("id");
            if (indicatorService.checkNameIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, pId, name)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("该“指标”在当前分组的制定对象的指标中已存在，不支持添加/编辑。",
                                "AddSubAreaIndicatorEdit_9", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }



            // The last check needs no return, because the method ends here anyway.
            if (!NumberValidateUtils.opValidate(this.getView(), validateNumberFiled)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // A save counts as successful only when an operation result exists and reports success.
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();

        String addflag = this.getPageCache().get("addflag");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        if (isSuccess && "save".equals(operateKey)) {
            // Uses the flag written before the save: a new record adds an area entry under the
            // parent's id, and an existing one updates its entry. The primary key is then handed
            // back to the parent view.
            if ("true".equals(addflag)) {
                long pId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
                indicatorService.addObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, pId, this.getModel().getDataEntity());

            } else {
                indicatorService.updateObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, this.getModel().getDataEntity());
            }
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    private void initTips() {
        setTips("subscoremin");
        setTips("addscoremax");
        setTips("iseditable");
    }

    private void setTips(String key) {
        // The tip text comes from getTips for entity "epa_addsubareaind" and the field key. Blank
        // text leaves the control unchanged.
        DynamicObject dy = this.getModel().getDataEntity();
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        String tipContent = service.getTips("epa_addsubareaind", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only intervalscore is filtered. Other fields, including indctrtype, open their lists
        // unchanged.
        switch (fieldKey) {
            case "intervalscore":
                this.setBeforeF7FilterOfIntervalScore(evt);
                break;
            default:
        }
    }

    private void setBeforeF7FilterOfIntervalScore(BeforeF7SelectEvent evt) {
        // Follows indicator group, then its activity's assessment form, then that form's score
        // system. If any step finds nothing, scoreSystemId stays 0 and the interval ids are looked
        // up for 0.
        Long indicatorGroup = (Long) this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
        List<Long> indicatorIdList = new ArrayList<>(10);
        indicatorIdList.add(indicatorGroup);
        QFilter filter = new QFilter("id", "in", indicatorIdList);
        DynamicObject[] indGroupDys = new IndicatorGroupEntityService().query("activity.assessform.id", new QFilter[]{filter});
        long scoreSystemId = 0;
        if (indGroupDys != null && indGroupDys.length > 0) {
            DynamicObject indGroupDy = indGroupDys[0];
            if (indGroupDy != null) {
                long assessFormId = indGroupDy.getLong("activity.assessform.id");
                HRBaseServiceHelper assessformHelper = new HRBaseServiceHelper("epa_assessform");
                String selectProps = "id,scoresystem.id";// 考核方案：得分制
                QFilter formFilter = new QFilter("id", "=", assessFormId);
                DynamicObject assessFormDy = assessformHelper.queryOne(selectProps,new QFilter[] {formFilter});
                if (assessFormDy != null) {
                    scoreSystemId = assessFormDy.getLong("scoresystem.id");
                }
            }
        }
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        // A null id list is replaced by an empty one, so the "in" filter then matches no ids.
        List<Long> scoreintervalIdList = indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId) == null
                ? new ArrayList<>(10)
                : indicatorGroupApplicationService.getScoreIntervalIdList(scoreSystemId);
        QFilter intervalFilter = new QFilter("id", "in", scoreintervalIdList);
        List<QFilter> customQFilters = evt.getCustomQFilters() == null ? new ArrayList<>(10) : evt.getCustomQFilters();
        customQFilters.add(intervalFilter);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source = (Control) afterF7SelectEvent.getSource();
        String key = source.getKey();
        if ("intervalscore".equals(key)) {
            // Closing the list without a selection leaves the field alone.
            if (afterF7SelectEvent.getListSelectedRow() == null) {
                return;
            }
            // 校验所选评分选项方案
            Long interValScoreId = (Long) afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue();
            if (!this.isInterValValid(interValScoreId)) {
                // An option outside the indicator's score bounds is cleared right away, so an
                // invalid choice never stays in the model.
                this.getModel().setValue("intervalscore", null);
                this.getView().showErrorNotification(ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。", "AddSubAreaIndicatorEdit_12", "opmc-epa-formplugin"));
            }

        }
    }

    public boolean isInterValValid(Long interValScoreId) {
        // The option is invalid when no score interval has this id, when its maxvalue exceeds
        // addscoremax, or when its minvalue is below subscoremin. A null value on either side
        // skips that comparison. Example: with addscoremax 10 and subscoremin -5, an interval from
        // -5 to 10 passes, -6 to 10 fails and 0 to 12 fails.
        DynamicObject interValScore = new HRBaseServiceHelper("hbss_scoreinterval").queryOne("maxvalue,minvalue", interValScoreId);
        if (interValScore == null) {
            return false;
        }
        BigDecimal maxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal minValue = interValScore.getBigDecimal("minvalue");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal addScoreMax = dataEntity.getBigDecimal("addscoremax");
        BigDecimal subScoreMin = dataEntity.getBigDecimal("subscoremin");

        // 评分选项最大值不能超过加分上限
        if (maxValue != null && addScoreMax != null && maxValue.compareTo(addScoreMax) > 0) {
            return false;
        }
        // 评分选项最小值不能低于减分下限
        if (minValue != null && subScoreMin != null && minValue.compareTo(subScoreMin) < 0) {
            return false;
        }
        return true;
    }

    private DynamicObject getIndicatorGroupDetails(Long indicatorGroupId) {
        // Loads the full indicator group record by primary key.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("epa_indicatorgroup");
        return hrBaseServiceHelper.queryOne(indicatorGroupId);
    }

    private String[] getObjectDetails(Long id, String entityType, String longNumberField, String numberField) {
        // Returns a two-element array: the record's longNumberField value, then its numberField
        // value.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject dyn = hrBaseServiceHelper.queryOne(id);
        return new String[]{dyn.getString(longNumberField), dyn.getString(numberField)};
    }

    private void applyFilter(BeforeF7SelectEvent e, String number, List<String> longNumbers) {
        // top level.
        QFilter qFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", number);

        longNumbers.forEach(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter lowerFilter = new QFilter("orgentryentity.orgbasedata.structnumber", "=", data);
                lowerFilter.and(new QFilter("orgentryentity.iscontainlower", "=", "1"));
                qFilter.or(lowerFilter);
            }
        });
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
    }
}
