/*
 * Declaration of the excuter scheme permission utils; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

public class ExcuterSchemePermissionUtils {
}
