/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Roles of the run nodes (pbs_flowrurole).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuRoleEntityService extends OpmcEntityService {

    public FlowRuRoleEntityService() {
        super("pbs_flowrurole");
    }
}
