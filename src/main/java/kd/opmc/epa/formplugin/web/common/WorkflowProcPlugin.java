/*
 * The flow page (epa_workflow_proc) that the evaluating, calibration, indicator and interview pages
 * open with the evalflowinsId parameter: it loads that run process with its nodes and shows the
 * process with its status and one entry row per node, in index order.
 */
package kd.opmc.epa.formplugin.web.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * 流程信息
 */
public class WorkflowProcPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long evalflowinsId = (Long) this.getView().getFormShowParameter().getCustomParam("evalflowinsId");
        WorkflowRuProcBo flowRuProcBo = new FlowRunSupDomainService().getRuProcInstance(evalflowinsId);
        DynamicObject flowRuProc = flowRuProcBo.getFlowRuProc();
        this.getModel().setValue("flowruproc", flowRuProc);
        this.getModel().setValue("procstatus", flowRuProc.getString("procstatus"));

        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("index");
        tableValueSetter.addField("name");
        tableValueSetter.addField("nodestatus");
        for (FlowRuNodeBo flowRuNodeBo : flowRuProcBo.getFlowRuNodeBoList()) {
            DynamicObject flowRuNode = flowRuNodeBo.getFlowRuNode();
            tableValueSetter.addRow(new Object[] { flowRuNode.getInt("index"), flowRuNode.getString("name"),
                    flowRuNode.getString("nodestatus") });
        }
        this.getModel().batchCreateNewEntryRow("entryentity", tableValueSetter);
    }
}
