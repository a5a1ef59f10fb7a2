/*
 * Operation plug-in of finish on the calibration group list (epa_calibgroup), run once the list
 * plug-in's confirm was answered: the selected calibrating groups end before their flow is done.
 * The open tasks of their flow expire, and each group is completed with the latest results its
 * members hold. A group waiting for calibration or already completed is refused.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public class CalibGroupFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<String> errors = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject group : e.getDataEntities()) {
            if (!CalibGroupDataStatusEnum.CALIBING.getValue().equals(group.getString("datastatus"))) {
                errors.add(ResManager.loadKDString("校准组“{0}”不是“校准中”状态，不支持结束。", "CalibGroupFinishOp_0",
                        "opmc-epa-opplugin", new Object[]{group.getString("name")}));
            }
        }
        if (!errors.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(String.join("\r\n", errors));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> groupIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject group : e.getDataEntities()) {
            groupIds.add(group.getLong("id"));
        }
        if (!groupIds.isEmpty()) {
            new CalibGroupApplicationService().finishCalibGroup(groupIds);
        }
    }
}
