/*
 * Serves as the base form plugin for an indicator area that sits inside a parent evaluation-object
 * view. It decides whether indicator rows can be deleted or edited, using workflow task state, the
 * node type and current node id that the parent view keeps in its page cache, the reviewer-edit
 * flag and data locks. It opens indicator detail pages in view or edit mode. Saves run on this
 * view first and then on the parent. The required-field lists it builds for each area are cached
 * as JSON in the parent and grandparent page caches.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activity.AreaInstanceEdit;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/*
* @see: REVIEWER_CAN_EDIT 审核人在指标审核节点中是否可编辑
* */
public abstract class AssignIndicatorAreaInstanceEdit extends AreaInstanceEdit {

    /**
     * Logger for the reviewer-edit decisions and for missing node roles.
     */
    private static final Log LOG = LogFactory.getLog(AssignIndicatorAreaInstanceEdit.class);

    /**
     * Checks run in a fixed order: a REVIEWER_CAN_EDIT custom param of true wins at once.
     * Otherwise the task's node role decides through its reviewercanedit flag. A missing task, a
     * task id of 0 or an empty node role all give true.
     */
    protected boolean isReviewerCanEdit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object reviewerCanEdit = formShowParameter.getCustomParam("REVIEWER_CAN_EDIT");
        // Only a true param short-circuits; a false or null param falls through to the task
        // lookup, so false on its own does not deny editing.
        if (reviewerCanEdit != null && (Boolean)reviewerCanEdit) {
            LOG.warn("isReviewerCanEdit is {} ",reviewerCanEdit);
            return (Boolean) reviewerCanEdit;
        }
        Long taskId = this.getTaskId();
        if (taskId != null && taskId != 0) {
            FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
            DynamicObject nodeRole = flowRuProcApplicationService.queryNodeRoleByTask(taskId);
            if (HRObjectUtils.isEmpty(nodeRole)) {
                LOG.warn("nodeRole is empty,taskId {} ",taskId);
                return true;
            }
            return nodeRole.getBoolean("reviewercanedit");
        }
        return true;
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Both values come from the parent view's page cache as strings, so they are compared as
        // strings against the node type constant and the row's flowrunode.
        String nodeTypeId = (String) this.getView().getParentView().getPageCache().get("nodeTypeId");
        String currentNodeId = (String)this.getView().getParentView().getPageCache().get("currentNodeId");
        if ((HRStringUtils.equals(operateKey, "deleteindicator"))) {
            if (!HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) || !this.isReviewerCanEdit()) {
                DynamicObjectCollection allIndicatorDys = this.getModel().getEntryEntity("entryentity");
                EntryGrid assGroupEntry = (EntryGrid)this.getView().getControl("entryentity");
                int[] selectRows = assGroupEntry.getSelectRows();
                DynamicObject[] selectIndicatorDys = new DynamicObject[selectRows.length];
                // Walks the selected rows and stops at the first row that the current node did not
                // add. One such row cancels the whole delete.
                for(int i = 0; i < selectRows.length; ++i) {
                    selectIndicatorDys[i] = (DynamicObject)allIndicatorDys.get(selectRows[i]);
                    // A row belongs to the current node when its flowrunode is 0 or equals
                    // currentNodeId. For example, with currentNodeId "123", a row with flowrunode
                    // 123 passes and a row with 456 blocks the delete.
                    boolean isCurrentNodeAdd = HRObjectUtils.equals(((DynamicObject)allIndicatorDys.get(selectRows[i])).getLong("flowrunode"), 0L) || HRStringUtils.equals(((DynamicObject)allIndicatorDys.get(selectRows[i])).getString("flowrunode"), currentNodeId);
                    if (!isCurrentNodeAdd) {
                        // Finds the parent's area entry whose areains equals this instance id, so
                        // the registered area type picks the tip's name field: indctrname for
                        // normal and plus-minus areas, keyactname for the attach area.
                        DynamicObjectCollection areaEntry = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("areaentry");
                        Long insId = this.getModel().getDataEntity().getLong("id");
                        DynamicObject areaEntity = areaEntry.stream().filter((item) -> {
                            return insId.equals(item.getLong("areains"));
                        }).findFirst().orElse(null);
                        Long areaRegId = areaEntity.getLong("areareg.id");
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                            this.getView().showTipNotification(ResManager.loadKDString("指标“{0}”由上一节点制定，不支持删除。", "AssignIndicatorAreaInstanceEdit_0", "opmc-epa-formplugin", new Object[]{((DynamicObject)allIndicatorDys.get(selectRows[i])).getString("indctrname")}));
                        }

                        if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                            this.getView().showTipNotification(ResManager.loadKDString("指标“{0}”由上一节点制定，不支持删除。", "AssignIndicatorAreaInstanceEdit_0", "opmc-epa-formplugin", new Object[]{((DynamicObject)allIndicatorDys.get(selectRows[i])).getString("keyactname")}));
                        }

                        // Cancels for every area type, even one that matched neither tip, and
                        // returns so the preset and status checks do not run.
                        args.setCancel(true);
                        return;
                    }
                }
                // Checks the whole selection for preset indicators. A single selected row gets a
                // short message; several rows get a message asking the user to reselect.
                boolean isPreInstall = Arrays.stream(selectIndicatorDys).anyMatch((indicatorDy) -> {
                    return indicatorDy.getBoolean("ispreinstall");
                });
                if (isPreInstall) {
                    args.setCancel(true);
                    String msg;
                    if (selectIndicatorDys.length == 1) {
                        msg = ResManager.loadKDString("预设的指标不允许删除", "AssignIndicatorAreaInstanceEdit_1", "opmc-epa-formplugin", new Object[0]);
                    } else {
                        msg = ResManager.loadKDString("不支持“删除”预设的指标，请重新选择。", "AssignIndicatorAreaInstanceEdit_2", "opmc-epa-formplugin", new Object[0]);
                    }
                    this.getView().showTipNotification(msg);
                }
                // The object-status check runs only when there is no task id. If the evaluation
                // object from the parent model is in TARGET_FORMULATING status, the delete is
                // cancelled with an error.
                IDataModel dataModel = this.getView().getParentView().getModel();
                Long objId = dataModel.getDataEntity().getLong("id");
                ActEvalObjManageDomainService actEvalObjManageDomainService = new ActEvalObjManageDomainService();
                DynamicObject[] dynamicObjects = actEvalObjManageDomainService.queryActEvalObjByIds(Collections.singletonList(objId));
                if (dynamicObjects != null && dynamicObjects.length > 0 && this.getTaskId() == null) {
                    DynamicObject dynamicObject = dynamicObjects[0];
                    String nodeStatus = dynamicObject.getString("nodestatus");
                    if (HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
                        args.setCancel(true);
                        this.getView().showErrorNotification(ResManager.loadKDString("该制定对象已启动或已完成指标制定，不支持删除指标。", "AssignIndicatorAreaInstanceEdit_3", "opmc-epa-formplugin", new Object[0]));
                    }
                }

            }
        }
    }

    /**
     * After submitvalid completes, the area's required fields are checked against the operation
     * result.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("submitvalid", operateKey)) {
            AssignIndicatorPageUtils.validateAreaMustEnterField(this.getView(), args);
        }
    }

    @Override
    protected void invokeSaveOp() {
        this.getView().getPageCache().put("isInvokeOperation", "true");
        String isFromPssTodo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
        String isFromPlatformTask = (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
        if (!"true".equals(isFromPssTodo) && !"1".equals(isFromPlatformTask)) {
            this.getView().invokeOperation("save");
            this.getView().getParentView().invokeOperation("save");
        } else {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            this.getView().invokeOperation("save", option);
            this.getView().getParentView().invokeOperation("save", option);
        }
    }

    /**
     * Checks task validity first: an expired or not-active task shows an error on the parent and
     * closes it before any link handling. After that, only the indctrname and keyactname links
     * open the indicator page, in a mode chosen by the origin list, the status and the row.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        Long taskId = this.getTaskId();
        if (taskId != null) {
            FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
            String taskStatus = flowRuProcApplicationService.getTaskStatus(taskId);
            if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.EXPIRED.getCode()) || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("任务已失效。", "AssignIndicatorAreaInstanceEdit_21", "opmc-epa-formplugin", new Object[0]));
                this.getView().getParentView().close();
                return;
            }
        }

        String fieldName = event.getFieldName();
        if (HRStringUtils.equals(fieldName, "indctrname") || HRStringUtils.equals(fieldName, "keyactname")) {
            int rowIndex = event.getRowIndex();
            DynamicObject dynamicObject = ((DynamicObjectCollection)this.getModel().getEntryEntity("entryentity")).get(rowIndex);
            Long indicatorId = (Long)((DynamicObject)dynamicObject).getPkValue();
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            String from = (String)this.getView().getFormShowParameter().getCustomParam("from");
            boolean isPreInstall = ((DynamicObject)dynamicObject).getBoolean("ispreinstall");
            // Opened from the to-be-formulated list, the indicator always opens in edit mode.
            // Preset rows go to the formulate page and have the from param stored again first.
            if ("epa_tobetargetformulate".equals(from)) {
                if (isPreInstall) {
                    status = OperationStatus.EDIT;
                    this.getView().getFormShowParameter().setCustomParam("from", from);
                    this.showTobeFormulateIndicatorView((OperationStatus)status, indicatorId, from);
                } else {
                    status = OperationStatus.EDIT;
                    this.showIndicatorView((OperationStatus)status, indicatorId);
                }

            } else {
                // Opened from the formulating or formulated lists, the indicator always opens
                // read-only.
                boolean isFromIngOrEdList = "epa_targetformulating".equals(from) || "epa_targetformulated".equals(from);
                if (isFromIngOrEdList) {
                    status = OperationStatus.VIEW;
                    this.showIndicatorView((OperationStatus)status, indicatorId);
                } else if (OperationStatus.VIEW.equals(status)) {
                    String nodeTypeId = (String)this.getView().getParentView().getPageCache().get("nodeTypeId");
                    if (HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && this.isReviewerCanEdit() && this.isTaskCanOp(this.getTaskId())) {
                        status = OperationStatus.EDIT;
                    }

                    this.showIndicatorView((OperationStatus)status, indicatorId);
                } else {
                    // The iseditable property may not exist on the row's entity type, so it is
                    // looked up first. When absent, the row counts as editable.
                    boolean existField = ((DynamicObject)dynamicObject).getDataEntityType().getProperties().stream().anyMatch((property) -> {
                        return HRStringUtils.equals(property.getName(), "iseditable");
                    });
                    boolean isEditable = true;
                    if (existField) {
                        isEditable = ((DynamicObject)dynamicObject).getBoolean("iseditable");
                    }

                    boolean isNodeInd = true;
                    String flowRuNodeId = ((DynamicObject)dynamicObject).getString("flowrunode");
                    // A flowrunode of "0" marks a row that no node added. Any row added by a node
                    // opens in edit mode; for the others, iseditable decides.
                    if ("0".equals(flowRuNodeId)) {
                        isNodeInd = false;
                    }

                    String currentNodeId = (String)this.getView().getParentView().getPageCache().get("currentNodeId");
                    currentNodeId = currentNodeId == null ? "0" : currentNodeId;
                    boolean isCurrentNodeAdd = HRStringUtils.equals(flowRuNodeId, currentNodeId);
                    if (isNodeInd) {
                        status = OperationStatus.EDIT;
                    } else if (isEditable) {
                        status = OperationStatus.EDIT;
                    } else {
                        status = OperationStatus.VIEW;
                    }
                    //任务处理中时，数据被他人锁定则只读
                    if (this.isTaskOperate(taskId)) {
                        // The lock check uses the node id of the task, not the task id. A lock on
                        // epa_actevalobj in the default_netctrl group makes the page read-only
                        // unless the current user holds it.
                        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
                        Long nodeId = actEvalObjDetailApplicationService.queryNodeId(taskId);
                        MutexLockInfo lockInfo = new MutexLockInfo();
                        lockInfo.setStrict(true);
                        lockInfo.setEntityNumber("epa_actevalobj");
                        lockInfo.setOperationKey("nodeview");
                        lockInfo.setCallSource("default");
                        lockInfo.setDataObjId(nodeId.toString());
                        DataMutex dataMutex = DataMutex.create();
                        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
                        if (lockInfoMap != null) {
                            Long currentUserId = UserServiceHelper.getCurrentUserId();
                            // The stored userid string is parsed to a Long. A holder id of 0, or
                            // any id other than the current user, forces view mode; no lock entry
                            // leaves the status unchanged.
                            Long userId = Long.valueOf((String)lockInfoMap.get("userid"));
                            if (userId == 0 || !currentUserId.equals(userId)) {
                                status = OperationStatus.VIEW;
                            }
                        }
                    }

                    String nodeTypeId = (String)this.getView().getParentView().getPageCache().get("nodeTypeId");
                    // This audit override runs last, so it wins over both the lock downgrade and
                    // the iseditable result.
                    if (HRStringUtils.equals(nodeTypeId, String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && this.isReviewerCanEdit() && this.isTaskCanOp(this.getTaskId())) {
                        status = OperationStatus.EDIT;
                    }

                    this.showIndicatorView((OperationStatus)status, indicatorId);
                }
            }
        }
    }

    /**
     * Returns true only when the first task returned for the id has PROCESSING status. A null or
     * empty result gives false.
     */
    private boolean isTaskOperate(Long taskId) {
        List<Long> taskIds = new ArrayList();
        taskIds.add(taskId);
        FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
        DynamicObject[] taskDys = flowRuProcApplicationService.queryTaskByIds(taskIds);
        if (taskDys != null && taskDys.length > 0) {
            String taskstatus = taskDys[0].getString("taskstatus");
            if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskstatus)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the task's status code through the workflow service. Only the codes "20" and "30"
     * count as operable; any other value gives false.
     */
    private boolean isTaskCanOp(Long taskId) {
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        Map<Long, String> idStatusMap = workFlowApplicationService.queryTasksStatusByIds(Collections.singletonList(taskId));
        String status = (String)idStatusMap.get(taskId);
        return HRStringUtils.equals("20", status) || HRStringUtils.equals("30", status);
    }

    /**
     * After the add-indicator dialog closes with data, the addindicator operation runs again,
     * marked systeminvoke. From a to-do or a platform task it also carries ishasright=true. A null
     * return means nothing was chosen, so nothing runs.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (HRStringUtils.equals(actionId, "addindicator")) {
            if (returnData == null) {
                return;
            }

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            String isFromPssTodo = (String)this.getView().getFormShowParameter().getCustomParam("isFromPssToDo");
            String isFromPlatformTask = (String)this.getView().getFormShowParameter().getCustomParam("isFromPlatformTask");
            if ("true".equals(isFromPssTodo) || "1".equals(isFromPlatformTask)) {
                operateOption.setVariableValue("ishasright", "true");
            }

            this.getView().invokeOperation("addindicator", operateOption);
        }

    }

    /**
     * Except when opened from the formulated list, hides indicator rows added at later nodes
     * before the superclass binds. The currentIndex param defaults to 0 when absent.
     */
    public void afterBindData(EventObject e) {
        int currentIndex = 0;
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String from = (String)formShowParameter.getCustomParam("from");
        if ("epa_targetformulated".equals(from)) {
            super.afterBindData(e);
        } else {
            Integer currentIndexInt = (Integer)formShowParameter.getCustomParam("currentIndex");
            if (currentIndexInt != null) {
                currentIndex = currentIndexInt;
            }

            DynamicObjectCollection lecturerCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = lecturerCol.iterator();

            while(iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                int index = dynamicObject.getInt("addnodeindex");
                // Removes rows whose addnodeindex is greater than currentIndex. For example, with
                // currentIndex 2, rows at index 3 are removed and rows at 0 to 2 stay. Removal
                // goes through the iterator so the loop over the collection stays valid.
                if (index > currentIndex) {
                    iterator.remove();
                }
            }

            // Refreshes the grid so the removed rows disappear before the superclass's
            // afterBindData runs.
            this.getView().updateView("entryentity");
            super.afterBindData(e);
        }
    }

    /**
     * Indexes the permission DTOs by area field id. A null list gives an empty map, null entries
     * are skipped, and with duplicate ids the last one wins.
     */
    private Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap(16);
        if (fieldEntryEvaDtos != null) {
            Iterator dtoIterator = fieldEntryEvaDtos.iterator();

            while(dtoIterator.hasNext()) {
                ContentFieldEntryEvaDto fieldEntryEvaDto = (ContentFieldEntryEvaDto)dtoIterator.next();
                if (fieldEntryEvaDto != null) {
                    filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
                }
            }
        }

        return filePermMap;
    }

    /**
     * Builds the must-input list for one area configuration. Only fields whose permission entry
     * exists and is marked for display are considered; of these, the ones marked must-input are
     * collected by field number.
     */
    protected void checkMustInput(IFormView view, DynamicObject conf, Long areaReg, List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        Map<Long, ContentFieldEntryEvaDto> filePermMap = this.change2PermMap(fieldEntryEvaDtos);
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        List<String> mustInputFieldList = new ArrayList(16);
        Iterator fieldIterator = entryEntity.iterator();

        while(fieldIterator.hasNext()) {
            DynamicObject fieldInfo = (DynamicObject)fieldIterator.next();
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            String fieldKey = fieldInfo.getString("areafield.number");
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = (ContentFieldEntryEvaDto)filePermMap.get(areaFieldId);
            if (permFileDto != null && permFileDto.getFieldDisplayItem()) {
                entryFieldAp.setId(fieldKey);
                entryFieldAp.setKey(fieldKey);
                //判断是否超链接字段
                if (HRStringUtils.equals(fieldKey, "indctrname") || HRStringUtils.equals(fieldKey, "keyactname")) {
                    entryFieldAp.setHyperlink(true);
                }

                if (permFileDto.getFieldMustInputItem()) {
                    mustInputFieldList.add(fieldKey);
                }
            }
        }

        // Stores the area's custom name in this view's page cache under validate_areacustname,
        // then publishes the list to the parent caches.
        view.getPageCache().put("validate_areacustname", conf.getString("areacustname"));
        this.cacheMustInputFields(view, conf, areaReg, mustInputFieldList);
    }

    private void cacheMustInputFields(IFormView view, DynamicObject conf, Long areaReg, List<String> mustInputFieldList) {
        if (view != null) {
            IFormView parentsView = view.getParentView();
            // The key joins the area registration and configuration ids; areaReg 5 and conf id 9
            // give "indicatorMustInput_5_9". The list is written as a JSON array, such as
            // ["indctrname"], to the parent and, if present, the grandparent.
            String cacheKey = "indicatorMustInput_" + areaReg + "_" + conf.getLong("id");
            if (parentsView != null) {
                parentsView.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
                IFormView batchMageView = parentsView.getParentView();
                if (batchMageView != null) {
                    batchMageView.getPageCache().put(cacheKey, JSON.toJSONString(mustInputFieldList));
                }
            }
        }

    }
}
