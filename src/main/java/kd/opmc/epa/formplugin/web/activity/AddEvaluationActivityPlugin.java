/*
 * Drives a small dialog where the user picks a year, an assessment scheme, and then either an
 * execution plan (radio value "1") or an existing activity plus a period tag, and sends the chosen
 * ids back to the parent view. registerListener attaches one F7 listener to four lookup fields,
 * and beforeF7Select narrows each lookup by scheme, year, periods already used and the
 * organisations the user may access. propertyChanged clears and enables dependent fields whenever
 * the field they depend on changes. On "donothing_ok", beforeDoOperation checks for duplicate
 * activities and out-of-range periods and can cancel the operation; afterDoOperation returns a map
 * to the parent only when the operation succeeded.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;

/**
 * 添加考核活动小窗口界面
 */
public class AddEvaluationActivityPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    /**
     * 期间
     */
    public static final String TIMETAG = "timetag";
    private static final Log LOG = LogFactory.getLog(AddEvaluationActivityPlugin.class);
    /**
     * Its Date value supplies the year used to filter execution plans, to build the period string
     * "year + period tag name", and the "year" entry of the returned map.
     */
    private static final String DATE_FIELD = "datefield";    //年度字段


    /**
     * 注册方法
     *
     * @param e event
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // All four lookups share this plugin as their listener, so beforeF7Select tells them apart
        // by the property name carried in the event.
        BasedataEdit executeScheme = this.getControl("executescheme");
        executeScheme.addBeforeF7SelectListener(this);

        BasedataEdit scheme = this.getControl("scheme");
        scheme.addBeforeF7SelectListener(this);

        BasedataEdit activity = this.getControl("activity");
        activity.addBeforeF7SelectListener(this);

        BasedataEdit timetag = this.getControl(TIMETAG);
        timetag.addBeforeF7SelectListener(this);
    }


    /**
     * 初始化时用户操作
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //方案为空则两个字段不可用
        if (getModel().getValue("scheme") == null) {
            // The execution plan and activity lookups both filter on the chosen scheme's id, and
            // fall back to scheme id 0 when none is set, so they stay disabled here until
            // propertyChanged sees a scheme value.
            getView().setEnable(false, new String[]{"executescheme", "activity"});
        }

        // Radio value "1" shows only the execution plan field; any other value, including null,
        // shows the activity and period fields instead. The radiogroupfield branch of
        // propertyChanged repeats this toggling, so the first display and later changes behave the
        // same.
        String radioValue = (String) getModel().getValue("radiogroupfield");
        boolean visible = HRStringUtils.equals(radioValue, "1");
        getView().setVisible(visible, new String[]{"executescheme"});
        getView().setVisible(!visible, new String[]{"activity", "timetag"});
        // The three controls are refreshed so that the visibility just set is applied to the view.
        getView().updateView("executescheme");
        getView().updateView("activity");
        getView().updateView("timetag");
    }


    /**
     * 字段联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);

        // Despite its variable name, this holds the key of whichever field changed, and it selects
        // one of the branches below.
        String dateField = e.getProperty().getName();

        //年度
        if (DATE_FIELD.equals(dateField)) {
            // Only the first change row is read, so this logic assumes a single changed value for
            // a header field.
            ChangeData[] changeSet = e.getChangeSet();
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();

            //执行计划
            if (oldValue == null) {
                // The first year entered (old value null) only enables the plan lookup. Any change
                // from an existing year clears both plan and period, because their candidates
                // depend on the year, e.g. changing 2023 to 2024 empties executescheme and
                // timetag.
                getView().setEnable(true, new String[]{"executescheme"});
            } else {
                getModel().setValue("executescheme", null);
                getModel().setValue("timetag", null);
            }
            // Clearing the year disables plan and period, so they cannot be picked without a year.
            if (newValue == null) {
                getView().setEnable(false, new String[]{"executescheme", "timetag"});
            }

        }

        if ("scheme".equals(dateField)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            // The plan and activity lookups filter by scheme, so they are enabled on the first
            // scheme choice and cleared when the scheme changes.
            if (oldValue == null) {
                getView().setEnable(true, new String[]{"executescheme"});
                getView().setEnable(true, new String[]{"activity"});
            } else {

                getModel().setValue("executescheme", null);
                getModel().setValue("activity", null);
            }
            if (newValue == null) {

                getView().setEnable(false, new String[]{"executescheme"});
                getView().setEnable(false, new String[]{"activity"});
            } else if (!newValue.equals(oldValue)) {
                // This also runs when the first scheme is chosen (old value null, new value not
                // equal), so plan and activity always start empty for a newly chosen scheme.
                getModel().setValue("executescheme", null);
                getModel().setValue("activity", null);
            }
        }

        if ("radiogroupfield".equals(dateField)) {
            ChangeData[] changeSet = e.getChangeSet();
            String radioValue = (String) changeSet[0].getNewValue();
            boolean visible = HRStringUtils.equals(radioValue, "1");
            getView().setVisible(visible, new String[]{"executescheme"});
            getView().setVisible(!visible, new String[]{"activity", "timetag"});
            // The period is enabled only while an activity is chosen, because its lookup is built
            // from that activity's execution plan.
            getView().setEnable(getModel().getValue("activity") != null, new String[]{TIMETAG});
            getView().updateView("executescheme");
            getView().updateView("activity");
            getView().updateView("timetag");

        }

        // The same enable/clear pattern used for scheme is applied here, with the period tag as
        // the only dependent field.
        if ("activity".equals(dateField)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            if (oldValue == null) {
                getView().setEnable(true, new String[]{TIMETAG});
            } else {
                getModel().setValue(TIMETAG, null);
            }
            if (newValue == null) {
                getView().setEnable(false, new String[]{TIMETAG});
            } else if (!newValue.equals(oldValue)) {
                getModel().setValue(TIMETAG, null);
            }
        }

    }


    /**
     * F7选择时用户操作
     *
     * @param event event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String name = event.getProperty().getName();

        // The year is read once. When it is null, the year-based plan id restriction below is
        // skipped.
        Object dateField = getModel().getValue(DATE_FIELD);

        if ("executescheme".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            if (dateField != null) {
            //年度
            Date dateTime = getModel().getDataEntity().getDate(DATE_FIELD);
            // The year number of the chosen date, e.g. any date in 2024 gives 2024, is passed as
            // the string "2024" to find the records of that period.
            int year = HRDateTimeUtils.getYear(dateTime);

            AssessActivityApplicationService ASSESS_ACTIVITY_APP = new AssessActivityApplicationService();
            DynamicObjectCollection executeSchemeDynObjColl = ASSESS_ACTIVITY_APP
                    .queryExecuteSchemeByPeriod(String.valueOf(year));
            // The plan ids referenced by that period's records are collected, and those plans are
            // then loaded together with their scheme start and end years.
            List<Long> executedSchemeIdList = executeSchemeDynObjColl.stream().map(
                    dynObj -> dynObj.getLong("executescheme.id")).collect(Collectors.toList());
            DynamicObject[] executeSchemeArr = ASSESS_ACTIVITY_APP
                    .queryAssessSchemeArr(executedSchemeIdList);
            Set<Long> executeSchemeIdSet = new HashSet<>(executeSchemeArr.length);
            // Each plan that has a scheme keeps its id when the chosen date is on or after
            // scheme.startyear, if any, and on or before scheme.endyear, if any. Plans
            // without a scheme are never added.
            for (DynamicObject executeSchemeDynObj : executeSchemeArr) {
                if (executeSchemeDynObj.getDynamicObject("scheme") != null) {
                    Date startYear = executeSchemeDynObj.getDate("scheme.startyear");
                    Date endYear = executeSchemeDynObj.getDate("scheme.endyear");
                    if ((startYear == null || dateTime.compareTo(startYear) >= 0)
                            && (endYear == null || dateTime.compareTo(endYear) <= 0)) {
                        executeSchemeIdSet.add(executeSchemeDynObj.getLong("id"));
                    }
                }
            }
            // The lookup is limited to the collected ids when a year is set, and to the chosen
            // scheme; when no scheme is set, the filter uses scheme id 0.
            listFilterParameter.getQFilters().add(new QFilter("id", "in", executeSchemeIdSet));
            }
            if (getModel().getValue("scheme") != null) {
                listFilterParameter.getQFilters().add(new QFilter("scheme.id", "=", ((DynamicObject) getModel().getValue("scheme")).getLong("id")));
            } else {
                listFilterParameter.getQFilters().add(new QFilter("scheme.id", "=", 0L));
            }
            // Asks which organisations the current user may access for epa_activity under that
            // entity's organisation view scheme. Unless the user has all organisations, the plans
            // are limited to those whose scheme belongs to one of them.
            String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
            String orgViewScheme = PermCommonUtil.getPermOrgViewScheme("epa_activity");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                    RequestContext.get().getCurrUserId(), orgViewScheme, appId,
                    "epa_activity", "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                listFilterParameter.getQFilters().add(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
            }
        }

        if ("scheme".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();

            String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
            // Runs the same permission lookup with a fixed view-scheme argument, here filtering
            // schemes by their own org field.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                    RequestContext.get().getCurrUserId(), "36", appId,
                    "epa_activity", "47150e89000000ac");
            if (!result.hasAllOrgPerm()) {
                listFilterParameter.setFilter(new QFilter("org", "in", result.getHasPermOrgs()));
            }
        }

        if ("activity".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            if (getModel().getValue("scheme") != null) {
                listFilterParameter.setFilter(new QFilter("scheme.id", "=", ((DynamicObject) getModel().getValue("scheme")).getLong("id")));
            } else {
                listFilterParameter.setFilter(new QFilter("scheme.id", "=", 0L));
            }
        }

        if (TIMETAG.equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            // The period lookup offers the period tags of every plan that shares the assessscope
            // of the selected activity's plan. It removes the tags already used by activities of
            // that scope whose period starts with the chosen year, e.g. like "2024%" for 2024.
            DynamicObject activity = getModel().getDataEntity().getDynamicObject("activity");
            if (activity != null) {
                Long excuteSchemeId = activity.getDynamicObject("executescheme").getLong("id");
                ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
                // The activity's plan is loaded by id, only to obtain its assessscope id, which
                // ties together all plans and activities checked below.
                DynamicObject excuteDyn = executeSchemeApplicationService.queryOne("assessscope.id", excuteSchemeId);
                DynamicObject[] allExecuteDyns = executeSchemeApplicationService
                        .query("timetag.id", new QFilter[]{new QFilter("assessscope.id", "=", excuteDyn.getLong("assessscope.id"))}, "");
                List<Long> timeTags = Arrays.stream(allExecuteDyns).map(data -> data.getLong("timetag.id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("executescheme.assessscope.id", "=", excuteDyn.getLong("assessscope.id"));
                Date dateTime = getModel().getDataEntity().getDate(DATE_FIELD);
                int year = HRDateTimeUtils.getYear(dateTime);
                qFilter.and(new QFilter("period", "like", year + "%"));
                DynamicObject[] activityDyns = new AssessActivityEntityService()
                        .query("executescheme.timetag.id", new QFilter[]{qFilter});
                List<Long> existTimeTags = Arrays.stream(activityDyns).map(data -> data.getLong("executescheme.timetag.id")).collect(Collectors.toList());

                listFilterParameter.getQFilters().add(new QFilter("id", "in", timeTags));
                listFilterParameter.getQFilters().add(new QFilter("id", "not in", existTimeTags));
            } else {
                // Without an activity, the period list is filtered to id 0.
                listFilterParameter.getQFilters().add(new QFilter("id", "=", 0L));
            }
        }
    }

    /**
     * 校验添加的考核活动是否存在于数据库
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only "donothing_ok" is validated. Each failed check shows a notification and cancels the
        // operation, so the success branch of afterDoOperation is not reached.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        AssessActivityApplicationService ASSESS_ACTIVITY_APP = new AssessActivityApplicationService();
        if ("donothing_ok".equals(operateKey)) {
            String radioValue = (String) getModel().getValue("radiogroupfield");
            // In plan mode, the operation is refused when activities already exist for the chosen
            // plan, and then a plan is required. Both checks run independently, so both messages
            // can appear together.
            if (HRStringUtils.equals(radioValue, "1")) {
                long executeSchemeId = (long) getModel().getDataEntity().getLong("executescheme.id");
                DynamicObject[] activityDynObjArr = ASSESS_ACTIVITY_APP.queryActivityBySchemeId(executeSchemeId);
                if (!HRArrayUtils.isEmpty(activityDynObjArr)) {
                    String errorNotification = String.format(
                            ResManager.loadKDString("考核执行计划“%s“已生成当前“考核周期”的考核活动，请检查后重试。", "AddEvaluationActivityPlugin_0", "opmc-epa-formplugin", new Object[0]),
                            getModel().getDataEntity().getString("executescheme.name"));
                    getView().showErrorNotification(errorNotification);
                    args.setCancel(true);
                }
                Object executeScheme = getModel().getDataEntity().get("executescheme");
                if (executeScheme == null) {
                    String tipNotificationMsg = ResManager.loadKDString("请填写“考核执行计划”。", "AddEvaluationActivityPlugin_1",
                            "opmc-epa-formplugin", new Object[0]);
                    getView().showTipNotification(tipNotificationMsg);
                    args.setCancel(true);
                }
            } else {
                // In activity mode, the period is the year joined to the period tag's name, e.g.
                // 2024 and a tag named "Q1" give "2024Q1". This value and the scheme id form the
                // duplicate filter.
                Date dateTime = getModel().getDataEntity().getDate(DATE_FIELD);
                int year = HRDateTimeUtils.getYear(dateTime);
                DynamicObject activity = getModel().getDataEntity().getDynamicObject("activity");
                // A missing activity ends validation at once, because every later step reads that
                // activity's execution plan.
                if (activity == null) {
                    String errorNotification = String.format(
                            ResManager.loadKDString("考核活动不存在，请重新选择。", "AddEvaluationActivityPlugin_21", "opmc-epa-formplugin", new Object[0]));
                    getView().showErrorNotification(errorNotification);
                    args.setCancel(true);
                    return;
                }
                String timeTag = getModel().getDataEntity().getDynamicObject(TIMETAG).getString("name");
                QFilter qFilter = new QFilter("period", "=", year + timeTag).and("scheme.id", "=", ((DynamicObject) getModel().getValue("scheme")).getLong("id"));
                Long excuteSchemeId = activity.getDynamicObject("executescheme").getLong("id");
                DynamicObject excuteDyn = new ExecuteSchemeApplicationService().queryOne("assessscope.id", excuteSchemeId);
                // The duplicate check is narrowed to the same assessscope. Any match cancels the
                // operation, and the message names the first match's plan.
                qFilter.and(new QFilter("executescheme.assessscope.id", "=", excuteDyn.getLong("assessscope.id")));
                DynamicObject[] activityDyns = new AssessActivityEntityService().query("executescheme.name,executescheme.timetag.id", new QFilter[]{qFilter});
                if (activityDyns.length > 0) {
                    String errorNotification = String.format(ResManager.loadKDString("考核执行计划“%s“已生成当前“考核周期”的考核活动，请检查后重试。",
                            "AddEvaluationActivityPlugin_0", "opmc-epa-formplugin", new Object[0]), (String) activityDyns[0].getString("executescheme.name"));
                    getView().showErrorNotification(errorNotification);
                    args.setCancel(true);
                }
                //查询方案是适用吧于该活动
                QFilter executeSchemeQfFiter = new QFilter(TIMETAG, "=", getModel().getDataEntity().getDynamicObject(TIMETAG).getLong("id"));
                executeSchemeQfFiter.and("assessscope.id", "=", excuteDyn.getLong("assessscope.id"));
                DynamicObject[] excuteDyns = new ExecuteSchemeApplicationService().query("id,scheme.startyear,scheme.endyear", new QFilter[]{executeSchemeQfFiter}, "");
                if (excuteDyns.length == 0) {
                    String errorNotification = String.format(
                            ResManager.loadKDString("%s-未生成考核执行计划。", "AddEvaluationActivityPlugin_20", "opmc-epa-formplugin", new Object[0]),
                            year + timeTag);

                    getView().showErrorNotification(errorNotification);
                    args.setCancel(true);
                } else {
                    // The range check compares years only: the operation is cancelled when the
                    // scheme's start year is after the activity year, or when an end year exists
                    // and is before it. E.g. start 2022, end 2023 and year 2024 gives 2023 < 2024,
                    // so it is cancelled.
                    int activityYear = HRDateTimeUtils.getYear(dateTime);
                    Date startYear = (Date) excuteDyns[0].getDate("scheme.startyear");
                    Date endYear = (Date) excuteDyns[0].getDate("scheme.endyear");

                    if (HRDateTimeUtils.getYear(startYear) > activityYear || (endYear != null && HRDateTimeUtils.getYear(endYear) < activityYear)) {
                        String errorNotification = String.format(
                                ResManager.loadKDString("%s-期间不在计划起始时间范围。", "AddEvaluationActivityPlugin_20", "opmc-epa-formplugin",
                                        new Object[0]),
                                year + timeTag);
                        getView().showErrorNotification(errorNotification);
                        args.setCancel(true);
                        return;
                    } else {
                        // The first matching plan is written into executescheme, so
                        // afterDoOperation returns that plan's id instead of whatever the field
                        // held before.
                        getModel().setValue("executescheme", excuteDyns[0]);
                    }
                }

            }

        }
    }

    /**
     * 将数据返回执考核执行计划列表界面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Data is returned only when the operation result exists and succeeded, so an operation
        // cancelled in beforeDoOperation returns nothing to the parent.
        if (operationResult != null && operationResult.isSuccess()) {
            String operateKey = args.getOperateKey();
            if ("donothing_ok".equals(operateKey)) {
                String radioValue = (String) getModel().getValue("radiogroupfield");
                // The map always carries the plan id and the raw year value. The activity id is
                // added only outside plan mode, where the activity field was visible and required.
                Map<String, Object> executeSchemeMap = new HashMap<>(16);
                executeSchemeMap.put("executescheme", getModel().getDataEntity().getLong("executescheme.id"));
                if (!HRStringUtils.equals(radioValue, "1")) {
                    executeSchemeMap.put("activity", getModel().getDataEntity().getLong("activity.id"));
                }
                executeSchemeMap.put("year", getModel().getDataEntity().get(DATE_FIELD));
                // The same map is both set as the parent's return data and pushed with
                // returnDataToParent.
                this.getView().getParentView().setReturnData(executeSchemeMap);
                this.getView().returnDataToParent(executeSchemeMap);
            }
        }
    }


}
