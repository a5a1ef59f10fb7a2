/*
 * Operation plug-in of "assessexit" of an activity's evaluation object lists (joined, in hand): the
 * selected objects leave the activity. They show in the list of exited objects, from where "readd"
 * brings them back; their flows are left as they are.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class EvalObjExitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        new ActEvalObjManageApplicationService().exitEvalObjs(Arrays.stream(e.getDataEntities())
                .map(obj -> obj.getLong("id")).collect(Collectors.toList()));
    }
}
