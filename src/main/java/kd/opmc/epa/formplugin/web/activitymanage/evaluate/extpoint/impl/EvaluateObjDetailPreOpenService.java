/*
 * Declaration of the evaluate obj detail pre open service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.IEvaluateObjDetailPreOpenService;

public class EvaluateObjDetailPreOpenService implements IEvaluateObjDetailPreOpenService {
}
