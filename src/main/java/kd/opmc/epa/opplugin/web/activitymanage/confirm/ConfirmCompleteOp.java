/*
 * Operation plug-in of "confirm_complete" of the result confirmation detail of an evaluation object
 * (ConfirmEvalObjDetailEdit, agree): the object's result is confirmed, with a record of the confirm
 * node holding its confirmed score and level; at the last node of the activity the object has
 * completed its assessment.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class ConfirmCompleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        new ActEvalObjManageApplicationService().changeConfirmStatus(Arrays.stream(e.getDataEntities())
                .map(obj -> obj.getLong("id")).collect(Collectors.toList()), AssessNodeStatusEnum.CONFIRMED, null);
    }
}
