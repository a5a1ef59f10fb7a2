/*
 * Runs the confirm step of submitting an evaluation task, either alone or together with merged
 * tasks, from a dialog opened over the task page. A click on the OK button starts submitTask. It
 * first rejects the submit if the indicator data has changed since the page loaded. It then copies
 * area records onto the host task, calls the application service to submit, and tells the sub-area
 * pages to sync their indicators. Only after a successful submit does it lock the indicator
 * records, zero the sum and add/sub areas, release the task mutexes, refresh the parent pages and
 * close the dialog. All input arrives through custom parameters of this view and of its parent
 * views, and the class keeps no per-request state in fields.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * Dialog plugin whose only entry point is the OK button. Each click runs the full submit inside
 * one request and reads every input from the form parameters at that moment.
 */
public class EvaluateCrossSubmitDynamicPlugin extends AbstractFormPlugin {

    /**
     * Carries the timing lines and the failure traces. The timing lines are written at error
     * level.
     */
    private static final Log LOG = LogFactory.getLog(EvaluateCrossSubmitDynamicPlugin.class);

    public static final String NOT_REFRESH_FROM_SUBMIT = "NOT_REFRESH_FROM_SUBMIT";

    /**
     * Control key of the confirm button. registerListener subscribes to it and click dispatches on
     * it, so both always refer to the same control.
     */
    public static final String BTNOK = "btnok";

