/*
 * Declaration of the sum area evaluation update ose service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;

public class SumAreaEvaluationUpdateOseServiceImpl implements ISumAreaEvaluationUpdateOseService {
}
