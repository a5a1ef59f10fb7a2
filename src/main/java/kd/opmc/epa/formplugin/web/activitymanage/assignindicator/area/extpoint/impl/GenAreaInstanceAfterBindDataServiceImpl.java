/*
 * Declaration of the gen area instance after bind data service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstanceAfterBindDataService;

public class GenAreaInstanceAfterBindDataServiceImpl implements GenAreaInstanceAfterBindDataService {
}
