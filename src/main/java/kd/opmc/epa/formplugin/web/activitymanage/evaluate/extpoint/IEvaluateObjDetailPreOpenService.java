/*
 * Declaration of the i evaluate obj detail pre open service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint;

public interface IEvaluateObjDetailPreOpenService {
}
