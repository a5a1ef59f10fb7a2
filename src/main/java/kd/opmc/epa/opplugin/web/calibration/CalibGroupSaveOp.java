/*
 * Operation plug-in of save on a calibration group (epa_calibgroup), as the group form saves it
 * with the option variables updateWorkFlow and procEntryHasData "true": once the group is stored,
 * its process rows (procentry: custom name, calibration type, handler) become the nodes of the
 * group's calibration flow, for a group still waiting for calibration. A row without type or name
 * stops the save.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.common.enums.calibration.CalibTypeEnum;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class CalibGroupSaveOp extends AbstractOperationServicePlugIn {

    private boolean updatesFlow(DynamicObject group) {
        return "true".equals(getOption().getVariableValue("updateWorkFlow"))
                && "true".equals(getOption().getVariableValue("procEntryHasData"))
                && CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(group.getString("datastatus"));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject group : e.getDataEntities()) {
            if (!updatesFlow(group)) {
                continue;
            }
            for (DynamicObject row : group.getDynamicObjectCollection("procentry")) {
                String message = null;
                if (nodeType(row.getString("calibtype")) == null) {
                    message = ResManager.loadKDString("请设置“校准类型”。", "CalibGroupSaveOp_0", "opmc-epa-opplugin", new Object[0]);
                } else if (HRStringUtils.isBlank(row.getString("customname"))) {
                    message = ResManager.loadKDString("请填写“自定义名称”。", "CalibGroupSaveOp_1", "opmc-epa-opplugin", new Object[0]);
                }
                if (message != null) {
                    e.setCancel(true);
                    e.setCancelMessage(message);
                    return;
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        CalibGroupApplicationService service = new CalibGroupApplicationService();
        for (DynamicObject group : e.getDataEntities()) {
            if (!updatesFlow(group)) {
                continue;
            }
            List<CalibrationFlowNodeBo> nodes = new ArrayList<>(10);
            for (DynamicObject row : group.getDynamicObjectCollection("procentry")) {
                CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
                node.setNodeName(row.getString("customname"));
                node.setNodeTypeId(nodeType(row.getString("calibtype")));
                node.setNodeSeq(nodes.size() + 1);
                long dealUserId = row.getLong("dealuser.id");
                node.setUserIdList(dealUserId == 0L ? Collections.emptyList() : Collections.singletonList(dealUserId));
                nodes.add(node);
            }
            service.saveCalibGropProc(group.getLong("id"), nodes);
            // the group as stored now refers to its flow; the form's data keeps that for a later save
            group.set("workflow", service.loadCalibGroup(group.getLong("id")).get("workflow"));
        }
    }

    private static Long nodeType(String calibType) {
        if (CalibTypeEnum.CALIBRATE.getValue().equals(calibType)) {
            return NodeTypeConstants.CALIBRATION_CALIBRATE;
        }
        return CalibTypeEnum.AUDIT.getValue().equals(calibType) ? NodeTypeConstants.CALIBRATION_AUDIT : null;
    }
}
