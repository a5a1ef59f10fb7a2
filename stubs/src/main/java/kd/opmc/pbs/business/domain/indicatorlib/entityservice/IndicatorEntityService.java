/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Indicators of the indicator library (pbs_indicator).
 */
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import kd.opmc.pbs.business.domain.OpmcEntityService;

public class IndicatorEntityService extends OpmcEntityService {

    public IndicatorEntityService() {
        super("pbs_indicator");
    }
}
