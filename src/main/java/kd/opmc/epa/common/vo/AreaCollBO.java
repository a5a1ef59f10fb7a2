/*
 * Declaration of the area coll bo; its members come with the part that writes it.
 */
package kd.opmc.epa.common.vo;

public class AreaCollBO {
}
