/*
 * Declaration of the show config tips utils; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.utils;

public class ShowConfigTipsUtils {
}
