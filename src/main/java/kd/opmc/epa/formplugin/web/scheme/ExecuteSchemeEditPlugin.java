/*
 * Backs the edit form for one execution record under a scheme. It seeds the scheme and an optional
 * time tag from the opening form's parameters, narrows the lookup lists for scope, assessment form
 * and performance workflow, and keeps the assessment form's required flag in step with the chosen
 * workflow. On save it compares the form and workflow ids cached at bind time with the current
 * ones and checks the stored permission records. It may cancel the first save to ask the user to
 * confirm; the confirm callback then saves again with a page-cache flag set, so the prompt is
 * skipped the second time. Results reach the parent view through its page-cache keys and the
 * returned primary key.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;

/**
 * 执行方案
 */
public class ExecuteSchemeEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    public static final String EVAL_DATA = "10";
    public static final String SUM_DATA = "20";
    /** 评估节点id */
    private static Long EVA_NODE = 4L;
    /** 汇总节点id */
    private static Long SUM_NODE = 5L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit scopeEdit = this.getView().getControl("assessscope");
        scopeEdit.addBeforeF7SelectListener(this);

        BasedataEdit timeEdit = this.getView().getControl("timetag");
        timeEdit.addBeforeF7SelectListener(this);

        BasedataEdit assessformEdit = this.getView().getControl("assessform");
        assessformEdit.addBeforeF7SelectListener(this);

        BasedataEdit perfworkformEdit = this.getView().getControl("perfworkflow");
        perfworkformEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeId");
        this.getModel().setValue("scheme", schemeId);

        String cardShowTag = (String)this.getView().getFormShowParameter().getCustomParam("cardShowTag");
        if (StringUtils.equals(cardShowTag, "hbss_timestamp")) {
            Long timeTagId = (Long)this.getView().getFormShowParameter().getCustomParam("cardShowTagId");
            this.getModel().setValue("timetag", timeTagId);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Snapshots the bound form and workflow ids as text. beforeDoOperation and
        // updatePermissByFormOrFlow compare these exact strings with String.valueOf of the current
        // ids to detect a change.
        getView().getPageCache().put("assessform",String.valueOf(this.getView().getModel().getDataEntity().getLong("assessform.id")));
        getView().getPageCache().put("perfworkflow",String.valueOf(this.getView().getModel().getDataEntity().getLong("perfworkflow.id")));
        getView().getPageCache().put("againClick","0");//保存后的再次保存的标识，0代表不是，1代表是
        // A primary key of 0 marks a record not yet saved. Once saved, the number, time tag and
        // scope are locked, which also keeps the scope lookup's exclusion list from hiding the
        // record's own scope from an edit.
        if (pkValue != 0L){
            // 禁用"编号","计划频度","考核对象范围"
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "timetag", "assessscope"});
        }
        // Recomputed on every bind, because the required flag depends on the workflow loaded with
        // the record.
        setFormMustInput();
    }

    /**
     * 属性值改变事件
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // The scope lookup is filtered by time tag in beforeF7Select, so a new time tag clears any
        // scope picked under the old one.
        if("timetag".equals(fieldKey)){
            this.getModel().setValue("assessscope", null);
         }
        // Runs after every field change, not only perfworkflow, so the required flag never lags
        // behind the model.
        setFormMustInput();
    }

    /**
     * The assessment form is required when the selected workflow has at least one entry that is
     * shown and whose node id is 1. For example, entries {node 1 shown, node 4 hidden} make it
     * required, while {node 1 hidden} makes it optional. Both the metadata property and the edit
     * control are updated so that save validation and the screen agree. With no workflow selected
     * nothing is touched, so the previous state stays.
     */
    private void setFormMustInput() {
        //设置评估表单是否必录
        IDataEntityProperty property = this.getModel().getProperty("assessform");
        DynamicObject perfworkflow = (DynamicObject) this.getModel().getValue("perfworkflow");
        if (perfworkflow != null) {
            DynamicObjectCollection entryentity = perfworkflow.getDynamicObjectCollection("entryentity");
            List<DynamicObject> entryList = entryentity.stream()
                    .filter(data -> data.getBoolean("isshow") && data.getLong("node.id") == 1L)
                    .collect(Collectors.toList());
            Boolean mustInput = entryList.size() > 0;
            if (property instanceof FieldProp) {
                ((FieldProp)property).setMustInput(mustInput);
            } else if (property instanceof BasedataProp) {
                ((BasedataProp)property).setMustInput(mustInput);
            }
            BasedataEdit edit = (BasedataEdit)getControl("assessform");
            edit.setMustInput(mustInput);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("save".equals(key)) {
            Boolean isupdate = false;
            Boolean isnewUpdate = false;
            int updatePermissType = 1;
            //当前执行方案ID
            long executeschemeId = this.getView().getModel().getDataEntity().getLong("id");
            //保存前，执行方案绑定的评估表单和绩效流程
            String oldassessformId = this.getView().getPageCache().get("assessform");
            String oldperfworkflowId = this.getView().getPageCache().get("perfworkflow" );
            // The cached ids were written from getLong in afterBindData, so Long.valueOf can parse
            // them.
            DynamicObject[] permissionObj = BusinessDataServiceHelper.load("epa_processpermsetting","id",new QFilter[]{
                    new QFilter("excutescheme", "=",executeschemeId).and(new QFilter("assessform","=",Long.valueOf(oldassessformId)))
                            .and(new QFilter("perfworkflow","=",Long.valueOf(oldperfworkflowId)))});
            // Sorted by createtime descending, so index 0 is the most recently created record with
            // bindtype 1.
            DynamicObject[] newpermissionObj = BusinessDataServiceHelper.load("epa_dynamicpermission","id,createtime,modifytime",new QFilter[]{new QFilter("excutescheme","=",executeschemeId)
                    .and(new QFilter("assessform","=",Long.valueOf(oldassessformId))).and(new QFilter("perfworkflow","=",Long.valueOf(oldperfworkflowId)))
                    .and(new QFilter("bindtype","=","1"))},"createtime desc");
            if (!ObjectUtils.isEmpty(newpermissionObj)){
                Date createtime = newpermissionObj[0].getDate("createtime");
                Date modifytime = newpermissionObj[0].getDate("modifytime");
                if (createtime.getTime() != modifytime.getTime()) {
                    isnewUpdate = true;
                    updatePermissType = 2;
                }
            }
            if (permissionObj != null) {
                // The row count is kept in this view's cache under updatecount, whether or not it
                // passes the threshold below.
                this.getView().getPageCache().put("updatecount",String.valueOf(permissionObj.length));
                if(permissionObj.length > 0) {
                    isupdate = true;
                    updatePermissType = 1;
                }
            }
            if (updatePermissType == 1) {
                updatePermissByFormOrFlow(args, isupdate, updatePermissType);
            } else if (updatePermissType == 2) {
                updatePermissByFormOrFlow(args, isnewUpdate, updatePermissType);
            }
        }
    }

    /**
     * When ismodify is true, the type is written to the parent cache first. On the first attempt
     * only (againClick is 0), a change in either id cancels the save and asks for confirmation;
     * otherwise isSameSettings is set to 1. On the repeat save triggered from confirmCallBack
     * nothing is checked, so the save goes through. When ismodify is false, only isSameSettings is
     * written: 1 if both ids are unchanged, 0 if either differs.
     */
    private void updatePermissByFormOrFlow(BeforeDoOperationEventArgs args,Boolean ismodify, int updatePermissType) {
        if (ismodify) {
            this.getView().getParentView().getPageCache().put("updatePermissType",String.valueOf(updatePermissType));
            if ("0".equals(this.getView().getPageCache().get("againClick"))) {
                Long assessformId  = this.getView().getModel().getDataEntity().getLong("assessform.id");
                Long perfworkflowId  = this.getView().getModel().getDataEntity().getLong("perfworkflow.id");
                if ((!String.valueOf(assessformId).equals(this.getView().getPageCache().get("assessform"))) || (!String.valueOf(perfworkflowId).equals(this.getView().getPageCache().get("perfworkflow")))) {
                    this.getView().showConfirm(ResManager.loadKDString("评估表单或绩效流程发生调整，请重新设置权限。", "ExecuteSchemeEditPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("SaveConfirmAction", this));
                    // Cancelling is required because confirmCallBack invokes save again once the
                    // user answers. Without it, the record would be saved before the answer
                    // reached the parent's isToPermission key.
                    args.setCancel(Boolean.TRUE);
                    this.getView().getParentView().getPageCache().put("isSameSettings","0");
                } else {
                    this.getView().getParentView().getPageCache().put("isSameSettings","1");
                }
            }
        } else {
            Long assessformId  = this.getView().getModel().getDataEntity().getLong("assessform.id");
            Long perfworkflowId  = this.getView().getModel().getDataEntity().getLong("perfworkflow.id");
            if (String.valueOf(assessformId).equals(this.getView().getPageCache().get("assessform"))&& String.valueOf(perfworkflowId).equals(this.getView().getPageCache().get("perfworkflow"))) {
                this.getView().getParentView().getPageCache().put("isSameSettings","1");
            } else {
                this.getView().getParentView().getPageCache().put("isSameSettings","0");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if("save".equals(key)){
            // Hands the saved primary key to the parent, which reads it together with the cache
            // keys written during beforeDoOperation.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every branch below reads the scheme first, so the scheme must already be set, normally
        // from afterCreateNewData.
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();

        DynamicObject scheme =  (DynamicObject)this.getModel().getValue("scheme");
        Long schemeId = scheme.getLong("id");

        switch (fieldKey) {
            case "assessscope": {
                /**处理重复选择考核范围下，之前选择的考核范围不可再次选择*/
                DynamicObject timeTag =  (DynamicObject)this.getModel().getValue("timetag");
                // The time tag must be chosen before the scope lookup is opened; otherwise the
                // lookup is cancelled with a tip.
                if (timeTag == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择计划频度。", "ExecuteSchemeEditPlugin_2", "opmc-epa-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
                QFilter timeTagFilter = new QFilter("timetag", "=", timeTag.getLong("id"));
                ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
                DynamicObject[] scopeList = EXECUTE_SCHEME_APPLICATION_SERVICE.queryScopeList(new QFilter[]{schemeFilter, timeTagFilter});
                List<Long> scopeIds = Arrays.stream(scopeList).map(
                        obj -> obj.getDynamicObject("assessscope").getLong("id")
                ).collect(Collectors.toList());

                // Excludes scopes that already have a record under the same scheme and time tag.
                // For example, if scopes 11 and 12 are in use, the list shows only the scheme's
                // other scopes.
                QFilter scopeFilter = new QFilter("id", "not in", scopeIds);
                List<QFilter> filters = Arrays.asList(schemeFilter, scopeFilter);
                beforeF7SelectEvent.getCustomQFilters().addAll(filters);
                break;
            }
            case "assessrule": {
                // Allowed rules are the ruledatabase entries in ruleentryentity of the first
                // record returned for the scheme.
                AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
                DynamicObject[] baseInfo = ASSESS_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
                List<Long> ruleIds = null;
                if (!ObjectUtils.isEmpty(baseInfo)) {
                    DynamicObjectCollection rules = baseInfo[0].getDynamicObjectCollection("ruleentryentity");
                    ruleIds = rules.stream().map(obj -> obj.getDynamicObject("ruledatabase").getLong("id")).collect(Collectors.toList());
                }
                QFilter ruleFilter = new QFilter("id", "in", ruleIds);
                beforeF7SelectEvent.getCustomQFilters().add(ruleFilter);
                break;
            }
            case "assessform": {
                String caption = ResManager.loadKDString("评估表单", "ExecuteSchemeEditPlugin_1", "opmc-epa-formplugin", new Object[0]);
                String appId = DataValidateServiceHelper.getBizAppId("epa_assessform");
                // Limits forms to the organizations the current user holds the given permission
                // for in the form's business app. The last two arguments are passed as they stand.
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "epa_assessform", "47150e89000000ac");
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter("epa_assessform", result.getHasPermOrgs(), true);

                //只保留 activity 为空或为 0 的评估表单
                QFilter qFilter = new QFilter("activity","is null",null).or(new QFilter("activity","=",0));
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);

                beforeF7SelectEvent.getCustomQFilters().add(filter);
                beforeF7SelectEvent.getFormShowParameter().setCaption(caption);
                break;
            }
            case "perfworkflow": {
                String appId = DataValidateServiceHelper.getBizAppId("epa_perfworkflow");
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "epa_perfworkflow", "47150e89000000ac");
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter("epa_perfworkflow", result.getHasPermOrgs(), true);

                //只保留 activityid 为空或为 0 的绩效流程
                QFilter qFilter = new QFilter("activityid","is null",null).or(new QFilter("activityid","=",0));
                beforeF7SelectEvent.getCustomQFilters().add(filter);
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);

                // The shown-node condition is combined with an exclusion of workflow type 20,
                // added as one more filter alongside the org and activityid filters.
                QFilter evalFilter = getFilter(this.getModel().getDataEntity());
                // 节点单据必须被展示
                evalFilter.and(new QFilter("entryentity.isshow", "=", "1"));
                evalFilter.and(new QFilter("epaworkflowtype", "!=", "20"));
                beforeF7SelectEvent.getCustomQFilters().add(evalFilter);

                break;
            }
            default:
                break;

        }

    }

    /**
     * 获取绩效流程节点必须展示的过滤条件
     * QFilter
     */
    private QFilter getFilter(DynamicObject data) {
        // Builds a new filter on each call, so callers can chain further conditions onto it
        // without affecting other lookups.
        QFilter ruleFilter = new QFilter("entryentity.isshow", "=", "1");
        return ruleFilter;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("SaveConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Cancel.equals(event.getResult())) {
                this.getView().getParentView().getPageCache().put("isToPermission","0");
            } else {
                this.getView().getParentView().getPageCache().put("isToPermission","1");
            }
            this.getView().getPageCache().put("againClick","1");
            this.getView().invokeOperation("save");
        }
    }


}
