/*
 * Declaration of the time tag util; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.utils;

public class TimeTagUtil {
}
