/*
 * Declaration of the inter view obj utils; its members come with the part that writes it.
 */
package kd.opmc.epa.business.utils;

public class InterViewObjUtils {
}
