/*
 * Drives the list of assessment objects that have not yet joined the current assessment activity,
 * whose id arrives as the "activity" custom parameter. The list filter is built from that activity
 * and its scheme. The "joinactivity" operation follows one of three paths. An activity waiting to
 * run first opens a modal startup form. A completed activity is refused. Otherwise the selected
 * rows are validated and a background task is dispatched to add them. Success, failure and total
 * counts pass through the parent view's page cache to closedCallBack, which reports them once the
 * task's form closes and then refreshes the list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.task.ActivityAddNotJoinTask;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;

/**
 *
 * @Desc: 未参与列表
 */
public class EvalObjNotLoinList extends EvalObjBaseList {

    /**
     * syncAddActObject writes these counts as strings under these keys in the parent view's page
     * cache, and closedCallBack reads them back from there.
     */
    private static final String SUCCESS_LIST = "notjoin_success_list";
    private static final String FAILED_LIST = "notjoin_faild_list";
    private static final String ALL_LIST = "notjoin_all_list";
    // 参与活动
    private static final String OPERATE_JOIN_ACTIVITY = "joinactivity";
    /**
     * Key in the background task's parameter map that holds only the ids which passed validation.
     */
    private static final String NOT_JOIN_ACTOBJ = "notJoinIds";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Only columns that exist in the generated list get fixed, so a missing key such as a
        // hidden headsculpture column is skipped rather than failing.
        List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture",
                "perffile.name", "perffile.number", "person.name", "person.number");
        fixedColumnList.forEach((column) -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // 获取当前活动的方案
        DynamicObject activity = getCurActivity();
        // Precondition: the "activity" custom parameter must resolve to an activity that has a
        // scheme, because both are dereferenced here without a check.
        long schemeId = activity.getDynamicObject("scheme").getLong("id");
        List<QFilter> qFilters = evt.getQFilters();
        ActivityManageUtils.generatorFilter(activity, schemeId, qFilters);
    }

    private DynamicObject getCurActivity() {
        // The custom parameter holds the activity id, which other methods cast to Long. Each call
        // queries again, so the status read in beforeDoOperation reflects what is currently saved.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("activity");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        return assessActivityApplicationService.queryOne(customParam);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // 获取当前活动
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        if (OPERATE_JOIN_ACTIVITY.equals(source.getOperateKey())) {
            DynamicObject curActivity = getCurActivity();
            String activityStatus = curActivity.getString("activitystatus");
            // 待执行：先弹出启动活动页面
            if (ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(activityStatus)) {
                FormShowParameter showParameter = new FormShowParameter();
                // 启动活动
                showParameter.setFormId("epa_activitystartup");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Long id = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                // 得到考核活动
                DynamicObject assessActivity = assessActivityApplicationService.queryOne(id);
                showParameter.setCustomParam("activity_id", id);
                if (assessActivity != null) {
                    // Period dates are passed as yyyy-MM-dd text. If the activity cannot be
                    // loaded, only the id and the confirmupdate flag are sent.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    showParameter.setCustomParam("periodstartdate",
                            sdf.format(assessActivity.getDate("periodstartdate")));
                    showParameter.setCustomParam("periodenddate", sdf.format(assessActivity.getDate("periodenddate")));
                }
                showParameter.setCustomParam("confirmupdate", true);
                // The "epa_activity" action id sends the startup form's close to the second branch
                // of closedCallBack. The join operation is cancelled here, and that branch may
                // later add the objects itself.
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
                // 弹框
                this.getView().showForm(showParameter);
                // 取消后续操作
                args.setCancel(true);
                return;
            }
            // 校验：至少要有选中行才可以执行
            if (CollectionUtils.isEmpty(getSelectedRows())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalObjNotLoinList_0", "opmc-epa-formplugin", new Object[0]));
                // 取消后续操作
                args.setCancel(true);
                return;
            }
            // 判断状态是否为已结束
            if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
                // 不支持该操作
                this.getView().showErrorNotification(ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjNotLoinList_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            // 添加自定义参数
            OperateOption operateOption = OperateOption.create();
            // The operation gets the activity id as a string and a batch size of "0". The objects
            // are added by syncAddActObject, which runs here, before the operation proceeds.
            operateOption.setVariableValue("activity", Long.toString(activityId));
            operateOption.setVariableValue("batchop_batchsize", "0");
            source.setOption(operateOption);
            // 未参与的对象添加到活动中
            syncAddActObject(activityId);
        }
    }

    // 未参与的对象添加到活动中
    private void syncAddActObject(Long activityId) {
        // 校验成功、失败的对象
        List<Long> sucessList = new ArrayList<>();
        List<Long> failedList = new ArrayList<>();

        // 错误消息汇总
        StringBuilder errorMessage = new StringBuilder();
        // 获取已选行的id
        Object[] objIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // 校验选中对象能否参与该活动
        ActivityManageUtils.valid(sucessList, failedList, errorMessage, objIds, activityId);
        // 传给后台
        Map<String, Object> params = new HashMap<>(16);
        // 参与活动成功、失败的数量
        Map<String, String> result = new HashMap<>(16);
        params.put("activity_id", activityId);
        params.put(NOT_JOIN_ACTOBJ, sucessList);
        // 参与成功
        result.put(SUCCESS_LIST, String.valueOf(sucessList.size()));
        // 参与失败
        result.put(FAILED_LIST, String.valueOf(failedList.size()));
        // 总共多少
        result.put("all", String.valueOf(this.getSelectedRows().size()));
        // 错误信息
        result.put("errorMessage", errorMessage.toString());
        // The counts go to the parent view's cache because closedCallBack reads them from there.
        // "all" is the selected row count. For example, 5 rows with 3 valid store "3", "2" and
        // "5".
        this.getView().getParentView().getPageCache().put(result);
        // The final action id matches the "auto_add_evaluation_objects" branch in closedCallBack,
        // which shows the summary when the task's form closes.
        ActivityDispatchUtils.dispatch(this, params, ActivityAddNotJoinTask.class.getName(),
                ResManager.loadKDString("添加评估对象", "EvalObjNotLoinList_2", "opmc-epa-formplugin", new Object[0]), true, "auto_add_evaluation_objects");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // 参与活动
        if (OPERATE_JOIN_ACTIVITY.equals(source.getOperateKey())) {
            // 刷新数据
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (OPERATE_JOIN_ACTIVITY.equals(callBackId)) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing without return data ends both branches, so neither the summary nor the status
        // change happens.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        // 添加评估对象
        if ("auto_add_evaluation_objects".equals(closedCallBackEvent.getActionId())) {
            IFormView parentView = this.getView().getParentView();
            // 参与活动失败数量
            Long failedCount = Long.parseLong(parentView.getPageCache().get(FAILED_LIST));
            // 参与活动成功数量
            Long successCount = Long.parseLong(parentView.getPageCache().get(SUCCESS_LIST));
            String title = null;
            // 存在至少参与活动失败的数据
            if (failedCount > 0) {
                // 参与活动成功数量大于0表示有成功的数据,否则说明失败为全部
                if (successCount > 0) {
                    title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "EvalObjNotLoinList_3", "opmc-epa-formplugin", parentView.getPageCache().get("all"),
                            parentView.getPageCache().get(SUCCESS_LIST), parentView.getPageCache().get(FAILED_LIST));
                } else {
                    title = ResManager.loadKDString("总数量：{0}，失败：{1}。", "EvalObjNotLoinList_7", "opmc-epa-formplugin", parentView.getPageCache().get("all"),
                            parentView.getPageCache().get(FAILED_LIST));
                }
            } else {
                title = ResManager.loadKDString("数据总条数：{0}，成功添加：{1}。", "EvalObjNotLoinList_4", "opmc-epa-formplugin", parentView.getPageCache().get("all"),
                        parentView.getPageCache().get(SUCCESS_LIST));
            }
            // The validation errors collected in syncAddActObject become the message body.
            this.getView().showMessage(title, parentView.getPageCache().get("errorMessage"), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
        }
        if ("epa_activity".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (result == null) {
                return;
            }
            // The activity here is taken from the parent view's pkId, not from this view's custom
            // parameter.
            BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
            Object pkId = showParameter.getPkId();
            DynamicObject activityDynObj = assessActivityApplicationService.queryOne(pkId);
            //已进行
            activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
            activityDynObj.set("startupdate", new Date());
            assessActivityApplicationService.updateActivityDynObj(activityDynObj);
            // When the startup form returns "1", the selected objects are also added. This first
            // needs the startup permission item on epa_activity in the epa app. Any other value
            // only confirms the start and refreshes.
            if (HRStringUtils.equals((String) result.get("data"), "1")) {
                //获取当前用户
                long currUserId = RequestContext.get().getCurrUserId();
                boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa",
                        "epa_activity", "1//K7E3YE3D6");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“启动”权限，请联系管理员。", "EvalObjNotLoinList_5", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                if (CollectionUtils.isEmpty(getSelectedRows())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalObjNotLoinList_0", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                // Reuses the rows that were selected when joinactivity was first clicked.
                syncAddActObject((Long) pkId);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "EvalObjNotLoinList_6", "opmc-epa-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        //获取选中行
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        // An empty selection leaves row names unchanged.
        if (listSelectedRows.size() == 0) {
            return;
        }
        //获取选中行的主键
        List<Long> selectIds = listSelectedRows.stream().map(data -> {
            return (Long) data.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        //获取排序的Id
        List<String> sortIds = listSelectedRows.stream().map(data -> {
            return data.getPrimaryKeyValue() + "";
        }).collect(Collectors.toList());
        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
        DynamicObject[] datas = assessObjectApplicationService.loadDynamicObjectArrayByIds(selectIds.toArray());
        //设置选中行的名称
        Map<Long, String> map = Arrays.stream(datas).collect(Collectors.toMap(data -> {
            return data.getLong("id");
        }, data -> {
            return data.getString("person.name");
        }));

        for (ListSelectedRow row : listSelectedRows) {
            row.setName(map.get(row.getPrimaryKeyValue()));
        }

        BillList list = this.getControl("billlistap");
        // Names are set both on the event's collection and on the list's key-sorted selection, so
        // both copies show the person name.
        ListSelectedRowCollection all = list.sortListSelectedRowsByKeys(sortIds);
        for (ListSelectedRow row : all) {
            row.setName(map.get(row.getPrimaryKeyValue()));
        }
    }
}
