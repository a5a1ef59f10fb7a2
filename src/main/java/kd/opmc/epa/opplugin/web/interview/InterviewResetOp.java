/*
 * Operation plug-in of resetting interview objects ("reset") from the list of objects in their
 * interview (epa_interviewingobj), which runs it again once the user has confirmed. The selected
 * objects go back to "to be interviewed", their interview flows as before they started. An object
 * not in its interview fails the whole operation.
 */
package kd.opmc.epa.opplugin.web.interview;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;

public class InterviewResetOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> objIds = Arrays.stream(e.getDataEntities()).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<String> errors = new InterviewObjDomainService().resetInterview(objIds);
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }
}
