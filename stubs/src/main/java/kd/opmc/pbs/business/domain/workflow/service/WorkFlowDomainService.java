/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Versions of the performance flows (pbs_workflow rows sharing a boid).
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class WorkFlowDomainService {

    /** Every version, the current one included, of the given flows. */
    public DynamicObject[] getAllHisWorkFlowByBoids(List<Long> boids) {
        return new WorkFlowEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "in", boids)});
    }
}
