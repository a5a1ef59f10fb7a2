/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Indicator rows of the run tasks (pbs_flowrutaskindentry: rutask, indicatorid, arearegid).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuTaskIndEntryService extends OpmcEntityService {

    public FlowRuTaskIndEntryService() {
        super("pbs_flowrutaskindentry");
    }
}
