/*
 * Operation plug-in of "confirm_disagree", which the result confirmation detail of an evaluation
 * object (ConfirmEvalObjDetailEdit) runs once the disagree dialog returned the reason, set on the
 * object as "description": the object's result is disagreed ("to be appealed"), with the reason and
 * a record of the confirm node; the confirming list may then change the result or confirm again.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class ConfirmDisagreeOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        ActEvalObjManageApplicationService service = new ActEvalObjManageApplicationService();
        for (DynamicObject evalObj : e.getDataEntities()) {
            service.changeConfirmStatus(Collections.singletonList(evalObj.getLong("id")),
                    AssessNodeStatusEnum.TO_BE_APPEAL, evalObj.getString("description"));
        }
    }
}
