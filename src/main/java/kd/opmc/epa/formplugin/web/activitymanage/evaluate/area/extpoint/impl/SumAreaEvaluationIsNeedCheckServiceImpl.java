/*
 * Declaration of the sum area evaluation is need check service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;

public class SumAreaEvaluationIsNeedCheckServiceImpl implements ISumAreaEvaluationIsNeedCheckOseService {
}
