/*
 * Declaration of the meta utils; its members come with the part that writes it.
 */
package kd.opmc.epa.common.utils.meta;

public class MetaUtils {
}
