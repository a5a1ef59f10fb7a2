/*
 * Declaration of the date utils; its members come with the part that writes it.
 */
package kd.opmc.epa.common.utils;

public class DateUtils {
}
