/*
 * Drives the list of interview objects still waiting for an interview within one interview
 * activity, whose id arrives as the form's custom parameter "interact". The list filter limits
 * rows to that activity and to the JOINED interview status. Packaging fills the dynamic
 * "ruflowinfo" column from a map that is loaded once per page. Operations are vetted in
 * beforeDoOperation (permission, stale selection, activity status, delete confirmation) and
 * carried out in afterDoOperation, or in closedCallBack for dialogs and background tasks. Every
 * action re-reads the selected objects by primary key from the database instead of trusting the
 * row data on the page.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.task.AddInterObjTask;
import kd.opmc.epa.business.task.StartInterviewTask;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;

/**
 * @Description 待面谈的面谈对象列表插件
 */
public class ToBeInterviewObjList extends InterviewObjBaseList {
    //构建如下map,key是objid,value是流程信息txt
    private Map<Long, String> OBJ_FLOWINFO_MAP = new HashMap<>(16);


    private final String[] NAMES = {"epa_actins", "epa_interins", "epa_signatureins"};
    private final Long[] IDS = {12L, 13L, 14L};
    /**
     * One key shared by three places: the operation checked in beforeDoOperation and run in
     * afterDoOperation, the callback id handed to the dispatched start task, and the matching case
     * in closedCallBack that reads the task result.
     */
    private static final String START_UP = "startup";

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        // The base class runs first so its page preparation is complete before the flow-info
        // lookup below.
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // The list model reports whether the user ticked "select all"; that flag is read here to
        // decide whether to skip the lookup.
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();

