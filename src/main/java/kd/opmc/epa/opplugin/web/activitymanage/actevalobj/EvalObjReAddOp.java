/*
 * Operation plug-in of "readd" of the list of an activity's exited evaluation objects: the selected
 * objects join the activity again, in hand when they had reached a node of its process, else as
 * joined objects that wait to be started.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class EvalObjReAddOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        new ActEvalObjManageApplicationService().reAddEvalObjs(Arrays.stream(e.getDataEntities())
                .map(obj -> obj.getLong("id")).collect(Collectors.toList()));
    }
}
