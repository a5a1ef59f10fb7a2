/*
 * Declaration of the entry op util; its members come with the part that writes it.
 */
package kd.opmc.epa.common.utils;

public class EntryOpUtil {
}
