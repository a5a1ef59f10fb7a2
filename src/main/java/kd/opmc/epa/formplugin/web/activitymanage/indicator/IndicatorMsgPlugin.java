/*
 * Routes an indicator task entry to the form that handles it, opening nothing itself. preOpenForm
 * refuses to open when a batch task's list comes back empty. afterBindData then opens either the
 * single indicator form or the indicator workbench inside the "indicatorap" container. Every
 * target goes through showForm, which copies the status and the "wftask" app id onto it. Both
 * events read the same custom parameters from this view's show parameter: taskId, batchTaskId,
 * mask, pkId, isFromPssToDo, isFromPlatformTask, status and dealstatus.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorMsgGetTaskListService;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl.IndicatorMsgGetTaskListServiceImpl;
import kd.opmc.epa.formplugin.web.utils.permission.CommonUtils;

/**
 * 指标制定任务处理入口，按任务打开单条指标页面或指标工作台
 */
public class IndicatorMsgPlugin extends HRDataBaseEdit {


    /**
     * Only openings that carry batchTaskId are checked here; an opening with only a taskId is let
     * through without a lookup.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();


        //设置是否有任务中心权限
        CommonUtils.setHasRightForPlatformTask(e);


        Object batchTaskIdObj = parameter.getCustomParam("batchTaskId");
        if(batchTaskIdObj != null){
            IndicatorMsgGetTaskListService indicatorMsgGetTaskListService = new IndicatorMsgGetTaskListServiceImpl();
            HRPluginProxy<IndicatorMsgGetTaskListService> pluginProxy = HRPlugInProxyFactory.create(indicatorMsgGetTaskListService, IndicatorMsgGetTaskListService.class, "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorMsgGetTaskListService#getTaskList", null);
            // The call goes through a proxy built for the named extension point, with the default
            // implementation passed in. Only the first list in the returned result is consulted.
            List<List<Map<String, Object>>> taskLists = pluginProxy.callReplaceIfPresent((service) -> service.getTaskList(parameter));
            List<Map<String,Object>> taskList = taskLists.get(0);
            if(ObjectUtils.isEmpty(taskList)){
                // Cancelling here stops the form from opening at all, so afterBindData never runs
                // for a batch whose tasks are gone.
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("该任务已失效或不属于当前处理人。","IndicatorMsgPlugin_0","opmc-epa-formplugin",new Object[0]));
            }
        }
    }

    /**
     * The single-task branch is tried first, so a taskId wins over a batchTaskId. For example,
     * taskId=5 with isFromPlatformTask null opens the single form with pkId taken from the custom
     * parameters. taskId=5 with isFromPlatformTask "1" and batchTaskId=7 falls through to the
     * batch branch instead.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object taskId = formShowParameter.getCustomParam("taskId");
        Object evalObjId = formShowParameter.getCustomParam("mask");
        //批量任务
        Object batchTaskId = formShowParameter.getCustomParam("batchTaskId");
        String isFromPssToDo = (String)formShowParameter.getCustomParam("isFromPssToDo");

        // Only the value "1" counts as coming from the task center; any other value or null leaves
        // this false.
        boolean isFromTask = false;

        String isFromPlatformTask = (String)formShowParameter.getCustomParam("isFromPlatformTask");
        // 1是从任务中心过来的
        if("1".equals(isFromPlatformTask)){
            isFromTask = true;
        }

        if (!ObjectUtils.isEmpty(taskId) && !isFromTask) {
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("epa_indicator_single");
            bsp.setPkId(formShowParameter.getCustomParam("pkId"));
            bsp.setCustomParam("taskId", taskId);
            bsp.setCustomParam("isCtrlPermission", Boolean.TRUE);
            bsp.setStatus(OperationStatus.EDIT);
            bsp.getOpenStyle().setShowType(ShowType.InContainer);
            bsp.getOpenStyle().setTargetKey("indicatorap");
            bsp.setHasRight(true);
            bsp.setCustomParam("isFromPssToDo",  isFromPssToDo);
            bsp.setCustomParam("isFromPlatformTask",  isFromPlatformTask);
            if("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask) ){
                bsp.setAppId("wftask");
            }
            showForm(bsp);
        } else if(!ObjectUtils.isEmpty(batchTaskId)){
            IndicatorMsgGetTaskListService indicatorMsgGetTaskListService = new IndicatorMsgGetTaskListServiceImpl();
            HRPluginProxy<IndicatorMsgGetTaskListService> pluginProxy = HRPlugInProxyFactory.create(indicatorMsgGetTaskListService, IndicatorMsgGetTaskListService.class, "kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorMsgGetTaskListService#getTaskList", null);
            // The lookup is repeated because preOpenForm keeps no result between the two events,
            // so the list can differ if tasks changed in between.
            List<List<Map<String, Object>>> taskLists = pluginProxy.callReplaceIfPresent((service) -> service.getTaskList(formShowParameter));
            List<Map<String,Object>> maps = taskLists.get(0);

            if(ObjectUtils.isEmpty(maps)){
                String tips = ResManager.loadKDString("该任务已失效或不属于当前处理人。","IndicatorMsgPlugin_1","opmc-epa-formplugin",new Object[0]);
                // When there is a parent view, the tip is shown there and pushed with
                // sendFormAction, because this shell closes right after and could not show it
                // itself.
                if(this.getView().getParentView() != null) {
                    this.getView().getParentView().showTipNotification(tips);
                    this.getView().sendFormAction(this.getView().getParentView());
                }else{
                    this.getView().showTipNotification(tips);
                }
                this.getView().close();
                return;
            }

            // Exactly one task opens that task's record directly, using its actEvalObjId as the
            // primary key. Two or more tasks open the workbench with the whole list.
            if(maps.size() == 1){
                    //跳单条数据
                BaseShowParameter bsp = new BaseShowParameter();
                bsp.setFormId("epa_indicator_single");
                bsp.setPkId(maps.get(0).get("actEvaObjId"));
                bsp.setCustomParam("taskId", maps.get(0).get("taskId"));
                bsp.setCustomParam("isCtrlPermission", Boolean.TRUE);
                bsp.setStatus(OperationStatus.EDIT);
                bsp.getOpenStyle().setShowType(ShowType.InContainer);
                bsp.getOpenStyle().setTargetKey("indicatorap");
                bsp.setHasRight(true);
                bsp.setCustomParam("isFromPssToDo",  isFromPssToDo);
                bsp.setCustomParam("isFromPlatformTask",  isFromPlatformTask);
                if("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask) ){
                    bsp.setAppId("wftask");
                }
                showForm(bsp);
            }else {
                //跳列表
                FormShowParameter formShowParameter1 = new FormShowParameter();
                formShowParameter1.setFormId("epa_indicatorworkbench");
                formShowParameter1.setCustomParam("batchTaskId",batchTaskId);
                // evalObjId is taken from the "mask" parameter and passed on under a new name.
                formShowParameter1.setCustomParam("evalObjId",evalObjId);
                // The task list is sent as a Base64 string so it can travel as a custom parameter;
                // the workbench has to deserialize it the same way.
                formShowParameter1.setCustomParam("maps",SerializationUtils.serializeToBase64(maps));
                formShowParameter1.setStatus(OperationStatus.EDIT);
                formShowParameter1.getOpenStyle().setShowType(ShowType.InContainer);
                formShowParameter1.getOpenStyle().setTargetKey("indicatorap");
                formShowParameter1.setHasRight(true);
                formShowParameter1.setCustomParam("isFromPssToDo", isFromPssToDo);
                formShowParameter1.setCustomParam("isFromPlatformTask",  isFromPlatformTask);
                if("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask) ){
                    formShowParameter1.setAppId("wftask");
                }
                showForm(formShowParameter1);
            }
        }
    }

    /**
     * The status sent to the target normally comes from this view's "status" parameter. For
     * task-center openings it is replaced by "dealstatus"; for example, with
     * isFromPlatformTask="1" and dealstatus="2", the target gets status "2".
     */
    private void showForm(FormShowParameter showParameter){
        showParameter.setCustomParam("status",this.getView().getFormShowParameter().getCustomParam("status"));

        String isFromPlatformTask = (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if("1".equals(isFromPlatformTask)){
            showParameter.setCustomParam("status",this.getView().getFormShowParameter().getCustomParam("dealstatus"));
        }

        String isFromPssToDo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        if("true".equals(isFromPssToDo) || "1".equals(isFromPlatformTask) ){
            showParameter.setAppId("wftask");
        }

        this.getView().showForm(showParameter);
    }


}
