/*
 * Base of the operation plug-ins of the evaluation task lists of a flow node: the rows are the main
 * evaluation tasks (epa_evalpersonlist, rows of pbs_flowrutask) or the indicators of the objects
 * each in its task (epa_evalpersoncrosslist, rows of epa_actevalobjind with their task "rutask"),
 * and the operations work on those tasks.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public abstract class AbstractEvalTaskOp extends AbstractOperationServicePlugIn {

    /** The tasks of the rows, each once, in the rows' order. */
    protected List<Long> getTaskIds(DynamicObject[] rows) {
        return Arrays.stream(rows).map(row -> ActEvalObjManageApplicationService.OBJ_INDICATOR_ENTITY
                .equals(row.getDynamicObjectType().getName()) ? row.getLong("rutask.id") : row.getLong("id"))
                .distinct().collect(Collectors.toList());
    }
}
