/*
 * Operation plug-in of putting evaluation objects into a summary group ("groupsettingps") on the
 * list of objects waiting for summary (epa_tobeperfsum). The list runs it again once a group was
 * picked, with the option variables "isgroupid" "1", "mpgroup" (the group's id) and "nodeindex"
 * (the summary node's place). The selected objects take the group and its summary rule, and their
 * summary is calculated again by it; an object no longer waiting for summary at the node fails the
 * whole operation.
 */
package kd.opmc.epa.opplugin.web.activitymanage.performsummary;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;

public class PerfSumGroupSettingOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!"1".equals(getOption().getVariableValue("isgroupid", "0"))) {
            return;
        }
        List<Long> evalObjIds = Arrays.stream(e.getDataEntities()).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<String> errors = new PerfSumDomainService().setMpGroup(evalObjIds, Long.parseLong(getOption().getVariableValue("mpgroup")),
                Integer.parseInt(getOption().getVariableValue("nodeindex")));
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }
}
