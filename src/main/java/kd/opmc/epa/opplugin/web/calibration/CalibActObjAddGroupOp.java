/*
 * Operation plug-in of add_group on the calibration objects of an activity (epa_calibactobj): the
 * second pass the list plug-in runs after a group was chosen, with the group's id in the option
 * variable calibGroupId. The selected calibration objects join that group as members with their
 * original results; those already in it are left as they are. A group that is no longer waiting
 * for calibration takes no members.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public class CalibActObjAddGroupOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String calibGroupId = getOption().getVariableValue("calibGroupId");
        DynamicObject group = HRStringUtils.isEmpty(calibGroupId) ? null
                : new CalibGroupApplicationService().loadCalibGroup(Long.parseLong(calibGroupId));
        if (group == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("校准组已不存在，请刷新页面。", "CalibActObjAddGroupOp_0",
                    "opmc-epa-opplugin", new Object[0]));
        } else if (!CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(group.getString("datastatus"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("校准组“{0}”不是“待校准”状态，不支持调整校准对象。", "CalibActObjAddGroupOp_1",
                    "opmc-epa-opplugin", new Object[]{group.getString("name")}));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> calibActObjIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject calibActObj : e.getDataEntities()) {
            calibActObjIds.add(calibActObj.getLong("id"));
        }
        if (!calibActObjIds.isEmpty()) {
            new CalibGroupApplicationService().addGroupObjByCalibActObj(
                    Long.parseLong(getOption().getVariableValue("calibGroupId")), calibActObjIds);
        }
    }
}
