/*
 * Declaration of the gen area instance property changed service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint;

public interface GenAreaInstancePropertyChangedService {
}
