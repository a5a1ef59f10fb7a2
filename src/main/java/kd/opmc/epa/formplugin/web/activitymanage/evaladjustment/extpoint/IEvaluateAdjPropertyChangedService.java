/*
 * Declaration of the i evaluate adj property changed service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint;

public interface IEvaluateAdjPropertyChangedService {
}
