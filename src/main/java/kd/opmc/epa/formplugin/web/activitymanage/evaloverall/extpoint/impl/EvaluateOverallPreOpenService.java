/*
 * Declaration of the evaluate overall pre open service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.IEvaluateOverallPreOpenService;

public class EvaluateOverallPreOpenService implements IEvaluateOverallPreOpenService {
}
