/*
 * Interview activity helpers: whether starting an interview activity linked to an evaluation
 * activity first asks, in the startup dialog, whether to add the evaluation objects (customer
 * parameter EPA_INTACTSTARTUPDIALOG set to "1"), or does so at once as before.
 */
package kd.opmc.epa.formplugin.web.utils;

import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

public class IntActivityUtils {

    public static boolean isNeedDialogFromOut() {
        return "1".equals(new PerfParamConfigApplicationService().getPerfCustomerParamConfig("EPA_INTACTSTARTUPDIALOG"));
    }
}
