/*
 * Reads performance workflows (epa_perfworkflow): the nodes an activity passes and the flows of
 * each node.
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerfWorkFlowEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_perfworkflow";

    public PerfWorkFlowEntityService() {
        super(ENTITY);
    }
}
