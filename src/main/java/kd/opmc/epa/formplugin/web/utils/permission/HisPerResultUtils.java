/*
 * Declaration of the his per result utils; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

public class HisPerResultUtils {
}
