/*
 * Operation plug-in of finish on the calibration activity list (epa_calibactivity): the selected
 * activities end. Only activities in progress end, and none while one of its groups is still
 * calibrating (that group is ended on the group list first).
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

/**
 * Every selected activity is checked before the transaction, and one failure cancels the whole
 * operation, so finishCalibActivity runs only when all of them pass.
 */
public class CalibActivityFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Errors are collected for all activities rather than stopping at the first one, so the
        // user sees every refusal in a single message.
        List<String> errors = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject activity : e.getDataEntities()) {
            if (!CalibActivityDataStatusEnum.PROCESSING.getValue().equals(activity.getString("datastatus"))) {
                errors.add(ResManager.loadKDString("校准活动“{0}”不是“进行中”状态，不支持结束。", "CalibActivityFinishOp_0",
                        "opmc-epa-opplugin", new Object[]{activity.getString("name")}));
                // An activity that is not in progress skips the group check, so it gives exactly
                // one message.
                continue;
            }
            // Only the names of this activity's groups that are calibrating are queried; if groups
            // A and B are calibrating, one message lists them as "A、B".
            DynamicObject[] calibrating = new CalibGroupEntityService().query("name", new QFilter[]{
                new QFilter("calibactivity", "=", activity.getPkValue()),
                new QFilter("datastatus", "=", CalibGroupDataStatusEnum.CALIBING.getValue())});
            if (calibrating.length > 0) {
                errors.add(ResManager.loadKDString("校准活动“{0}”的校准组“{1}”正在校准中，请先结束校准组。", "CalibActivityFinishOp_1",
                        "opmc-epa-opplugin", new Object[]{activity.getString("name"), Arrays.stream(calibrating)
                        .map(group -> group.getString("name")).collect(Collectors.joining("、"))}));
            }
        }
        // One failing activity cancels the finish for every selected activity, and its message is
        // listed with the others, one per line.
        if (!errors.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(String.join("\r\n", errors));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> activityIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject activity : e.getDataEntities()) {
            activityIds.add(activity.getLong("id"));
        }
        // With no activities selected, the service is not called.
        if (!activityIds.isEmpty()) {
            new CalibActivityApplicationService().finishCalibActivity(activityIds);
        }
    }
}
