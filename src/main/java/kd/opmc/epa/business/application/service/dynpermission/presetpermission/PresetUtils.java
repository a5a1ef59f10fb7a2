/*
 * Declaration of the preset utils; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

public class PresetUtils {
}
