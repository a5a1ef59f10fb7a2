/*
 * Declaration of the indicator import permission service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

public interface IndicatorImportPermissionService {
}
