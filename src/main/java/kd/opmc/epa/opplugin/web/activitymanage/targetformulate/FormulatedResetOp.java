/*
 * Operation plug-in of resetting evaluation objects ("reset") from the formulated list
 * (epa_targetformulated), which runs it again once the user has confirmed, with the option
 * variable "OP_SOURCE" naming that list. The selected objects go back to "to be formulated": they
 * are joined again and off the formulation node, their formulated records are dropped and their
 * formulation flows are as before they started, while the indicators formulated stay. An object
 * that is not formulated fails the whole operation.
 */
package kd.opmc.epa.opplugin.web.activitymanage.targetformulate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;

public class FormulatedResetOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!ProcessManageApEnum.TARGET_FORMULATED.getFormId().equals(getOption().getVariableValue("OP_SOURCE", ""))) {
            return;
        }
        List<Long> evalObjIds = Arrays.stream(e.getDataEntities()).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<String> errors = new ActEvalObjManageApplicationService().resetFormulated(evalObjIds);
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }
}
