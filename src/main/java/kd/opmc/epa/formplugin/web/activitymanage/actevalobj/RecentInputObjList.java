/*
 * Lists performance files that were created after the activity, fall inside the organisation scope
 * of the activity's scheme and are not yet in the activity, and lets the user add the selected
 * ones. setFilter builds the list filter from the activity behind the parent view.
 * beforeDoOperation allows "joinact" only while the activity is executing. afterDoOperation
 * validates the selection, caches the accepted ids, writes the counts to the parent view and
 * dispatches an async task with action id perffileobj. closedCallBack reads those counts back when
 * that callback arrives, shows the summary, refreshes the views and clears the cached ids.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;
import kd.opmc.epa.business.task.ActivityAddActObjTask;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 *
 * <h3> 考核活动评估对象变化 Form Plugin</h3>
 */
public class RecentInputObjList extends HRDataBaseList {

    /**
     * Keys under which checkEvalObjectAndSave writes counts to the parent page cache and custom
     * params, and which closedCallBack reads back. Both sides use these constants, so the failed
     * key's string "faild_list" must match on both.
     */
    private static final String SUCCESS_LIST = "success_list";
    private static final String FAILED_LIST = "faild_list";
    /**
     * Action id given to the async dispatch. closedCallBack acts only on a callback that carries
     * this id.
     */
    private static final String ADD_PERFFILE_OBJ = "perffileobj";

    @Override
    public void setFilter(SetFilterEvent evt) {

        super.setFilter(evt);
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATIONSERVICE = new AssessActivityApplicationService();
        SchemeBaseInfoDomainService ASSESS_SCHEME_APPLICATION_SERVICE = new SchemeBaseInfoDomainService();
        List<QFilter> qFilters = evt.getQFilters();
        // The activity comes from the parent view's primary key, so this list only works when
        // opened from an activity form whose show parameter is a BaseShowParameter; otherwise the
        // cast throws.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATIONSERVICE.queryOne(pkId);
        // 已加入考核对象
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(activityDynObj);
        // The activity's scheme supplies the organisation scope used by orgFilter.
        long schemeId = activityDynObj.getLong("scheme.id");
        DynamicObject[] baseInfo = ASSESS_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        List<Long> orgIds = new ArrayList(10);
        // Only the first base-info record's org entries are read. When no record is returned,
        // orgIds stays empty.
        if (!ObjectUtils.isEmpty(baseInfo)) {
            DynamicObjectCollection orgs = baseInfo[0].getDynamicObjectCollection("orgentryentity");
            for (DynamicObject dy : orgs) {
                long id = dy.getDynamicObject("orgbasedata").getLong("id");
                // An entry flagged iscontainlower contributes every id getAllOrgIds returns for
                // it; otherwise it contributes only its own id. Ids repeated across entries stay
                // in the list.
                if (dy.getBoolean("iscontainlower")) {
                    List<Long> ids = ASSESS_SCHEME_APPLICATION_SERVICE.getAllOrgIds(id);
                    orgIds.addAll(ids);
                } else {
                    orgIds.add(id);
                }
            }
        }
        // 人员组织在绩效档案任职经历中
        QFilter orgFilter = new QFilter("affiliateadminorg.id", "in", orgIds);
        // A file is listed only if it is not already joined, was created strictly after the
        // activity's createtime, has archivesstatus "1" and has an affiliateadminorg in scope. The
        // filter is appended after whatever super.setFilter added.
        QFilter qFilter = new QFilter("id", "not in", joinedObjIds)
                .and(new QFilter("createtime", ">", activityDynObj.getDate("createtime"))).and("archivesstatus", "=", "1")
                .and(orgFilter);
        qFilters.add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // If the activity is not EXECUTING, an error notice is shown and setCancel cancels
        // joinact.
        if ("joinact".equals(operateKey)) {
            // Reads the activity id from the "activity" custom param, while the other handlers use
            // the parent's pkId, so both must name the same activity. The Long cast requires the
            // param to hold a Long.
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            // 活动
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
            String activityStatus = activityDynObj.getString("activitystatus");
            if (!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("状态为“执行中”的考核活动才能使用此功能。", "RecentInputObjList_2",
                        "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("joinact".equals(operateKey)) {
            // 考核活动
            AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATIONSERVICE = new AssessActivityApplicationService();
            BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
            Object pkId = showParameter.getPkId();
            // The activity is loaded again after the operation. A COMPLETED activity ends here
            // with an error, and nothing is validated or saved.
            DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATIONSERVICE.queryOne(pkId);
            String activityStatus = activityDynObj.getString("activitystatus");

            if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
                // showErrorNotification
                this.getView().showErrorNotification(ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "RecentInputObjList_0",
                        "opmc-epa-formplugin"));
                return;
            } else {
                // With no selected rows only a tip is shown.
                if (CollectionUtils.isEmpty(getSelectedRows())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecentInputObjList_1",
                            "opmc-epa-formplugin"));
                    return;
                }
                ArrayList<Long> perfFiles = new ArrayList<>();
                // Primary keys of the selected rows are performance file ids and are cast to Long.
                for (Object id : getSelectedRows().getPrimaryKeyValues()) {
                    perfFiles.add((Long)id);
                }
                PerffileApplicationService PERF_FILE_APPLICATION_SERVICE = new PerffileApplicationService();
                // Loads only the fields the checks and messages read: person name and number for
                // error lines, and archivesstatus for the stop check.
                DynamicObject[] perfFileDynObjArr = PERF_FILE_APPLICATION_SERVICE.getPerffileListByIds(
                        "person.name,person.number,startdate,enddate,archivesstatus", perfFiles);
                checkEvalObjectAndSave(perfFileDynObjArr, activityDynObj);
                // Refreshes the parent list and sends the action to the parent view so the refresh
                // reaches it. Every other operation key gets the same refresh in the else branch.
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (ADD_PERFFILE_OBJ.equals(closedCallBackEvent.getActionId())) {
            IFormView parentView = this.getView().getParentView();
            // The counts were stored as strings by checkEvalObjectAndSave. For example, 5 loaded
            // with 3 accepted gives failed 2 and the three-figure title; 0 failures picks the
            // two-figure title instead.
            Long failedCount = Long.parseLong((String)parentView.getPageCache().get(FAILED_LIST));
            String title = null;
            //有失败数据时，标题中同时展示失败条数
            if (failedCount > 0) {
                title = ResManager.loadKDString("总数据条数：{0}，添加成功：{1}，失败：{2}。",
                                "RecentInputObjList_3", "opmc-epa-formplugin",
                                parentView.getPageCache().get("all"),
                                parentView.getPageCache().get(SUCCESS_LIST),
                                parentView.getPageCache().get(FAILED_LIST));
            } else {
                title = ResManager.loadKDString("总数据条数：{0}，添加成功：{1}。",
                                "RecentInputObjList_4", "opmc-epa-formplugin",
                                parentView.getPageCache().get("all"),
                                parentView.getPageCache().get(SUCCESS_LIST));
            }

            // The newline-joined rejection lines become the message body under the summary title.
            parentView.showMessage(title, (String) parentView.getPageCache().get("errorMessage"), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            this.getView().getParentView().invokeOperation("refresh");
            // Clears both copies of existIds: this view's page cache and the distributed entry
            // keyed by activity id. This way the ids of this run are not left behind.
            this.getView().getPageCache().put("existIds", "");

            //清空缓存
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                    OpmcCacheUtils.getEPACacheKey("customRegion"));
            cache.put("existIds"+this.getView().getFormShowParameter().getCustomParam("activity"), "");
        }
    }


