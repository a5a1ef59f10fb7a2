/*
 * Shows a confirmation dialog before an evaluation task is submitted, and then performs that
 * submission. Before binding data, it builds a list of area subtotals and a total score/level line
 * from custom parameters and the parent view's page cache. When OK is clicked, submitTask first
 * creates instances for hidden custom areas. For co-tasks it also copies the task's area records
 * onto the host task, and only then calls the application service to submit. On success it zeroes
 * the summary and add/sub values, locks the records, releases the mutex, refreshes the parent
 * views and closes; a false result rolls back the host-task copies.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.EvalSubmitShowInfoDto;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class EvaluateSubmitTipsDynamicPlugin extends AbstractFormPlugin {

    public static final String NOT_REFRESH_FROM_SUBMIT = "NOT_REFRESH_FROM_SUBMIT";

	private static final Log LOG = LogFactory.getLog(EvaluateSubmitTipsDynamicPlugin.class);

    /**
     * Key of the confirm button. It is registered in registerListener and used as a case label in
     * click, so it must stay a compile-time constant.
     */
    public static final String BTNOK = "btnok";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The area rows and score visibility are set up here so the controls already exist before
        // the form's data is bound and rendered.
        setEntryAndTextData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button gets a click listener, so click never sees any other control
        // key.
        addClickListeners(new String[] {BTNOK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch(key) {
            case BTNOK:
                // The whole submission runs synchronously inside this click handler.
                submitTask();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the number that follows the prefix, or 0 when the key does not start with it. For
     * example, "GEN_AREA_123" split on "GEN_AREA_" gives ["", "123"], so index 1 yields 123. split
     * treats the prefix as a regex, but the prefixes used here contain only letters and
     * underscores, so they match literally.
     */
    private Long getAreaId(String evalRecordIdKey, String areaKey){
        Long areaId = 0L;
        if( evalRecordIdKey.startsWith(areaKey) ){
            String[] evalRecord = evalRecordIdKey.split(areaKey);
            if(evalRecord != null && evalRecord.length > 0){
                areaId = Long.valueOf(evalRecord[1]);
            }
        }

        return areaId;
    }

    /**
     * Runs only when the parent view's "iscotask" custom parameter is the string "true". It
     * fetches a map from prefixed keys to this task's area record ids, and the key prefix selects
     * the entity name and service used to copy each record onto the host task. Any exception,
     * including a non-numeric taskId, is logged and rethrown as a business exception, so
     * submission stops.
     */
    private void genHostTaskAreaRecord( String taskId ) {
        try {
            IFormView parentView = this.getView().getParentView();
            FormShowParameter parentParameter = parentView.getFormShowParameter();
            Object iscotask = parentParameter.getCustomParam("iscotask");
            if( iscotask == null ||
                    (!HRStringUtils.equals("true",iscotask.toString())) ) {
                return;
            }

            ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
            Map<String,Object> evalRecordIdMap = actEvalObjDetailApplicationService.queryAreaEvalRecordId(Long.valueOf(taskId));
            if( evalRecordIdMap != null && evalRecordIdMap.size() > 0) {
                Iterator<Map.Entry<String,Object>>  evalRecordIdIte = evalRecordIdMap.entrySet().iterator();
                while( evalRecordIdIte.hasNext() ) {
                    Map.Entry<String,Object> evalRecordIdEntry = evalRecordIdIte.next();
                    String evalRecordIdKey = evalRecordIdEntry.getKey();
                    Object areaRecordId = evalRecordIdEntry.getValue();
                    // Entries with an empty key or an empty record id are skipped rather than
                    // failing the batch.
                    if( !HRStringUtils.isNotEmpty( evalRecordIdKey) || HRObjectUtils.isEmpty(areaRecordId)){
                        continue;
                    }
                    Long areaId = 0L;
                    if( evalRecordIdKey.startsWith("GEN_AREA_") ){
                        areaId =  getAreaId(evalRecordIdKey, "GEN_AREA_");
                        genAreaRecord(areaId,areaRecordId,"epa_genarearecord", new ObjGenAreaRecordEntityService());
                    }else if( evalRecordIdKey.startsWith("ADD_SUBAREA_") ){
                        areaId =   getAreaId(evalRecordIdKey, "ADD_SUBAREA_");
                        genAreaRecord(areaId,areaRecordId,"epa_addsubarearecord", new ObjAddSubAreaRecordEntityService());
                    }else if( evalRecordIdKey.startsWith("ATTACH_AREA_") ){
                        areaId =   getAreaId(evalRecordIdKey, "ATTACH_AREA_");
                        genAreaRecord(areaId,areaRecordId,"epa_attacharearecord", new ObjAttachAreaRecordEntityService());
                    }else if( evalRecordIdKey.startsWith("SUM_AREA_") ){
                        // The summary instance is matched only by task in genAreaRecord, so no
                        // area id is parsed and 0 is passed.
                        genAreaRecord(areaId,areaRecordId,"epa_evalsumareains", new ObjSumAreaRecordEntityService());
                    }else if( evalRecordIdKey.startsWith("CUSTOM_AREA_") ){
                        areaId =   getAreaId(evalRecordIdKey, "CUSTOM_AREA_");
                        genAreaRecord(areaId,areaRecordId,"epa_objcustomareains", new ObjCustomAreaInsEntityService());
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("cotaskId:{},batchGenHostTaskAreaRecord error：{}",taskId,e);
            throw new KDBizException(ResManager.loadKDString("提交失败，请联系管理员。","EvaluateSubmitTipsDynamicPlugin_0","opmc-epa-opplugin",new Object[0]));
        }
	}
	
    /**
     * Loads the record by id, clones it, and points the clone at the host task. It then deletes
     * the host task's existing matching records and saves the clone. Nothing is written when the
     * record is missing, when the parent's "hosttask" parameter is absent or "0", or when the host
     * task cannot be found.
     */
    private void genAreaRecord( Long areaId,Object areaRecordId,String entityName,OpmcEntityService entityService ){
    	
  		//查询实例
    	DynamicObject areaRecord = entityService.queryOne(Long.valueOf(areaRecordId.toString()));
  	
    	if( areaRecord != null ) {
	        //克隆
	        CloneUtils cloneUtils = new CloneUtils(false, true);
	        // All changes below are made to the clone; only the clone is passed to saveOne, never
	        // the queried record.
	        Object areaRecordNewObj = cloneUtils.clone(areaRecord);
	        DynamicObject areaRecordNew = (DynamicObject) areaRecordNewObj;
	
	        IFormView parentView = this.getView().getParentView();
	        FormShowParameter parentParameter = parentView.getFormShowParameter();
	        //宿主任务实例id
	        Object hosttask = parentParameter.getCustomParam("hosttask");
	        if( hosttask != null && !HRStringUtils.equals("0",hosttask.toString())) {
	            Long hosttaskId = Long.valueOf(hosttask.toString());
	            DynamicObject hosttaskObj = new ActEvalObjDetailApplicationService().queryTaskById(hosttaskId);
	            if( hosttaskObj != null ) {
	                //按宿主任务更新实例
	            	areaRecordNew.set("flowruproc", hosttaskObj.getLong("flowruproc.id"));
	            	areaRecordNew.set("modifier",hosttaskObj.get("handler"));	//最后责任人
	            	setEntryRecord(entityName, areaRecordNew, hosttaskObj);
	            	// Every variant deletes by host task, and the branches below add the key that
	            	// makes the match unique for that entity.
	            	QFilter filter = new QFilter("flowrutask", "=", hosttaskId);
					// A summary instance exists once per task, so only the task filter applies;
					// here the task field gets the whole host task object and node/role get ids.
					if( HRStringUtils.equals(entityName,"epa_evalsumareains")) {
						areaRecordNew.set("flowrutask", hosttaskObj);
						areaRecordNew.set("flowrunode", hosttaskObj.getLong("flowrunode.id"));
						areaRecordNew.set("flowrurole", hosttaskObj.getLong("flowrurole.id"));
					}else if( HRStringUtils.equals(entityName,"epa_objcustomareains")) {
						areaRecordNew.set("flowrutask", hosttaskId);
						areaRecordNew.set("flowrunode", hosttaskObj.getLong("flowrunode.id"));
						areaRecordNew.set("flowrurole", hosttaskObj.getLong("flowrurole.id"));
						filter.and(new QFilter("areaconf", "=", areaId));
					}else {
						areaRecordNew.set("flowrutask", hosttaskId);
						areaRecordNew.set("flowrunode", hosttaskObj.get("flowrunode"));
						areaRecordNew.set("flowrurole", hosttaskObj.get("flowrurole"));
						filter.and(new QFilter("area", "=", areaId));
					}

					// Deleting before saving leaves the host task with one record per area, or one
					// per task for summaries, even when the co-task is submitted again.
					entityService.deleteByFilter(new QFilter[]{filter});
	            	entityService.saveOne(areaRecordNew);
	            }

	        }
        }
    }

    /**
     * Only the three indicator-record entities carry "entryentity" rows here. Each row is
     * re-pointed to the host task and the host handler, and other entity names are left untouched.
     */
    private void setEntryRecord(String entityName, DynamicObject areaRecordNew, DynamicObject hosttaskObj) {
        if( HRStringUtils.equals(entityName, "epa_genarearecord") ||
                HRStringUtils.equals(entityName, "epa_addsubarearecord") ||
                HRStringUtils.equals(entityName, "epa_attacharearecord") ){
                long hostHandlerId = hosttaskObj.getLong("handler.id");
                // The row timestamp is taken from the cloned record itself, so rows keep the
                // record's modify time rather than the current time.
                Date modifytime = areaRecordNew.getDate("modifytime");
                long hosttaskId = hosttaskObj.getLong("id");
            DynamicObjectCollection dynamicObjectCollection = areaRecordNew.getDynamicObjectCollection("entryentity");
            if( dynamicObjectCollection != null && dynamicObjectCollection.size() > 0 ) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("indflowrutask", hosttaskId);
                    dynamicObject.set("indmodifier", hostHandlerId);
                    dynamicObject.set("indmodifytime", modifytime);
                }
            }
        }
    }
	
    public void submitTask() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taskId = (String)formShowParameter.getCustomParam("taskId");
        //为主模型中隐藏的自定义域生成本部任务实例
        genHiddenCustomAreaRecord(taskId);
        // This flag decides whether the post-submit block below runs; both catch branches set it
        // to false.
        boolean submitSuccess = true;
        try {
            // Host copies are written before the service call; a false result or a business
            // exception removes them again through rollBackHostTaskRecord.
            genHostTaskAreaRecord(taskId);
            long c1 = System.currentTimeMillis();
            ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
            submitSuccess = APP_SERVICE.submitEvalTask(taskId);
            if(submitSuccess){
                // 更新所有汇总ins的ols,ose为0
                List<Long> successTaskIds = new ArrayList<Long>(10);
                successTaskIds.add(Long.parseLong(taskId));
                new ActEvalObjDetailApplicationService().updateObjEvalSumAreaIns2Zero(successTaskIds);
                // 更新加减分ins的ols,ose为0
                new ActEvalObjDetailApplicationService().updateObjEvalAddSubAreaIns2Zero(successTaskIds);
                String successMsg = ResManager.loadKDString("提交成功","EvaluateSubmitTipsDynamicPlugin_1","opmc-epa-formplugin",new Object[0]);
                //在父视图上提示提交成功
                String formId = (String) this.getView().getParentView().getParentView().getFormShowParameter().getCustomParam("formId");
                if(HRStringUtils.equals(formId,"epa_actevalobj_evalmsg")){
                    this.getView().getParentView().showSuccessNotification(successMsg);
                }else{
                    this.getView().getParentView().getParentView().showSuccessNotification(successMsg);
                }
                //同步此次提交评估对象部分的指标内容
                syncIndicatorDataInfo(formShowParameter);
            }else{
                // A false return from submitEvalTask triggers this rollback; the business
                // exception branch below rolls back as well.
                rollBackHostTaskRecord(taskId);
                String tips = ResManager.loadKDString("提交失败，请联系管理员。","EvaluateSubmitTipsDynamicPlugin_0","opmc-epa-opplugin",new Object[0]);
                this.getView().showTipNotification(tips);
            }
            long c2 = System.currentTimeMillis();
            long cc = c2-c1;
            StringBuilder s1 = new StringBuilder();
            s1.append("EvaluateSubmitTipsDynamicPlugin submitEvalTask use time:").append(cc).append("ms");
            LOG.error(s1.toString());
        }catch (KDBizException bizException){
            // Business exceptions carry a user-facing message, so it is shown as is instead of the
            // generic failure text.
            rollBackHostTaskRecord(taskId);
            String message = bizException.getMessage();
            this.getView().showTipNotification(message);
            submitSuccess = false;
        } catch (Exception e) {
            submitSuccess = false;
            LOG.error("evasubmit task error：",e);
            String tips = ResManager.loadKDString("提交失败，请联系管理员。","EvaluateSubmitTipsDynamicPlugin_0","opmc-epa-opplugin",new Object[0]);
            this.getView().showTipNotification(tips);
        }

        // Every step below runs only after a successful submission; on failure the dialog stays
        // open showing the tip.
        if(submitSuccess){
            //更新可编辑状态
            updateIsCanEdit(taskId);
            // 释放互斥锁
            long ss1 = System.currentTimeMillis();
            // Lock is identified by entity epa_actevalobj_eval, operation "nodeview" and the task
            // id; a failed release is only logged.
            boolean release = MutexHelper.release("epa_actevalobj_eval", "nodeview", taskId);
            LOG.info("acteval mutex release taskid:{},release:{}",taskId , release);

            //父视图切到查看状态并刷新
            this.getView().getParentView().setStatus(OperationStatus.VIEW);
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            this.getView().getParentView().invokeOperation("refresh", option);
            this.getView().sendFormAction(this.getView().getParentView());
            long ss2 = System.currentTimeMillis();
            long sss = ss2-ss1;
            StringBuilder sssx = new StringBuilder();
            sssx.append("EvaluateSubmitTipsDynamicPlugin REFRESH use time:").append(sss).append("ms");
            LOG.error(sssx.toString());

            long xx1 = System.currentTimeMillis();
            //刷新“审核对象多视图”
            if(this.getView().getParentView().getParentView() !=null) {
                String parentViewEntityId = this.getView().getParentView().getParentView().getEntityId();
                if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                    // "isEmptyPage" is "true" only for the duration of this refresh and is reset
                    // to "false" right after, so the grandparent's refresh can tell it was
                    // triggered from here.
                    this.getView().getParentView().getParentView().getPageCache().put("isEmptyPage", "true");
                    OperateOption option1 = OperateOption.create();
                    option1.setVariableValue("ishasright", "true");
                    this.getView().getParentView().getParentView().invokeOperation("refresh", option1);
                    this.getView().getParentView().getParentView().getPageCache().put("isEmptyPage", "false");
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    long xx2 = System.currentTimeMillis();
                    StringBuilder sssxx = new StringBuilder();
                    sssxx.append("EvaluateSubmitTipsDynamicPlugin REFRESH2 use time:").append(xx2-xx1).append("ms");
                    LOG.error(sssxx.toString());
                }
            }
            //关闭操作界面
            this.getView().close();
        }
    }

    /**
     * Creates empty, non-editable custom-area instances for custom areas that are configured in
     * the activity's assess form but not displayed at this flow node. It reads organization, year
     * and period from the parent's data entity and takes process, node and role from the task. The
     * permission settings come from the activity's dynamic permission and the node definition. An
     * empty task id returns at once.
     */
    private void genHiddenCustomAreaRecord(String taskIdStr) {
        if(HRStringUtils.isEmpty(taskIdStr)){
            return;
        }
        IFormView parentView = this.getView().getParentView();
        //活动评估对象id
        long actEvalObjId = parentView.getModel().getDataEntity().getLong("id");
        //组织id
        long perfOrgId = parentView.getModel().getDataEntity().getLong("perforg.id");
        //年份
        int assessyear =  parentView.getModel().getDataEntity().getInt("assessyear");
        //评估周期
        String assessperiod =  parentView.getModel().getDataEntity().getString("assessperiod");

        //获取任务实例
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        //任务实例id
        long taskId = Long.parseLong(taskIdStr);
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        long activityId = taskObj.getLong("activity");
        long flowruprocId = taskObj.getLong("flowruproc.id");
        long flowrunodeId = taskObj.getLong("flowrunode.id");
        long flowruroleId = taskObj.getLong("flowrurole.id");

        //获取审核区域信息
        DynamicObject activityObj = APP_SERVICE.queryActivityById(activityId);
        long processPermSettingId = activityObj.getLong("dynamicpermission.id");
        long flowNodeDefId = taskObj.getLong("flowrunode.flownodedef.id");
        List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtoList = APP_SERVICE.queryProcessPermSettingByKeyFieldNew(processPermSettingId, flowNodeDefId);
        Map<Long,ContentAreaEntryEvaDto> contentAreaEntryEvaDtoMap = new HashMap<>(16);
        if(contentAreaEntryEvaDtoList != null && !contentAreaEntryEvaDtoList.isEmpty()){
            // The map is keyed by area page instance id; when two entries share a key, the later
            // one wins.
            contentAreaEntryEvaDtoMap  = contentAreaEntryEvaDtoList.stream().collect(Collectors.toMap(x -> x.getAreaPageInsId(), Function.identity(), (v1, v2) -> v2));
        }

        //获取执行方案内容
        long assessFormId = activityObj.getLong("assessform.id");
        DynamicObject assessForm = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        // Keeps only the area configuration entries registered as the custom area type.
        List<DynamicObject> customAreaConfEntry = (List<DynamicObject>)assessForm.getDynamicObjectCollection("areaconfentry").stream()
                .filter(obj -> AssessRuleConstants.CUSTOM_AREA_PK.equals(obj.getLong("areareg.id")))
                .collect(Collectors.toList());
        if(!customAreaConfEntry.isEmpty()) {
            ObjCustomAreaInsEntityService objCustomAreaInsEntityService = new ObjCustomAreaInsEntityService();
            DynamicObjectCollection customAreaDynamicCollection = new DynamicObjectCollection();
            long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            for(DynamicObject customAreaConf : customAreaConfEntry){
                long areaConfId = customAreaConf.getLong("areaconf");
                // Configurations with no matching permission entry are skipped, so no instance is
                // made for them.
                ContentAreaEntryEvaDto contentAreaEntryEvaDto = contentAreaEntryEvaDtoMap.get(areaConfId);
                if(contentAreaEntryEvaDto != null){
                    //展示项
                    boolean areaDisplayItem = contentAreaEntryEvaDto.getAreaDisplayItem();
                    // Displayed areas are left alone; only areas hidden at this node get a
                    // generated instance.
                    if(areaDisplayItem){
                        continue;
                    }
                    QFilter filter = new QFilter("flowrutask", "=", taskId);
                    filter.and(new QFilter("areaconf", "=", Long.valueOf(areaConfId)));
                    // The existing instance for this task and area configuration is deleted first,
                    // so repeated submits leave exactly one.
                    objCustomAreaInsEntityService.deleteByFilter(new QFilter[]{filter});
                    DynamicObject customAreaObj = objCustomAreaInsEntityService.generateEmptyDynamicObject();
                    customAreaObj.set("flowrutask", taskId);
                    customAreaObj.set("flowruproc", flowruprocId);
                    customAreaObj.set("flowrunode", flowrunodeId);
                    customAreaObj.set("flowrurole", flowruroleId);
                    customAreaObj.set("activity", activityId);
                    customAreaObj.set("assessyear", assessyear);
                    customAreaObj.set("assessperiod", assessperiod);
                    customAreaObj.set("perforg", perfOrgId);
                    customAreaObj.set("actevalobj", actEvalObjId);
                    customAreaObj.set("areaconf", areaConfId);
                    // Generated instances start non-editable, and creator and modifier are both
                    // the current user.
                    customAreaObj.set("iscanedit", false);
                    customAreaObj.set("creator", userId);
                    customAreaObj.set("createtime", now);
                    customAreaObj.set("modifier", userId);
                    customAreaObj.set("modifytime", now);
                    customAreaDynamicCollection.add(customAreaObj);
                }
            }
            if(!customAreaDynamicCollection.isEmpty()){
                // All new instances are saved in one call, and only when at least one was built.
                objCustomAreaInsEntityService.save(customAreaDynamicCollection);
            }
        }
    }


    /**
     * 回滚本部记录
     * @param taskIdStr 任务id
     */
    private void rollBackHostTaskRecord(String taskIdStr) {
        // Passes the host task id to the service rollback, but only when the task is marked as a
        // co-task; a blank id returns at once.
        if(StringUtils.isEmpty(taskIdStr)){
            return;
        }
        long taskId = Long.parseLong(taskIdStr);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        boolean iscotask = taskObj.getBoolean("iscotask");
        long hostTaskId = taskObj.getLong("hosttask.id");
        // The list is built in every case, but it is used only in the co-task branch.
        List<Long> hostTaskIdList = Collections.singletonList(hostTaskId);
        if(iscotask){
            APP_SERVICE.rollBackHostTaskRecord(hostTaskIdList);
        }
    }

    private void updateIsCanEdit(String taskIdStr) {
        // A null or whitespace-only id returns without any update.
        if (taskIdStr == null || "".equals(taskIdStr.trim())) {
           return;
        }
        List<Long> taskIds = new ArrayList<>(10);
        Long taskId = Long.parseLong(taskIdStr);
        taskIds.add(taskId);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        boolean iscotask = taskObj.getBoolean("iscotask");
        if(iscotask){
            // For a co-task the host task is locked too, since genHostTaskAreaRecord wrote copies
            // under the host id.
            long hostTaskId = taskObj.getLong("hosttask.id");
            taskIds.add(hostTaskId);
        }
        // All four record types get the same task list and the same false flag.
        APP_SERVICE.updateGenIndRecordCanEditByTask(taskIds, false);
        APP_SERVICE.updateAddSubIndRecordCanEditByTask(taskIds, false);
        APP_SERVICE.updateAttachIndRecordCanEditByTask(taskIds, false);
        APP_SERVICE.updateCustomRecordCanEditByTask(taskIds, false);
    }

    /**
     * 同步最新提交指标内容
     */
    private void syncIndicatorDataInfo(FormShowParameter formShowParameter){
        // The parameter holds a JSON array of child page ids. A blank value, or a null parse
        // result, means nothing is synced.
        String subEvalRecordPageListStr = (String)formShowParameter.getCustomParam("subEvalRecordPageList");
        if(HRStringUtils.isBlank(subEvalRecordPageListStr)){
            return;
        }
        List<String> subEvalRecordPageList = (List)SerializationUtils.fromJsonString(subEvalRecordPageListStr, List.class);
        if(subEvalRecordPageList != null){
            for(String subEvalRecordPage : subEvalRecordPageList){
                IFormView subAreaPage = this.getView().getView(subEvalRecordPage);
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                // Each child page runs its "syncindicator" operation with "ishasright" set, the
                // same variable the refreshes pass.
                subAreaPage.invokeOperation("syncindicator", option);
            }
        }
    }

    /**
     * 调用父视图的保存方法
     */
    protected void invokeSaveOp() {
        // The cache flag is written before the save so the parent's handlers can see that the save
        // was started from this dialog.
        this.getView().getParentView().getPageCache().put("isInvokeOperation", "true");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        this.getView().getParentView().invokeOperation("save",option);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 设置界面显示的内容
     */
    private void setEntryAndTextData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String jsonStr = (String)formShowParameter.getCustomParam("areaSubTotalList");
        List<EvalSubmitShowInfoDto> list  = new ArrayList<EvalSubmitShowInfoDto>(10);
        boolean isShowAreaScore = false;
        if(!HRStringUtils.isBlank(jsonStr)){
            // The "areaSubTotalList" JSON is parsed into row DTOs; a blank parameter or a null
            // result leaves an empty list, so no rows are drawn.
            list =  (List<EvalSubmitShowInfoDto>) kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(jsonStr, EvalSubmitShowInfoDto.class);
        }
        if(list == null ) {
            list  = new ArrayList<EvalSubmitShowInfoDto>(10);
        }
        //隐藏提示信息
        this.getView().setVisible(false, new String[]{"tipsflex"});
        //任意一项展示分数，则显示域分数
        for(int i = 0;i<list.size(); i++){
            EvalSubmitShowInfoDto infoDto = list.get(i);
            // One row with showson set is enough to show the area score panels.
            if(infoDto.isShowson()){
                isShowAreaScore = true;
                break;
            }
        }

       // Column container keyed "arealistap". Its rows are added in the loop below and then pushed
       // to the view in one updateControlMetadata call.
       FlexPanelAp listApFlex = ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder("arealistap")
                .setDirection("column")
                .setAlignItems("flex-start")
                .setJustifyContent("stretch")
                .setWrap(false)
                .setPaddingTop("6px"))
                .setPaddingBottom("6px"))
                .setGrow(1)
                .setShrink(1)
                .build();

        for (int i = 0;i<list.size(); i++){
            // Row keys follow the index, for example "arealistitemap0", and its labels become
            // "arealistitemap0_name" and "arealistitemap0_val".
            String areaItem = "arealistitemap"+i;
            //itemContainer
            String paddingRight = "40px";
            // Lists of four rows or more use 32px right padding instead of 40px.
            if(list.size() >= 4) {
                paddingRight = "32px";
            }
            FlexPanelAp tableItemAp =  ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) ((HRFlexPanelAp.Builder) new HRFlexPanelAp.Builder(areaItem)
                    .setDirection("row")
                    .setJustifyContent("space-between")
                    .setAlignItems("center")
                    .setWrap(false)
                    .setWidth("100%")
                    .setHeight("auto")
                    .setMarginTop("6px"))
                    .setMarginBottom("6px"))
                    .setPaddingLeft("4px"))
                    .setPaddingRight(paddingRight))
                    .setGrow(0)
                    .setShrink(0)
                    .setBackColor("#ffffff")
                    .build();
            EvalSubmitShowInfoDto infoDto = list.get(i);
            String name = infoDto.getName();
            LabelAp nameAp = new LabelAp();
            String nameId = areaItem + "_name";
            nameAp.setId(nameId);
            nameAp.setKey(nameId);
            nameAp.setName(new LocaleString(name));
            nameAp.setFontSize(12);
            // The name column has a fixed 260px width and the score column 60px, so the scores
            // line up across rows.
            nameAp.setWidth(new LocaleString("260px"));
            nameAp.setForeColor("#212121");
            nameAp.setFontWeight("400");
            nameAp.setAutoTextWrap(false);
            nameAp.setParentId(areaItem);
            tableItemAp.getItems().add(nameAp);

            String score = String.valueOf(infoDto.getScore());
            LabelAp valueAp = new LabelAp();
            String valueId = areaItem + "_val";
            valueAp.setId(valueId);
            valueAp.setKey(valueId);
            valueAp.setFontSize(14);
            valueAp.setFontWeight("600");
            valueAp.setWidth(new LocaleString("60px"));
            valueAp.setTextAlign("right");
            valueAp.setForeColor("#ff991c");
            // The score text is filled only when the row has showson set; otherwise the label
            // stays empty but keeps its width.
            if(infoDto.isShowson()) {
                valueAp.setName(new LocaleString(score));
            }
            valueAp.setAutoTextWrap(false);
            valueAp.setParentId(areaItem);
            tableItemAp.getItems().add(valueAp);
            listApFlex.getItems().add(tableItemAp);

        }
        // The dynamically built container replaces the metadata of the "arealistap" control.
        this.getView().updateControlMetadata(listApFlex.getKey(), listApFlex.createControl());

        //分数部分
            Integer numAccuracy = formShowParameter.getCustomParam("numAccuracy") == null ? Integer.valueOf(2) : (Integer)formShowParameter.getCustomParam("numAccuracy");
            // The defaults are 2 decimals and rounding mode 4, which is BigDecimal.ROUND_HALF_UP.
            // For example, 87.456 becomes 87.46, while 90 becomes 90.00 and is then printed as
            // "90" by stripTrailingZeros and toPlainString.
            Integer scaleType = formShowParameter.getCustomParam("scaleType") == null ? Integer.valueOf(4) : (Integer)formShowParameter.getCustomParam("scaleType");
            BigDecimal totalScore = getTotalScore(formShowParameter);
            totalScore = totalScore.setScale(numAccuracy.intValue(), scaleType.intValue());
            String totalLevel = (String)formShowParameter.getCustomParam("totalLevel");
            StringBuilder builder = new StringBuilder();
            if (totalScore != null && isDisplayOse()) {
                builder.append(totalScore.stripTrailingZeros().toPlainString());
            }
            // The level is appended after a "/" only when score text is already present. With the
            // score hidden only the level shows, and when both are allowed the label reads like
            // "90/" followed by the level.
            if (!HRStringUtils.isBlank(totalLevel) && isDisplayOle()) {
                if(!HRStringUtils.isBlank(builder.toString())){
                    builder.append("/");
                }
                builder.append(totalLevel);
            }
        Boolean isShowInFlow = formShowParameter.getCustomParam("isShowInFlow") == null ? Boolean.FALSE : (Boolean)formShowParameter.getCustomParam("isShowInFlow");
        Boolean isCrossEvaluate = formShowParameter.getCustomParam("isCrossEvaluate") == null ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam("isCrossEvaluate");
        // The total line appears only when there is text, isShowInFlow is true and isCrossEvaluate
        // is false; a missing parameter counts as false.
        if(!HRStringUtils.isBlank(builder.toString()) && isShowInFlow && !isCrossEvaluate) {
            this.getView().setVisible(true, new String[]{"labelap", "totalscore"});
            Label control = getControl("totalscore");
            control.setText(builder.toString());
        }else{
            this.getView().setVisible(false, new String[]{"labelap", "totalscore"});
        }
        //设置是否展示域父域分
        this.getView().setVisible(isShowAreaScore, new String[]{"flexpanelap", "flexpanelap1"});
        this.getView().setVisible(!isShowAreaScore, new String[]{"flexpanelap3"});

    }

    /**
     * Reads the "sumPermSetting" JSON from the parent's page cache and returns ole.displayItem;
     * when the cache entry or "ole" is missing, it returns false.
     */
    private Boolean isDisplayOle(){
        boolean flag= false;
        String sumPermSettingStr = this.getView().getParentView().getPageCache().get("sumPermSetting");
        if (sumPermSettingStr != null) {
            HashMap<String, Object> sumPermSetting = (HashMap) SerializationUtils.fromJsonString(sumPermSettingStr, HashMap.class);
            if(sumPermSetting.get("ole") != null){
                HashMap<String, Object> oleMap = (HashMap) sumPermSetting.get("ole");
                flag =  (Boolean)oleMap.get("displayItem");
            }
        }
        return flag;
    }

    /**
     * Same lookup as isDisplayOle but under the "ose" key, and it decides whether the numeric
     * total is shown.
     */
    private Boolean isDisplayOse(){
        boolean flag = false;
        String sumPermSettingStr = this.getView().getParentView().getPageCache().get("sumPermSetting");
        if (sumPermSettingStr != null) {
            HashMap<String, Object> sumPermSetting = (HashMap) SerializationUtils.fromJsonString(sumPermSettingStr, HashMap.class);
            if(sumPermSetting.get("ose") != null){
                HashMap<String, Object> oleMap = (HashMap) sumPermSetting.get("ose");
                flag =  (Boolean)oleMap.get("displayItem");
            }
        }
        return flag;
    }

    /**
     * Integer and Long values go through toString and String values are parsed, while any other
     * non-null value must already be a BigDecimal. A missing parameter casts to null and becomes
     * BigDecimal.ZERO, so callers always get a number.
     */
    private static BigDecimal getTotalScore(FormShowParameter formShowParameter) {
        Object totalScoreObj = formShowParameter.getCustomParam("totalScore");
        BigDecimal totalScore;
        if (!(totalScoreObj instanceof Integer) && !(totalScoreObj instanceof Long)) {
            if (totalScoreObj instanceof String) {
                totalScore = new BigDecimal((String)totalScoreObj);
            } else {
                totalScore = (BigDecimal)totalScoreObj;
            }
        } else {
            totalScore = new BigDecimal(totalScoreObj.toString());
        }

        if (totalScore == null) {
            totalScore = BigDecimal.ZERO;
        }
        return totalScore;
    }

}
