/*
 * Declaration of the bos list util; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.utils;

public class BosListUtil {
}
