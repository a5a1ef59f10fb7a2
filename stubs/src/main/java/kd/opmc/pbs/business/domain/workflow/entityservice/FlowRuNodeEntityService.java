/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Nodes of the run processes (pbs_flowrunode).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuNodeEntityService extends OpmcEntityService {

    public FlowRuNodeEntityService() {
        super("pbs_flowrunode");
    }
}