        // When the page is empty or all rows are selected, no lookup is made, so the map keeps
        // what an earlier page loaded. Rows whose id is not in it format as null.
        if (!pageData.isEmpty() && !selectedAllRows) {
            // Collects the ids of only the rows on the current page, so one batch call covers them
            // instead of one call per row in packageData.
            List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            InterviewObjApplication INTERVIEW_OBJ_APPLICATION = new InterviewObjApplication();
            OBJ_FLOWINFO_MAP = INTERVIEW_OBJ_APPLICATION.getFlowInfoByObjIds(actObjIds);
        }
    }

    /**
     * Only the dynamic text column keyed "ruflowinfo" is formatted here; every other column is
     * left as the base data provides it.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if ("ruflowinfo".equals(columnDesc.getKey())) {
                setRuFlowInfoValue(evt);
            }
        }
    }

    /**
     * Reads the row id and looks it up in the map from beforePackageData. A null row or a zero id
     * leaves the cell unchanged, and an id missing from the map sets a null display value.
     */
    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        //当前行数据
        DynamicObject actEvalObj = dataEvent.getRowData();
        if (actEvalObj != null) {
            long objId = actEvalObj.getLong("id");
            if (objId != 0) {
                String ruFlowInfo = OBJ_FLOWINFO_MAP.get(objId);
                dataEvent.setFormatValue(ruFlowInfo);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The permission check comes before any operation-specific logic, so a user without
        // interview-process permission has every operation of this list cancelled.
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            args.setCancel(true);
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The activity id comes from the form's show parameter, the same value setFilter uses, so
        // the checks below always refer to the activity whose objects are listed.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        InterviewActivityConfDomainService ACTIVITY_CONF_DOMAIN_SERVICE = new InterviewActivityConfDomainService();
        switch (operateKey) {
            case "changeprocess":
                // Re-queries the selected objects; an empty result cancels the switch silently.
                DynamicObject[] evaluationObjects = this.getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjects)) {
                    args.setCancel(true);
                    return;
                }
                // The overload taking the array reuses the objects just loaded, so the
                // stale-selection check needs no second query.
                if (!this.validateDateChange(evaluationObjects)) {
                    args.setCancel(true);
                    return;
                }
                // The first selected object whose activity status equals AssessStausEnum.Exited
                // stops the loop, shows the ToBeInterviewObjList_0 tip and cancels; later objects
                // are not checked.
                for (DynamicObject evaluationObj : evaluationObjects) {
                    String activityStatus = evaluationObj.getString("interact.activitystatus");
                    // 面谈活动状态为“已结束”时，不可执行
                    if (HRStringUtils.equals(activityStatus, AssessStausEnum.Exited.getStatus())) {
                        String errMsg = ResManager.loadKDString("\u9762\u8c08\u6d3b\u52a8\u5df2\u7ed3\u675f\u3002", "ToBeInterviewObjList_0", "opmc-epa-formplugin", new Object[0]);
                        this.getView().showTipNotification(errMsg);
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "addinterobj":
                // Loads the activity configuration. Status values "10" and "30" each show their
                // own error notification and return before the add dialog opens.
                DynamicObject dynamicObject = ACTIVITY_CONF_DOMAIN_SERVICE.queryOne(activityId);
                if ("10".equals(dynamicObject.get("activitystatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u9762\u8c08\u6d3b\u52a8\u72b6\u6001\u4e3a\u201c\u5f85\u6267\u884c\u201d\uff0c\u8bf7\u5148\u542f\u52a8\u3002", "ToBeInterviewObjList_1", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                if ("30".equals(dynamicObject.get("activitystatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u9762\u8c08\u6d3b\u52a8\u72b6\u6001\u4e3a\u201c\u5df2\u5b8c\u6210\u201d\uff0c\u4e0d\u652f\u6301\u6dfb\u52a0\u9762\u8c08\u5bf9\u8c61\u3002", "ToBeInterviewObjList_2", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                String caption = ResManager.loadKDString("\u6dfb\u52a0", "ToBeInterviewObjList_3", "opmc-epa-formplugin", new Object[0]);

                //打开添加面谈对象的F7列表
                ListShowParameter listShowParameter = this.openNormalF7("epa_addinterviewobj", caption);

                // The activity configuration holds a multi-value collection "activityids"; each
                // entry's "fbasedataid_id" becomes one value of the "activity in" condition.
                DynamicObjectCollection activitys = dynamicObject.getDynamicObjectCollection("activityids");

                Long[] activityIds = activitys.stream().map(dy -> dy.getLong("fbasedataid_id")).toArray(Long[]::new);
                listShowParameter.getListFilterParameter().setFilter(new QFilter("activity", "in", activityIds));

                // Ids of the assessment objects already attached to this interview activity feed
                // the "not in" condition. For example, if the activity already holds evaluation
                // objects 7 and 9, the condition is id not in (7, 9).
                Long[] evalobj = getCurInterActEval(activityId);
                QFilter filter = new QFilter("id", "not in", evalobj);
                listShowParameter.getListFilterParameter().getQFilters().add(filter);

                //排除考核状态为“40”的考核对象
                QFilter filter1 = new QFilter("assessstaus", "!=", "40");
                listShowParameter.getListFilterParameter().getQFilters().add(filter1);

                // Replaces the "addinterobj" callback set inside openNormalF7, so the user's
                // selection comes back to closedCallBack under the action id "add".
                CloseCallBack closeCallBack = new CloseCallBack(this, "add");
                listShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(listShowParameter);
                break;
            case "delinerobj":
                //删除面谈对象校验
                validateForDelInterObj(args);
                break;
            // Starting only re-checks that the selection is still current; the background start
            // task is dispatched in afterDoOperation.
            case START_UP:
                if (!validateDateChange()) {
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * pop弹框点击“是”后回调
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only a Yes answer on the "delinerobj" confirm box acts. It stores a flag in the page
        // cache and invokes the operation again, and on that second pass validateForDelInterObj
        // finds the flag and lets the deletion run.
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if (MessageBoxResult.Yes.equals(result) && "delinerobj".equals(callBackId)) {
            this.getPageCache().put("delinerobj", "true");
            this.getView().invokeOperation("delinerobj");
        }
    }

    /**
     * 删除面谈对象之前的校验
     */
    private void validateForDelInterObj(BeforeDoOperationEventArgs args) {
        // The stale-selection check runs before the confirm box, so a changed page is refreshed
        // instead of asking about rows that are gone.
        if (!this.validateDateChange()) {
            args.setCancel(true);
            return;
        }

        // 尚未确认删除时，取消本次操作并弹出确认框
        if (HRStringUtils.isEmpty(this.getPageCache().get("delinerobj"))) {
            args.setCancel(true);

            String msg = ResManager.loadKDString("\u6240\u9009\u4e2d\u7684\u9762\u8c08\u5bf9\u8c61\u5c06\u88ab\u5220\u9664\uff0c\u786e\u5b9a\u5220\u9664\uff1f", "ToBeInterviewObjList_4", "opmc-epa-formplugin", new Object[0]);
            //点击是之后把当前的操作标识传递（把delinerobj作为callBackId传递过去）
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delinerobj", this));
        }
    }

    /**
     * 重新校验页面选中的面谈对象数据，是否被其他人操作对象数据
     */
    private boolean validateDateChange() {
        // Compares the selected primary keys with the ids of the objects re-read from the
        // database. For example, with rows 101 and 102 selected, if the query returns only 101,
        // then 102 is missing: the ToBeInterviewObjList_5 tip is shown, the list is refreshed and
        // false is returned.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);

        // Queries the selection afresh; callers that already hold the objects use the overload
        // below instead.
        DynamicObject[] evaluationObjects = this.getEvaluationObjects();
        Set<Long> interIds = Arrays.stream(evaluationObjects).map(row -> row.getLong("id")).collect(Collectors.toSet());

        for (Long id : evalObjectIdList) {
            if (!interIds.contains(id)) {
                String msg = ResManager.loadKDString("\u9875\u9762\u6570\u636e\u5df2\u53d8\u66f4\uff0c\u9875\u9762\u5237\u65b0\u540e\u91cd\u65b0\u64cd\u4f5c\u3002", "ToBeInterviewObjList_5", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                this.getView().invokeOperation("refresh");
                return false;
            }
        }

        return true;
    }

    /**
     * 重新校验页面选中的面谈对象数据，是否被其他人操作对象数据
     */
    private boolean validateDateChange(DynamicObject[] evaluationObjects) {
        // Same comparison as the no-argument version, but against objects the caller already
        // loaded, so selection and query stay consistent within one operation.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        Set<Long> interIds = Arrays.stream(evaluationObjects).map(row -> row.getLong("id")).collect(Collectors.toSet());

        for (Long id : evalObjectIdList) {
            if (!interIds.contains(id)) {
                String msg = ResManager.loadKDString("\u9875\u9762\u6570\u636e\u5df2\u53d8\u66f4\uff0c\u9875\u9762\u5237\u65b0\u540e\u91cd\u65b0\u64cd\u4f5c\u3002", "ToBeInterviewObjList_5", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                this.getView().invokeOperation("refresh");
                return false;
            }
        }

        return true;
    }

    /**
     * 获取面谈对象数据
     *
     * @return
     */
    private DynamicObject[] getEvaluationObjects() {
        // Every selected primary key is turned into a long through its string form, so both Long
        // and String keys work; a non-numeric key would throw NumberFormatException.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        //之前选中的行主键数据
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);

        // This field list fixes what callers can read and what a later save writes back.
        // changeAssessGroupFLow sets interflow, interflowins, modifier and modifytime, all of
        // which are listed here.
        String selectFile = "interact, perffile, interflow, interflowins, person, perforg, adminorg, perfworkflow, interstatus, interact.adminorg, interact.perfworkflow, interact.activitystatus, empposrel, modifier, modifytime";
        InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = new InterviewObjEntityService();
        //获取勾选的面谈对象信息
        return INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById(selectFile, Arrays.asList(evalObjectIdList));
    }

    /**
     * Builds, but does not show, a modal lookup list on the generic "bos_listf7" form that lists
     * the given bill form at 960 by 580; the caller adds filters and shows it.
     */
    private ListShowParameter openNormalF7(String formId, String caption) {
        //打开列表界面
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId(formId);
        listShowParameter.setCaption(caption);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addinterobj"));
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // Lookup mode makes the list return the selected rows as the close callback's data;
        // closedCallBack casts that data to ListSelectedRowCollection.
        listShowParameter.setLookUp(true);
        Map<String, String> dqmap = new HashMap<>();
        // Asks the hrcs IHRCSDataPermissionService for a data-rule filter for the current user.
        // When one is returned, its property is set to "affiliateadminorg" and it is added to the
        // list filter.
        QFilter activityFliter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRule", new Object[]{RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "epa_actevalobj", "47150e89000000ac", dqmap});

        if (activityFliter != null) {
            activityFliter.__setProperty("affiliateadminorg");
            listShowParameter.getListFilterParameter().getQFilters().add(activityFliter);

        }
        return listShowParameter;
    }

    /**
     * 获取当前面谈活动下已存在的面谈对象对应的考核对象
     *
     * @param activityId
     * @return
     */
    private Long[] getCurInterActEval(Long activityId) {
        // Loads the interview objects of the activity and maps each one to its "evalobj.id",
        // giving the assessment objects already taken.
        InterviewObjDomainService interviewObjDomainService = new InterviewObjDomainService();
        DynamicObject[] dynamicObjects = interviewObjDomainService.queryInterObj(activityId);
        List<Long> evalobj = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("evalobj.id")).collect(Collectors.toList());
        return evalobj.toArray(new Long[0]);
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // 添加方案查询过滤条件
        List<QFilter> qFilters = filterEvent.getQFilters();
        // Scheme-search conditions are added to the same list the platform applies, before the
        // base class adds its own.
        InterviewSchemeSearchUtils.assembleSchemeSearchFilter(qFilters);
        super.setFilter(filterEvent);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        // Added after super, this condition always applies: only objects of the current activity
        // whose interstatus is JOINED are listed.
        QFilter statusFilter = new QFilter("interact", "=", activityId).and("interstatus", "=", InterStatusEnum.JOINED.getStatus());
        qFilters.add(statusFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "changeprocess":
                // The selection is re-read because afterDoOperation runs as a separate step after
                // the operation.
                DynamicObject[] evaluationObjectList = this.getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjectList)) {
                    return;
                }

                // The workflow is taken from the first object's activity. All listed rows share
                // one activity because setFilter limits them to "interact".
                DynamicObject activityDy = evaluationObjectList[0].getDynamicObject("interact");
                long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
                this.showAssFlowPage(perfWorkFlowId);
                break;
            case START_UP:
                Map<String, Object> params = new HashMap<>(16);
                ListSelectedRowCollection selectedRows = this.getSelectedRows();

                // An empty selection stops here with the ToBeInterviewObjList_6 tip, before
                // anything is serialized or dispatched.
                if (selectedRows.getPrimaryKeyValues().length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "ToBeInterviewObjList_6", "opmc-epa-business", new Object[0]));
                    return;
                }
                // The raw primary-key array is serialized to Base64 under "inteObjs", the
                // parameter handed to StartInterviewTask.
                params.put("inteObjs", SerializationUtils.serializeToBase64(selectedRows.getPrimaryKeyValues()));
                // Runs StartInterviewTask in the background. The final argument, START_UP, is the
                // action id closedCallBack later switches on, which leads to taskCallBackStartUp.
                DispatchUtil.dispatch(this, params, StartInterviewTask.class.getName(),
                        ResManager.loadKDString("\u542f\u52a8\u9762\u8c08", "ToBeInterviewObjList_7", "opmc-epa-formplugin", new Object[0]), true, START_UP);
                break;
            case "setinterviewer":
                this.showSetInterviewPage();
                break;
            // After deletion the confirm flag is removed, so the next delete asks for confirmation
            // again.
            case "delinerobj":
                this.delInterObj();
                this.getView().getPageCache().remove("delinerobj");
                break;
        }

    }


    /**
     * 删除面谈对象
     */
    private void delInterObj() {
        // Splits the selection into JOINED objects, which are deleted, and others, each of which
        // adds an error line with the performance file's name and bill number.
        DynamicObject[] evaluationObjects = this.getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }

        List<String> errorMsg = new ArrayList<>(16);
        List<DynamicObject> statusSuccessObj = Lists.newArrayList();

        for (DynamicObject evaluationObj : evaluationObjects) {
            String interStatus = evaluationObj.getString("interstatus");

            //当前状态不在“待面谈”状态
            if (!HRStringUtils.equals(InterStatusEnum.JOINED.getStatus(), interStatus)) {
                errorMsg.add(ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5df2\u5728\u201c\u9762\u8c08\u4e2d\u201d\uff0c\u4e0d\u652f\u6301\u5220\u9664\u3002", "ToBeInterviewObjList_8", "opmc-epa-formplugin",
                        new Object[]{evaluationObj.getString("perffile.name"), evaluationObj.getString("perffile.billno")}));
            } else {
                statusSuccessObj.add(evaluationObj);
            }
        }

        // Deletion is skipped when no object qualifies; the messages below still report the
        // result.
        if (statusSuccessObj.size() > 0) {
            InterviewObjApplication INTERVIEW_OBJ_APPLICATION = new InterviewObjApplication();
            INTERVIEW_OBJ_APPLICATION.deleteInterObj(statusSuccessObj.toArray(new DynamicObject[0]));
        }

        // A single selection gets a short notification. Otherwise a summary is shown: for example,
        // with 3 selected and 1 not JOINED, the title counts 3, 2 and 1 and the body holds that
        // one error line.
        if (evaluationObjects.length == 1) {
            if (statusSuccessObj.size() == 1) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f\u3002", "ToBeInterviewObjList_9", "opmc-epa-formplugin", new Object[0]));
            } else if (errorMsg.size() == 1) {
                this.getView().showErrorNotification(errorMsg.get(0));
            }
        } else {
            String title = ResManager.loadKDString("\u6570\u636e\u603b\u6761\u6570\uff1a{0}\uff0c\u5220\u9664\u6210\u529f\uff1a{1}\uff0c\u5931\u8d25\uff1a{2}\u3002", "ToBeInterviewObjList_10", "opmc-epa-formplugin",
                    new Object[]{evaluationObjects.length, statusSuccessObj.size(), errorMsg.size()});
            String msg = String.join("\n", errorMsg);
            this.getView().showMessage(title, msg, MessageTypes.Default);
        }

        // The list is refreshed in every case, so deleted rows disappear even after a partial
        // failure.
        this.getView().invokeOperation("refresh");
    }


    // 打开面谈负责人配置页面
    private void showSetInterviewPage() {
        // Opens the handler settings form in a new main tab, passing the activity id under
        // "interact".
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_intersethandler");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        // Building the page id from the form id plus the activity id gives each activity its own
        // page id for this form.
        baseShowParameter.setPageId("epa_intersethandler" + activityId.toString());
        baseShowParameter.setCustomParam("interact", activityId);

        this.getView().showForm(baseShowParameter);
    }

    /**
     * Opens the flow-switch dialog for the given workflow. Its return data comes back to
     * closedCallBack under "epa_changeassgroupflow".
     */
    private void showAssFlowPage(long perfWorkFlowId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_changeinterview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("perfWorkFlowId", perfWorkFlowId);
        parameter.setCloseCallBack(new CloseCallBack(this, "epa_changeassgroupflow"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without returning data, such as on cancel, ends here with nothing done.
        if (returnData == null) {
            return;
        }
        // Non-map return data becomes an empty map. The "add" case does not use it and reads
        // returnData directly instead.
        Map<String, Object> returnMap = this.getReturnMap(returnData);

        // Permission is checked again because this callback runs after the dialog or task returns,
        // separate from beforeDoOperation.
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            return;
        }
        switch (actionId) {
            case "epa_changeassgroupflow":
                this.changeAssessGroupFLow(returnMap);
                break;
            case START_UP:
                this.taskCallBackStartUp(returnMap);
                break;

            case "add":
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;

                Map<String, Object> params = new HashMap<>(16);
                // Each selected row's primary key goes into a Long array, so every key must be a
                // Long; any other type would throw ArrayStoreException.
                params.put("evalobjlist", listSelectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(Long[]::new));
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
                params.put("activity", activityId);
                // Dispatches AddInterObjTask with the chosen assessment object ids and the
                // activity. Its callback id "addinterobj" matches the case below, which passes the
                // result on to taskCallBack.
                DispatchUtil.dispatch(this, params, AddInterObjTask.class.getName(),
                        ResManager.loadKDString("\u6dfb\u52a0\u9762\u8c08\u5bf9\u8c61", "ToBeInterviewObjList_12", "opmc-epa-formplugin", new Object[0]), true, "addinterobj");
                break;
            case "addinterobj":
                this.taskCallBack(returnMap, "unifieddist");
                break;
        }
    }

    // 启动面谈 任务回调
    private void taskCallBackStartUp(Map<String, Object> returnMap) {
        // Returns without any message while the task is still running or its result is missing or
        // blank; only a finished task with data is reported.
        if (!returnMap.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String) returnMap.get("taskinfo");
        if (StringUtils.isBlank(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        String data = taskInfo.getData();
        if (HRStringUtils.isEmpty(data)) {
            return;
        }

        // The task result carries a code "issuccess": "0" shows a success notification, "1" shows
        // item1 as the title and item2 as the body from "data", and "2" opens "epa_check_show"
        // with a download url and the opKey from the result.
        JSONObject resultDate = JSONObject.parseObject(data);
        if (!ObjectUtils.isEmpty(resultDate)) {
            JSONObject message = (JSONObject) resultDate.get("data");
            String issuccess = (String) resultDate.get("issuccess");
            if ("0".equals(issuccess)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5168\u90e8\u542f\u52a8\u6210\u529f\u3002", "TobeFormulateList_20", "opmc-epa-formplugin", new Object[0]));
            } else if ("1".equals(issuccess)) {
                this.getView().showMessage(String.valueOf(message.get("item1")), String.valueOf(message.get("item2")), MessageTypes.Default);
            } else if ("2".equals(issuccess)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_check_show");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                String exporturl = (String) resultDate.get("downloadurl");
                showParameter.setCustomParam("downloadurl", exporturl);
                showParameter.setCustomParam("opKey", resultDate.get("opKey"));
                this.getView().showForm(showParameter);
            }
            // Any non-empty result refreshes the list, whatever the code was.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Same decoding as taskCallBackStartUp, for the add task. Code "1" reads "title" and "errinfo"
     * directly from the result, and code "2" passes a fixed opKey of "addinterobj".
     */
    private void taskCallBack(Map<String, Object> returnMap, String type) {
        if (!returnMap.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String) returnMap.get("taskinfo");
        if (StringUtils.isBlank(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        String data = taskInfo.getData();
        if (HRStringUtils.isEmpty(data)) {
            return;
        }

        JSONObject resultDate = JSONObject.parseObject(data);
        if (!ObjectUtils.isEmpty(resultDate)) {
            String issuccess = (String) resultDate.get("issuccess");
            if ("0".equals(issuccess)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5168\u90e8\u6210\u529f\u3002", "ToBeInterviewObjList_13", "opmc-epa-formplugin", new Object[0]));
            } else if ("1".equals(issuccess)) {
                this.getView().showMessage(resultDate.getString("title"), resultDate.getString("errinfo"), MessageTypes.Default);
            } else if ("2".equals(issuccess)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_check_show");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                String exporturl = (String) resultDate.get("downloadurl");
                showParameter.setCustomParam("downloadurl", exporturl);
                showParameter.setCustomParam("opKey", "addinterobj");
                this.getView().showForm(showParameter);
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Lets callers treat every return type as a map; anything that is not a Map yields a new empty
     * map instead of null.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            return result;
        } else {
            return new HashMap<>(16);
        }
    }

    // 切换面谈流程
    private void changeAssessGroupFLow(Map<String, Object> returnMap) {
        // Applies the flow chosen in the switch dialog to the selected objects that are still
        // JOINED and saves them; others are reported as errors.
        DynamicObject[] evaluationObjects = this.getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }

        // Takes the first value of the returned map as the flow id, so the dialog is expected to
        // return a non-empty map whose first value is a Long.
        Long flowVid = (Long) returnMap.values().toArray()[0];
        List<String> errorMsg = new ArrayList<>(16);
        List<DynamicObject> statusSuccessObj = Lists.newArrayList();

        //校验选中参与对象的状态是否为“待面谈”
        for (DynamicObject evaluationObj : evaluationObjects) {
            String interStatus = evaluationObj.getString("interstatus");
            //当前选中的考核对象不在“待面谈”状态下
            if (!HRStringUtils.equals(interStatus, InterStatusEnum.JOINED.getStatus())) {
                errorMsg.add(ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5df2\u4e0d\u5728\u201c\u5f85\u9762\u8c08\u201d\uff0c\u4e0d\u652f\u6301\u5207\u6362\u9762\u8c08\u6d41\u7a0b\u3002", "ToBeInterviewObjList_14", "opmc-epa-formplugin",
                        new Object[]{evaluationObj.getString("perffile.name"), evaluationObj.getString("perffile.billno")}));
            } else {
                statusSuccessObj.add(evaluationObj);
            }
        }

        //批量创建流程实例并更新面谈流程、面谈流程实例
        Map<Long, Long> objRefProInstMap = InterViewObjUtils.preCreateProcessInstance(statusSuccessObj.toArray(new DynamicObject[0]), flowVid);

        // Only JOINED objects for which preCreateProcessInstance returned an instance id are added
        // to successObj; they get the new flow, the instance, the current user as modifier and
        // the shared timestamp.
        List<DynamicObject> successObj = new ArrayList<>(16);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject evaluationObj : statusSuccessObj) {
            Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
            if (!ObjectUtils.isEmpty(formulateFlowId)) {
                evaluationObj.set("interflow", flowVid);
                evaluationObj.set("interflowins", formulateFlowId);

                // 切换流程 更新修改人、修改时间
                evaluationObj.set("modifier", userId);
                evaluationObj.set("modifytime", date);

                successObj.add(evaluationObj);
            }
        }

        //保存最新的考核对象数据
        if (successObj.size() > 0) {
            // The save writes back the objects loaded by getEvaluationObjects, whose field list
            // includes everything set above.
            InterviewObjEntityService interviewObjEntityService = new InterviewObjEntityService();
            interviewObjEntityService.save(successObj.toArray(new DynamicObject[0]));
        }

        // Reports the result as in delInterObj: one notification for a single selection, or a
        // summary with total, switched and failed counts.
        if (evaluationObjects.length == 1) {
            if (successObj.size() == 1) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5207\u6362\u6210\u529f", "ToBeInterviewObjList_15", "opmc-epa-formplugin", new Object[0]));
            }
            if (errorMsg.size() == 1) {
                this.getView().showErrorNotification(errorMsg.get(0));
            }
        } else {
            String title = ResManager.loadKDString("\u6570\u636e\u603b\u6761\u6570\uff1a{0}\uff0c\u5207\u6362\u6d41\u7a0b\u6210\u529f\uff1a{1}\uff0c\u5931\u8d25\uff1a{2}\u3002", "ToBeInterviewObjList_16", "opmc-epa-formplugin",
                    new Object[]{evaluationObjects.length, successObj.size(), errorMsg.size()});
            String msg = String.join("\n", errorMsg);
            this.getView().showMessage(title, msg, MessageTypes.Default);
        }

        // 刷新当前页面数据并同步父页面
        IFormView parentView = this.getView().getParentView();

        // The list refreshes first; then pending actions are sent from this view to the parent and
        // back, so the parent page reflects the change.
        this.getView().invokeOperation("refresh");

        parentView.sendFormAction(this.getView());
        this.getView().sendFormAction(parentView);


    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Scheme-search filtering is applied to the F7 selection before the base class handles the
        // event.
        InterviewSchemeSearchUtils.filterF7Select(getView(), args);
        super.filterContainerBeforeF7Select(args);
    }
}