    /**
     * 校验绩效档案，校验通过的异步加入考核活动，失败的以描述形式展示在界面上
     * @param perfFileDynObjArr
     * @param currentActivity
     * @return 没有校验通过的档案且存在失败时返回false
     */
    private boolean checkEvalObjectAndSave(DynamicObject[] perfFileDynObjArr, DynamicObject currentActivity) {

        // Receives one line per rejected file from the record... helpers.
        StringBuilder errorMessage = new StringBuilder();

        // 非存在的考核对象
        DynamicObjectCollection successList = new DynamicObjectCollection();
        // 校验考核对象
        int fail = checkPerfFile(perfFileDynObjArr, currentActivity, errorMessage, successList);
        // 将校验通过的绩效档案id以JSON字符串存入缓存
        List<String> existPerfileIds = new ArrayList<>();
        // Ids of accepted files, as strings.
        successList.stream().forEach(data -> existPerfileIds.add(data.getString("id")));
        //存入缓存
        if (existPerfileIds.size() > 0) {
            // The accepted ids are serialised as a JSON array such as ["101","102"]. The array is
            // stored in this view's page cache and in the distributed cache under "existIds" plus
            // the activity id, with 600 passed as the timeout argument.
            String json = JSON.toJSONString(existPerfileIds);
            this.getView().getPageCache().put("existIds", json);
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                    OpmcCacheUtils.getEPACacheKey("customRegion"));
            cache.put("existIds"+this.getView().getFormShowParameter().getCustomParam("activity"), json, 600);
        }

        IFormView parentView = this.getView().getParentView();
        // The four summary values are stored as strings. They go to the parent page cache, read
        // later by closedCallBack, and to the parent's custom params, read by the immediate
        // message branch below.
        Map<String, String> result = new HashMap<>();
        result.put(SUCCESS_LIST, String.valueOf(successList.size()));
        result.put(FAILED_LIST, String.valueOf(fail));
        // "all" is the number of loaded files, which equals accepted plus failed.
        result.put("all", String.valueOf(perfFileDynObjArr.length));
        result.put("errorMessage", errorMessage.toString());

