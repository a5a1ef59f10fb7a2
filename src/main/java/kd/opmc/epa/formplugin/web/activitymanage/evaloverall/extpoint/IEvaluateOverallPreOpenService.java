/*
 * Declaration of the i evaluate overall pre open service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint;

public interface IEvaluateOverallPreOpenService {
}
