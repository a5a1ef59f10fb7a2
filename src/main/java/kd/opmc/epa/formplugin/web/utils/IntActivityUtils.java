/*
 * Declaration of the int activity utils; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.utils;

public class IntActivityUtils {
}
