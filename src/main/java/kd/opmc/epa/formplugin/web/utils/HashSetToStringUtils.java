/*
 * Declaration of the hash set to string utils; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.utils;

public class HashSetToStringUtils {
}
