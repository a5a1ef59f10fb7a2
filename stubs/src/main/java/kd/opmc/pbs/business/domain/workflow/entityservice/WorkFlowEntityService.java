/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Performance flows (pbs_workflow), all versions of them.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class WorkFlowEntityService extends OpmcEntityService {

    public WorkFlowEntityService() {
        super("pbs_workflow");
    }
}
