/*
 * Declaration of the area indicator permission service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint;

public interface AreaIndicatorPermissionService {
}
