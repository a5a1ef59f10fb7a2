/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Performance level systems (hbss_perflevel, levels in 'entryentity').
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfLevelEntityService extends OpmcEntityService {

    public PerfLevelEntityService() {
        super("hbss_perflevel");
    }
}
