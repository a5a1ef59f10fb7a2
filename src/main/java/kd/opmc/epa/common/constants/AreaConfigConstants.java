/*
 * Declaration of the area config constants; its members come with the part that writes it.
 */
package kd.opmc.epa.common.constants;

public interface AreaConfigConstants {
}
