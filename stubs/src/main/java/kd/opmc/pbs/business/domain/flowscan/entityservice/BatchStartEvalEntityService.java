/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Batch start tasks (pbs_batchstarteval: actevalobj, tasktype, iscompleted), one per object a
 * background start works on.
 */
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class BatchStartEvalEntityService extends OpmcEntityService {

    public BatchStartEvalEntityService() {
        super("pbs_batchstarteval");
    }

    /** Those of the objects that have a start task of this type not completed yet. */
    public List<Long> getActevaobjUnCompletedTask(List<Long> objIds, String taskType) {
        List<Long> unCompleted = new ArrayList<>(10);
        for (DynamicObject task : query("actevalobj", new QFilter[]{new QFilter("actevalobj", "in", objIds),
            new QFilter("tasktype", "=", taskType), new QFilter("iscompleted", "!=", Boolean.TRUE)})) {
            if (!unCompleted.contains(task.getLong("actevalobj"))) {
                unCompleted.add(task.getLong("actevalobj"));
            }
        }
        return unCompleted;
    }
}