        this.getView().getParentView().getPageCache().put(result);
        parentView.getFormShowParameter().getCustomParams().putAll(result);
        // When any file passed, ActivityAddActObjTask receives activity_id and the list of
        // accepted Long ids. The summary waits until closedCallBack receives ADD_PERFFILE_OBJ.
        if (successList.size()!=0) {
            // 导入成功则调用异步任务保存考核对象
            Map<String, Object> params = new HashMap(16);
            params.put("activity_id", currentActivity.getLong("id"));
            params.put("success_list", successList.stream().map(data -> data.getLong("id")).collect(Collectors.toList()));
            ActivityDispatchUtils.dispatch(this, params, ActivityAddActObjTask.class.getName(),
                    ResManager.loadKDString("添加评估对象", "RecentInputObjList_9", "opmc-epa-formplugin"), true, ADD_PERFFILE_OBJ);
        } else if(fail > 0){
            // 展示信息
            String title = ResManager.loadKDString("总数据条数：{0}，添加成功：{1}，失败：{2}。",
                    "RecentInputObjList_3", "opmc-epa-formplugin",
                    parentView.getFormShowParameter().getCustomParam("all"),
                    parentView.getFormShowParameter().getCustomParam(SUCCESS_LIST),
                    parentView.getFormShowParameter().getCustomParam(FAILED_LIST));

            // Runs only when nothing passed but something failed: no task is dispatched, and the
            // summary is shown at once from the custom params. When the input is empty, both
            // counts are zero, no message is shown and the method returns true.
            parentView.showMessage(title, (String) parentView.getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
            return false;
        }
        return true;
    }

    /**
     * 校验绩效档案进行分类，其中分类标准：<br>
     * 1、如果已经存在该对象，记录到失败集合；<br>
     * 2、如果档案状态为停止考核，记录到失败集合；<br>
     * 3、其他档案，加入成功集合
     * @param perffiles 绩效档案
     * @param curActivityDynObj 考核活动
     * @param failReason         失败的原因
     * @param successList 已校验成功可入库的考核对象
     * @return 失败的个数
     */
    private int checkPerfFile(DynamicObject[] perffiles, DynamicObject curActivityDynObj,
                              StringBuilder failReason,
                              DynamicObjectCollection successList) {
        // Joined ids are queried again at check time, so files joined after the list was filtered
        // are also rejected.
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivityDynObj);
        curActivityDynObj.getDate("periodstartdate");
        curActivityDynObj.getDate("periodenddate");
        int fail = 0;

        // Each file gets exactly one outcome, checked in order: already joined first, then
        // archivesstatus "2". A joined file with status "2" therefore counts once, with the joined
        // message. For example, 3 files with one joined and one at status "2" return 2 and leave
        // one file in successList.
        for (DynamicObject object : perffiles) {
            long perfFileId = object.getLong("id");
            boolean joinedObj = joinedObjIds.contains(perfFileId);
            if (joinedObj) {
                // 如果已经存在，加到失败集合
                recordNotExistValidateMessage(object, failReason);
                fail++;
            } else if (HRStringUtils.equals(object.getString("archivesstatus"), "2")) {
                // 档案状态为“停止考核”，加到失败集合
                recordPerfileStopMessage(object, failReason);
                fail++;
            } else {
                //其他正常档案，加入可保存集合
                successList.add(object);
            }
        }
        return fail;
    }

    /**
     * 根据考核活动查询已经加入该活动的绩效档案id
     * @param activity 考核活动
     * @return 绩效档案id集合
     */
    private Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
        DynamicObject[] evaluationObject = EVALUATION_OBJECT_APPLICATION_SERVICE
                .queryEvaluationObjectByActId(activity.getLong("id"));
        // A set of perffile ids from the activity's evaluation objects; duplicates collapse into
        // one entry.
        Set<Long> joinedObjIds =
                Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
        return joinedObjIds;
    }


    private void recordNotExistValidateMessage(DynamicObject object, StringBuilder message) {
    	// A newline is added only after the first entry, so the message never starts with a blank
    	// line.
    	if (StringUtils.isNotBlank(message)) message.append("\n");
    	// Line for an already-joined file, naming the person's name and number.
    	message.append(ResManager.loadKDString("{0}（{1}）：数据不存在或已加入考核活动。", "RecentInputObjList_7", "opmc-epa-formplugin",
                object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number")));
    }

    private void recordPerfileStopMessage(DynamicObject object, StringBuilder  message) {
    	if (StringUtils.isNotBlank(message)) message.append("\n");
    	// Line for a file with archivesstatus "2", in the same name-and-number format.
    	message.append(ResManager.loadKDString("{0}（{1}）：档案状态为“停止考核”。", "RecentInputObjList_8", "opmc-epa-formplugin",
                object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number")));
    }


}