    /**
     * 绑定数据前事件
     *
     * @param e
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // Click events from every registered control arrive here. Only BTNOK starts a submit, and
        // any other key is ignored.
        final Control source = (Control)evt.getSource();
        final String key = source.getKey();
        switch (key) {
            case EvaluateCrossSubmitDynamicPlugin.BTNOK:
                submitTask();
                break;
            default:
                break;
        }

    }

    /**
     * Keeps a fixed order: change check, area copy, submit, indicator sync, then the success-only
     * steps. On a rejected or failed submit the dialog stays open with a tip and none of the lock,
     * zero, mutex or refresh steps run.
     */
    public void submitTask() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // taskId must be a numeric string. Long.parseLong runs before the try block, so a missing
        // or non-numeric value throws straight out of click.
        String taskId = (String) formShowParameter.getCustomParam("taskId");
        String taskIndCountMapStr = (String) formShowParameter.getCustomParam("taskIndCountMapStr");
        // mergeTaskIds holds a JSON array of task ids. A blank value means a single-task submit.
        String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
        // Starts with the current task and then adds the merged ones. For example, taskId "100"
        // with mergeTaskIds "[101,102]" gives [100, 101, 102]. The same list is used for the
        // change check and for mutex release.
        List<Long> crossTaskIdList = new ArrayList<Long>(10);
        crossTaskIdList.add(Long.parseLong(taskId));
        if (!HRStringUtils.isBlank(mergeTaskIdsStr)) {
            List<Long> mergeTaskIds = JSON.parseArray(mergeTaskIdsStr, Long.class);
            if (mergeTaskIds != null) {
                crossTaskIdList.addAll(mergeTaskIds);
            }
        }
        // Compares the indicator-count snapshot in taskIndCountMapStr against current data for
        // every task in the list. Any difference returns here before anything is written, so the
        // user must reload first.
        boolean indicatorChangeOfCross = ObjEvaluationUtils.isIndicatorChangeOfCross(taskIndCountMapStr, crossTaskIdList);
        if (indicatorChangeOfCross) {//检测到数据发生变动
            this.getView().showTipNotification(ResManager.loadKDString("检测到当前任务指标数据发生变动，请刷新页面再处理。", "EvaluateCrossSubmitDynamicPlugin_0", "opmc-epa-formplugin"));
            return;
        }
        //区域记录生成
        genHostTaskAreaRecord(taskId);
        //是否提交成功
        boolean submitSuccess = true;
        // Starts as an empty list, not null. Because of this, updateCanEditWhenSuccess still
        // queries task info in the single-task case.
        List<Long> mergeSubmitSuccessIds = new ArrayList<>(10);
        try {
            long c1 = System.currentTimeMillis();
            String mergeTaskId = (String) formShowParameter.getCustomParam("mergeTaskIds");
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            // In the merged branch the service returns a map. A missing submitSuccess entry counts
            // as failure, while a null map leaves submitSuccess at its initial true and the id
            // list empty.
            if (HRStringUtils.isNotEmpty(mergeTaskId)) {// 合并提交流转到下一节点
                List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
                Map<String, Object> submitedMap = APP_SERVICE.submitEvalTask(taskId, mergeTaskIds);
                if (submitedMap != null) {
                    Boolean submitRes = submitedMap.get("submitSuccess") == null ? Boolean.FALSE : (Boolean) submitedMap.get("submitSuccess");
                    submitSuccess = submitRes;
                    // Replaces the empty list with the ids the service reports as submitted. This
                    // may be null if the key is absent, and both success methods check for null.
                    mergeSubmitSuccessIds = (List<Long>) submitedMap.get("successTaskIds");
                }
            } else {
                // A single-task submit only reports a boolean, so mergeSubmitSuccessIds stays
                // empty.
                submitSuccess = APP_SERVICE.submitEvalTask(taskId);
            }
            if (submitSuccess) {
                // 同步指标数据
                syncIndicatorDataInfo(formShowParameter);
                String successMsg = ResManager.loadKDString("提交成功", "EvaluateCrossSubmitDynamicPlugin_2", "opmc-epa-formplugin");
                // The grandparent page's formId decides where the success toast appears. For
                // epa_actevalobj_evalmsg it goes on the direct parent, otherwise on the
                // grandparent, so both parent levels must exist here.
                String formId = (String) this.getView().getParentView().getParentView().
                        getFormShowParameter().getCustomParam("formId");
                if (HRStringUtils.equals(formId, "epa_actevalobj_evalmsg")) {
                    getView().getParentView().showSuccessNotification(successMsg);
                } else {
                    this.getView().getParentView().getParentView().showSuccessNotification(successMsg);
                }
            } else {
                // On a reported failure only a tip is shown. The dialog stays open and nothing is
                // locked or released.
                String tips = ResManager.loadKDString("提交失败，请联系管理员或稍后再试。", "EvaluateCrossSubmitDynamicPlugin_1", "opmc-epa-opplugin");
                this.getView().showTipNotification(tips);
            }
            long c2 = System.currentTimeMillis();
            long cc = c2 - c1;
            StringBuilder s1 = new StringBuilder();
            s1.append("EvaluateSubmitTipsDynamicPlugin submitEvalTask use time:").append(cc).append("ms");
            // Logs the elapsed milliseconds of the submit block.
            LOG.error(s1.toString());
        } catch (final KDBizException bizException) {
            final String message = bizException.getMessage();
            this.getView().showTipNotification(message);
            submitSuccess = false;
        } catch (final Exception e) {
            submitSuccess = false;
            EvaluateCrossSubmitDynamicPlugin.LOG.error("evasubmit task error：", e);
            final String tips = ResManager.loadKDString("提交失败，请联系管理员或稍后再试。", "EvaluateCrossSubmitDynamicPlugin_1", "opmc-epa-opplugin");
            this.getView().showTipNotification(tips);
        }
        // Everything below runs only after a successful submit. Record updates come before the
        // refreshes, so the refreshed pages load records that are already locked and zeroed.
        if (submitSuccess) {// 修改指标记录的is_canedit字段值为false
            updateCanEditWhenSuccess(taskId, mergeSubmitSuccessIds);
            updateAreaDataWhenSuccess(taskId, mergeSubmitSuccessIds);
            long ss1 = System.currentTimeMillis();
            // Releases the nodeview lock of the current task on epa_actevalobj_eval. The result is
            // logged but not checked, so a failed release does not stop the refresh.
            boolean release = MutexHelper.release("epa_actevalobj_eval", "nodeview", taskId);
            EvaluateCrossSubmitDynamicPlugin.LOG.info("acteval mutex release taskid:{},release:{}", taskId, release);
            if (crossTaskIdList != null) {
                // Releases every task in crossTaskIdList. Because the current task is its first
                // element, that task gets a second release call here.
                for (Long mergerTaskId : crossTaskIdList) {
                    if (mergerTaskId == null) {
                        continue;
                    }
                    boolean release1 = MutexHelper.release("epa_actevalobj_eval", "nodeview", mergerTaskId.toString());
                    EvaluateCrossSubmitDynamicPlugin.LOG.info("acteval mutex release taskid:{},release:{}", mergerTaskId.toString(), release1);
                }
            }

            // Switches the parent to VIEW and refreshes it with the ishasright option.
            // sendFormAction then pushes the parent's updates to the client within this dialog's
            // response.
            this.getView().getParentView().setStatus(OperationStatus.VIEW);
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            this.getView().getParentView().invokeOperation("refresh", option);
            this.getView().sendFormAction(this.getView().getParentView());
            long ss2 = System.currentTimeMillis();
            long sss = ss2 - ss1;
            StringBuilder sssx = new StringBuilder();
            sssx.append("EvaluateSubmitTipsDynamicPlugin REFRESH use time:").append(sss).append("ms");
            LOG.error(sssx.toString());

            long xx1 = System.currentTimeMillis();
            if (this.getView().getParentView().getParentView() != null) {
                String parentViewEntityId = this.getView().getParentView().getParentView().getEntityId();
                // Only a grandparent of entity epa_actevalobj_eval_multi is refreshed. Its
                // isEmptyPage cache flag is "true" only while that refresh runs and is reset to
                // "false" right after.
                if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                    this.getView().getParentView().getParentView().getPageCache().put("isEmptyPage", "true");
                    OperateOption option1 = OperateOption.create();
                    option1.setVariableValue("ishasright", "true");
                    this.getView().getParentView().getParentView().invokeOperation("refresh", option1);
                    this.getView().getParentView().getParentView().getPageCache().put("isEmptyPage", "false");
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    long xx2 = System.currentTimeMillis();
                    StringBuilder sssxx = new StringBuilder();
                    sssxx.append("EvaluateSubmitTipsDynamicPlugin REFRESH2 use time:").append(xx2 - xx1).append("ms");
                    LOG.error(sssxx.toString());
                }
            }
            // Closing happens only on success, so a failed submit leaves the dialog open for
            // another try.
            this.getView().close();
        }
    }

    /**
     * 提交成功时将汇总区域和加减分区域清零
     * @param taskId
     * @param mergeSubmitSuccessIds
     */
    private void updateAreaDataWhenSuccess(String taskId, List<Long> mergeSubmitSuccessIds) {

        // Builds the task list to zero. For example, taskId "100" with successful merged ids [101]
        // zeroes the sum and add/sub areas of tasks 100 and 101. A blank taskId is left out of the
        // list.
        List<Long> successTaskIdList = new ArrayList<>(10);
        if (!HRStringUtils.isBlank(taskId)) {
            successTaskIdList.add(Long.parseLong(taskId));
        }
        if (mergeSubmitSuccessIds != null) {
            successTaskIdList.addAll(mergeSubmitSuccessIds);
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        APP_SERVICE.updateObjEvalSumAreaIns2Zero(successTaskIdList);
        //清零加减分区域
        APP_SERVICE.updateObjEvalAddSubAreaIns2Zero(successTaskIdList);
    }

    /**
     * 生成/更新区域记录
     *
     * @param taskId
     */
    private void genHostTaskAreaRecord(final String taskId) {
        // Any failure in the area copy is logged with the task id and swallowed, so submitTask
        // goes on to submit regardless.
        try {
            final IFormView parentView = this.getView().getParentView();
            final FormShowParameter parentParameter = parentView.getFormShowParameter();
            // Read from the parent page's parameters. The copy runs only when this value's text is
            // exactly "true".
            final Object iscotask = parentParameter.getCustomParam("iscotask");
            final FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            // 仅协同任务生成主任务的区域记录
            if ((iscotask != null) && HRStringUtils.equals("true", iscotask.toString())) {
                ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                // Each map key is an area type prefix followed by an area id, for example
                // "GEN_AREA_5". Each value is the id of that area's record for this task.
                Map<String, Object> evalRecordIdMap = APP_SERVICE.queryAreaEvalRecordId(Long.valueOf(taskId));
                if ((evalRecordIdMap != null) && (!evalRecordIdMap.isEmpty())) {
                    ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
                    ObjAddSubAreaRecordEntityService ADD_SUBAREA_RECORD_ENTITY = new ObjAddSubAreaRecordEntityService();
                    ObjAttachAreaRecordEntityService ATTACH_AREA_RECORD_ENTITY = new ObjAttachAreaRecordEntityService();
                    ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = new ObjCustomAreaInsEntityService();
                    ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = new ObjSumAreaRecordEntityService();
                    for (Map.Entry<String, Object> evalRecordIdEntry : evalRecordIdMap.entrySet()) {
                        String evalRecordIdKey = evalRecordIdEntry.getKey();
                        Object areaRecordId = evalRecordIdEntry.getValue();
                        // Entries with an empty key or empty record id are skipped, and keys with
                        // no known prefix match no branch and are ignored.
                        if (HRStringUtils.isNotEmpty(evalRecordIdKey) && (!HRObjectUtils.isEmpty(areaRecordId))) {
                            if (evalRecordIdKey.startsWith("GEN_AREA_")) {
                                // Each prefix is paired with its entity service and a form id.
                                // genAreaRecord and setEntryRecord branch on that form id, so the
                                // two must stay matched.
                                handleArea(evalRecordIdKey, "GEN_AREA_", formShowParameter, areaRecordId, GEN_AREA_RECORD_ENTITY, "epa_genarearecord");
                            } else if (evalRecordIdKey.startsWith("ADD_SUBAREA_")) {
                                handleArea(evalRecordIdKey, "ADD_SUBAREA_", formShowParameter, areaRecordId, ADD_SUBAREA_RECORD_ENTITY, "epa_addsubarearecord");
                            } else if (evalRecordIdKey.startsWith("ATTACH_AREA_")) {
                                handleArea(evalRecordIdKey, "ATTACH_AREA_", formShowParameter, areaRecordId, ATTACH_AREA_RECORD_ENTITY, "epa_attacharearecord");
                            } else if (evalRecordIdKey.startsWith("SUM_AREA_")) {
                                handleArea(evalRecordIdKey, "SUM_AREA_", formShowParameter, areaRecordId, SUM_AREA_RECORD_ENTITY, "epa_evalsumareains");
                            } else if (evalRecordIdKey.startsWith("CUSTOM_AREA_")) {
                                handleArea(evalRecordIdKey, "CUSTOM_AREA_", formShowParameter, areaRecordId, CUSTOM_AREA_RECORD_ENTITY, "epa_objcustomareains");
                            }
                        }
                    }
                }
            }

        } catch (final Exception e) {
            EvaluateCrossSubmitDynamicPlugin.LOG.error("cotaskId:{},batchGenHostTaskAreaRecord error：{}", taskId, e);
        }
    }

    /**
     * 区域记录处理
     *
     * @param evalRecordIdKey   区域记录主键key组合：区域类型_区域ID
     * @param areaKey           区域类型
     * @param formShowParameter 当前页面参数
     * @param areaRecordId      区域记录主键id
     * @param entityService     区域对应的实体服务
     * @param areaRecord        区域对应的形态标识
     */
    private void handleArea(final String evalRecordIdKey, final String areaKey, final FormShowParameter formShowParameter, final Object areaRecordId, final OpmcEntityService entityService, final String areaRecord) {
        // The merged path needs both mergeTaskIds and mergeTaskInds to be non-empty. Otherwise the
        // single-area path below is taken.
        String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIds");
        String mergeTaskIndsStr = (String) formShowParameter.getCustomParam("mergeTaskInds");
        //如果是合并任务提交、需要合并区域记录
        if (HRStringUtils.isNotEmpty(mergeTaskIdsStr) && HRStringUtils.isNotEmpty(mergeTaskIndsStr)) {
            List<Long> mergeTaskIds = JSON.parseObject(mergeTaskIdsStr, List.class);
            final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            final DynamicObject[] hostTaskObjs = APP_SERVICE.queryTaskInfos(mergeTaskIds);
            // Maps each merged task id to its host task id. If the same id appears twice, the
            // later entry wins.
            Map<Long, Long> hostTaskMap = Arrays.stream(hostTaskObjs).collect(Collectors.toMap(x -> (Long) x.getLong("id"), y -> (Long) y.getLong("hosttask.id"), (v1, v2) -> v2));

            List<Long> hostTaskIds = Arrays.stream(hostTaskObjs).map(obj -> obj.getLong("hosttask.id")).collect(Collectors.toList());
            // Deletes every record of this area type owned by the host tasks, then saves
            // retargeted copies of the merged tasks' records. The host tasks end up holding
            // exactly the merged tasks' records for this type.
            QFilter hostTaskfilter = new QFilter("flowrutask", "in", hostTaskIds);
            entityService.deleteByFilter(new QFilter[]{hostTaskfilter});
            //加载子任务的区域记录
            QFilter filter = new QFilter("flowrutask", "in", mergeTaskIds);
            DynamicObject[] recordObjs = entityService.loadDynamicObjectArray(new QFilter[]{filter});
            // 更新区域记录
            List<DynamicObject> updatedRecords = updateRecords(recordObjs, hostTaskMap);
            entityService.save(updatedRecords.stream().toArray(DynamicObject[]::new));
        } else {
            final Long areaId = getAreaId(evalRecordIdKey, areaKey);
            genAreaRecord(areaId, areaRecordId, areaRecord, entityService);
        }
    }

    /**
     * Gives back copies moved from merged tasks to their host tasks. For example, with map
     * {101→100}, a record with flowrutask 101 and entry rows with indflowrutask 101 comes back
     * with 100 in both places.
     */
    private List<DynamicObject> updateRecords(DynamicObject[] recordObjs, Map<Long, Long> hostTaskMap) {
        List<DynamicObject> updatedRecords = new ArrayList<>(10);
        for (DynamicObject recordObj : recordObjs) {
            // Works on a clone, so the loaded record objects are not changed by the retargeting.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject clonedRecord = (DynamicObject) cloneUtils.clone(recordObj);
            DynamicObjectCollection evalRecords = clonedRecord.getDynamicObjectCollection("entryentity");
            long flowrutask = clonedRecord.getLong("flowrutask");
            // A task id that is missing from the map sets the field to null, because Map.get
            // returns null.
            clonedRecord.set("flowrutask", hostTaskMap.get(flowrutask));
            for (DynamicObject evalRecord : evalRecords) {
                long indflowrutask = evalRecord.getLong("indflowrutask");
                evalRecord.set("indflowrutask", hostTaskMap.get(indflowrutask));
            }
            updatedRecords.add(clonedRecord);
        }
        return updatedRecords;
    }

    /**
     * 区域id
     *
     * @param evalRecordIdKey
     * @param areaKey
     * @return
     */
    private Long getAreaId(final String evalRecordIdKey, final String areaKey) {
        // Returns 0 when the key lacks the prefix. For example, "GEN_AREA_12" split on "GEN_AREA_"
        // gives ["", "12"], so index 1 yields 12. split treats the prefix as a regex, and these
        // prefixes contain only letters and underscores.
        Long areaId = 0L;
        if (evalRecordIdKey.startsWith(areaKey)) {
            final String[] evalRecord = evalRecordIdKey.split(areaKey);
            if ((evalRecord != null) && (evalRecord.length > 0)) {
                areaId = Long.valueOf(evalRecord[1]);
            }
        }
        return areaId;
    }

    /**
     * 生成区域记录
     *
     * @param areaId
     * @param areaRecordId
     * @param areaRecord
     * @param entityService
     */
    private void genAreaRecord(final Long areaId, final Object areaRecordId, final String areaRecord, final OpmcEntityService entityService) {
        // Loads the task's own record for this area. If it is not found, nothing is copied or
        // deleted.
        DynamicObject areaRecord2 = entityService.queryOne(Long.valueOf(areaRecordId.toString()));
        if (areaRecord2 != null) {
            CloneUtils cloneUtils = new CloneUtils(false, true);
            Object areaRecordNewObj = cloneUtils.clone(areaRecord2);
            DynamicObject areaRecordNew = (DynamicObject) areaRecordNewObj;

            //如果是铲平任务下的子任务，则去除父任务的区域记录
            final Object hosttask = this.getView().getParentView().getFormShowParameter().getCustomParam("hosttask");
            if ((hosttask != null) && (!HRStringUtils.equals("0", hosttask.toString()))) {
                Long hosttaskId = Long.valueOf(hosttask.toString());
                final ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
                DynamicObject hosttaskObj = APP_SERVICE.queryTaskById(hosttaskId);
                if (hosttaskObj != null) {
                    // The copy takes the host task's flowruproc and uses the host's handler as
                    // modifier.
                    areaRecordNew.set("flowruproc", hosttaskObj.getLong("flowruproc.id"));
                    areaRecordNew.set("modifier", hosttaskObj.get("handler"));
                    setEntryRecord(areaRecord, areaRecordNew, hosttaskObj);
                    // The filter selects the host task's existing record, which is to be replaced.
                    // Sum areas match by task alone, custom areas also by areaconf, and all other
                    // areas also by area.
                    QFilter filter = new QFilter("flowrutask", "=", hosttaskId);
                    if (HRStringUtils.equals(areaRecord, "epa_evalsumareains")) {
                        // For sum areas, flowrutask is set to the host task object itself. The
                        // other branches set it to the id.
                        areaRecordNew.set("flowrutask", hosttaskObj);
                        areaRecordNew.set("flowrunode", hosttaskObj.getLong("flowrunode.id"));
                        areaRecordNew.set("flowrurole", hosttaskObj.getLong("flowrurole.id"));
                    } else if (HRStringUtils.equals(areaRecord, "epa_objcustomareains")) {
                        areaRecordNew.set("flowrutask", hosttaskId);
                        areaRecordNew.set("flowrunode", hosttaskObj.getLong("flowrunode.id"));
                        areaRecordNew.set("flowrurole", hosttaskObj.getLong("flowrurole.id"));
                        filter.and(new QFilter("areaconf", "=", areaId));
                    } else {
                        areaRecordNew.set("flowrutask", hosttaskId);
                        areaRecordNew.set("flowrunode", hosttaskObj.get("flowrunode"));
                        areaRecordNew.set("flowrurole", hosttaskObj.get("flowrurole"));
                        filter.and(new QFilter("area", "=", areaId));
                    }
                    // Deletes before saving, so the host task keeps only this new copy among the
                    // records the filter matches.
                    entityService.deleteByFilter(new QFilter[]{
                            filter});
                    entityService.saveOne(areaRecordNew);
                }
            }
        }
    }

    /**
     * 设置分录字段值(指标任务：取主任务，更新人：取主任务的办理人；更新时间：取区域记录的修改时间)
     *
     * @param areaRecord
     * @param areaRecordNew
     * @param hosttaskObj
     */
    private void setEntryRecord(String areaRecord, DynamicObject areaRecordNew, DynamicObject hosttaskObj) {
        // Only the general, add/sub and attach records have their entry rows rewritten. Sum and
        // custom area copies keep their entries as cloned.
        if (HRStringUtils.equals(areaRecord, "epa_genarearecord")
                || HRStringUtils.equals(areaRecord, "epa_addsubarearecord")
                || HRStringUtils.equals(areaRecord, "epa_attacharearecord")) {
            long hostHandlerId = hosttaskObj.getLong("handler.id");
            Date modifytime = areaRecordNew.getDate("modifytime");
            long hosttaskId = hosttaskObj.getLong("id");
            DynamicObjectCollection dynamicObjectCollection = areaRecordNew.getDynamicObjectCollection("entryentity");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("indflowrutask", hosttaskId);
                    dynamicObject.set("indmodifier", hostHandlerId);
                    dynamicObject.set("indmodifytime", modifytime);
                }
            }
        }
    }

    /**
     * 提交成功时，更新任务及其主任务的指标记录为不可编辑状态
     *
     * @param taskId
     * @param mergeSubmitSuccessIds
     */
    private void updateCanEditWhenSuccess(String taskId, List<Long> mergeSubmitSuccessIds) {
        // Collects the task ids whose indicator records are locked. For example, taskId "100" with
        // merged ids [101] starts from [100, 101].
        List<Long> taskIds = new ArrayList<Long>(10);
        if (!HRStringUtils.isBlank(taskId)) {
            taskIds.add(Long.parseLong(taskId));
        }
        if (mergeSubmitSuccessIds != null) {
            taskIds.addAll(mergeSubmitSuccessIds);
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject[] taskObjs = APP_SERVICE.queryTaskInfos(taskIds);
            // Reads iscotask from the first returned task only and applies it to the whole list.
            boolean iscotask = taskObjs[0].getBoolean("iscotask");
            if (iscotask) {
                // Adds the host tasks so that their indicator records are locked as well. For
                // example, [100, 101] with hosts [90, 90] becomes [100, 101, 90, 90], and
                // duplicates are kept.
                List<Long> hostTaskIds = Arrays.stream(taskObjs).map(obj -> obj.getLong("hosttask.id")).collect(Collectors.toList());
                taskIds.addAll(hostTaskIds);
            }
        }
        updateIsCanEdit(taskIds);

    }

    /**
     * 任务提交后，更新指标记录为不可编辑状态
     *
     * @param taskIds
     */
    private void updateIsCanEdit(List<Long> taskIds) {
        // A null or empty list writes nothing.
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // Sets the general-area indicator records of every listed task to not editable.
        APP_SERVICE.updateGenIndRecordCanEditByTask(taskIds, false);
        // 更新加减分区域指标记录为不可编辑
        APP_SERVICE.updateAddSubIndRecordCanEditByTask(taskIds, false);
    }

    /**
     * 同步指标数据
     *
     * @param formShowParameter
     */
    private void syncIndicatorDataInfo(FormShowParameter formShowParameter) {
        // The parameter is a JSON list of page ids. Each id is resolved through getView, and that
        // page then runs its syncindicator operation with ishasright set to "true".
        String subEvalRecordPageListStr = (String) formShowParameter.getCustomParam("subEvalRecordPageList");
        if (!HRStringUtils.isBlank(subEvalRecordPageListStr)) {
            List<String> subEvalRecordPageList = SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
            if (subEvalRecordPageList != null) {
                for (String subEvalRecordPage : subEvalRecordPageList) {
                    IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    subAreaPage.invokeOperation("syncindicator", option);
                }
            }
        }
    }

}
