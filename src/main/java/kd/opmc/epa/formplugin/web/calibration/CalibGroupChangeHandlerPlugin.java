/*
 * Lists the running workflow nodes of one calibration group in the "procentry" grid and handles
 * saving changes to who handles each node. When the page is created, it finds the group through
 * the "calibgroupid" custom parameter and loads the group's running process. It sorts the process
 * nodes by index and writes one row per node. Changing a row's handler sets that row's "ischange"
 * flag. A save must first pass a permission check and a check that the group still exists. After
 * any operation other than refresh, the page closes on success and refreshes on failure.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;

/**
 * 校准行动页面的校准组 校准人修改 插件
 *
 */
public class CalibGroupChangeHandlerPlugin extends HRDynamicFormBasePlugin{
    @Override
    public void afterCreateNewData(EventObject e) {
        renderProcEntryData();
    }

    /**
     * 渲染流程节点明细数据
     */
    public void renderProcEntryData(){
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Rows are filled only when the page is not in ADDNEW status; in add-new status the grid
        // stays empty.
        if(!OperationStatus.ADDNEW.equals(status)){
            getView().getModel().getDataEntity(true);
            // The custom parameter must hold a numeric string, because Long.valueOf throws on a
            // null or non-numeric value.
            Long calibgroupid = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("calibgroupid"));
            // 拿到当前流程
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
            DynamicObject[] calibgroupobj = baseServiceHelper.query("id,ruproc", new QFilter[]{new QFilter("id","=",calibgroupid)});
            ArrayList<Long> calibgroupidList = new ArrayList<>();
            // Reads the first result without checking, so the query must have found the group; an
            // empty result throws at index 0.
            calibgroupidList.add(Long.valueOf(calibgroupobj[0].getLong("ruproc.id")));
            CalibrationFlowRunDomainService calibrationFlowRunDomainService = new CalibrationFlowRunDomainService();
            Map<Long, CalibrationWFRunBo> calibrationRuFlows = calibrationFlowRunDomainService.getCalibrationRuFlows(calibgroupidList);
            if (calibrationRuFlows == null || calibrationRuFlows.size()==0){
                return;
            }
            // The result map is keyed by running process id, so the id passed in above is used
            // again for the lookup.
            CalibrationWFRunBo calibrationWFRunBo = calibrationRuFlows.get(calibgroupobj[0].getLong("ruproc.id"));
            if (calibrationWFRunBo != null){
                List<CalibrationRuNodeBo> calibrationRuNodeBoList = calibrationWFRunBo.getCalibrationRuNodeBoList();
                if (calibrationRuNodeBoList != null){
                    // Sorts nodes in ascending getIndex order, so rows appear in the order the
                    // process runs. Any comparison involving a null node returns 0, and the fill
                    // loop skips null nodes.
                    calibrationRuNodeBoList.sort(new Comparator<CalibrationRuNodeBo>() {
                        @Override
                        public int compare(CalibrationRuNodeBo o1, CalibrationRuNodeBo o2) {
                            if (o1 != null && o2 != null){
                                return o1.getIndex()-o2.getIndex();
                            }
                            return 0;
                        }
                    });
                }

                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // beginInit marks the rows below as set up by the code, not typed by the user.
                // Every exit after this point must call endInit, which is why the null-list branch
                // calls it before it returns.
                model.beginInit();

                // The order in which fields are added fixes the order of the addRow arguments
                // below: name, type, status, handler, task.
                TableValueSetter vs = new TableValueSetter();
                vs.addField("nodename");
                vs.addField("nodetypename");
                vs.addField("nodeStatus");
                vs.addField("dealuser");
                vs.addField("taskid");

                // 处理人明细值
                if (calibrationRuNodeBoList == null){
                    model.endInit();
                    return;
                }

                for (CalibrationRuNodeBo nodeBo: calibrationRuNodeBoList) {
                    if(nodeBo == null){continue;}
                    String nodeName = nodeBo.getNodeName();
                    List<Long> userIdList = nodeBo.getUserIdList();
                    String nodeTypeName = nodeBo.getNodeTypeName();
                    String nodeStatus = nodeBo.getNodeStatus();
                    Long taskId = nodeBo.getTaskId();
                    if(userIdList != null && !userIdList.isEmpty()){
                        // Only a node's first user becomes the row's handler. For example, users
                        // [101, 205] give dealuser 101, and a node with no users gets 0L.
                        vs.addRow(nodeName, nodeTypeName, nodeStatus, userIdList.get(0), taskId);
                    }else {
                        vs.addRow(nodeName, nodeTypeName, nodeStatus, 0L, taskId);
                    }
                }
                model.batchCreateNewEntryRow("procentry", vs);
                model.endInit();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 保存操作校验
        if ("save".equals(operateKey)) {
            // An empty message means the permission check passed. Any other text is shown to the
            // user and cancels the save.
            String permMsg = CalibUtils.calibGroupChgHandlerPermCheck();
            if (HRStringUtils.isEmpty(permMsg)) {
                Long calibgroupid = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("calibgroupid"));
                HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");
                // Stops the save when the group has been deleted since the page was opened.
                boolean exists = baseServiceHelper.isExists(calibgroupid);
                if(!exists){
                    getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CalibGroupChangeHandlerPlugin_0", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else {
                getView().showErrorNotification(permMsg);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Returns early for refresh, so the refresh started in the failure branch below does not
        // trigger this logic again.
        if("refresh".equals(operateKey)){
            return;
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        boolean success = operationResult.isSuccess();
        if (success) {
            getView().close();
        } else {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        IDataEntityProperty property = args.getProperty();
        if("dealuser".equals(property.getName())){    // 处理人变更时标记该行已修改
            // Every entry of the change set is read, and each row index points into
            // procentry. The row is flagged so that changed handlers can be told apart; nothing
            // here ever clears the flag.
            DynamicObjectCollection procentry = this.getView().getModel().getEntryEntity("procentry");
            for (int i = 0; i < args.getChangeSet().length; i++) {
                int rowIndex = args.getChangeSet()[i].getRowIndex();
                DynamicObject dynamicObject = (DynamicObject)procentry.get(rowIndex);
                dynamicObject.set("ischange", true);
            }
        }
    }
}
