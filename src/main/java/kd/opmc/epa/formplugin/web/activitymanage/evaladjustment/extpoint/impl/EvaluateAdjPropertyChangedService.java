/*
 * Declaration of the evaluate adj property changed service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint.IEvaluateAdjPropertyChangedService;

public class EvaluateAdjPropertyChangedService implements IEvaluateAdjPropertyChangedService {
}
