/*
 * Operation plug-in of "exitact" of the list of performance files whose employment changed since
 * they joined an activity (RecentOutputList), run with the activity in the option variable
 * "activity": the activity's evaluation objects of the selected files leave it, as "assessexit"
 * does for objects.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class EvalObjExitActOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String activity = getOption().getVariableValue("activity", "");
        if (activity.isEmpty()) {
            return;
        }
        List<Long> perfFileIds = Arrays.stream(e.getDataEntities()).map(file -> file.getLong("id")).collect(Collectors.toList());
        ActEvalObjManageApplicationService service = new ActEvalObjManageApplicationService();
        service.exitEvalObjs(service.queryEvalObjIdsByPerfFiles(Long.valueOf(activity), perfFileIds));
    }
}
