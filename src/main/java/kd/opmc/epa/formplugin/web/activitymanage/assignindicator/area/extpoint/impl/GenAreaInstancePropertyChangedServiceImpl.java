/*
 * Declaration of the gen area instance property changed service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstancePropertyChangedService;

public class GenAreaInstancePropertyChangedServiceImpl implements GenAreaInstancePropertyChangedService {
}
