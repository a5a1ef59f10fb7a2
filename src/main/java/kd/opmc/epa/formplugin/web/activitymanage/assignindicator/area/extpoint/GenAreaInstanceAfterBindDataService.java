/*
 * Declaration of the gen area instance after bind data service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint;

public interface GenAreaInstanceAfterBindDataService {
}
