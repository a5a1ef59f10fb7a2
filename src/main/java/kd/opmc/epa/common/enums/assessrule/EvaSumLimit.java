/*
 * Declaration of the eva sum limit; its members come with the part that writes it.
 */
package kd.opmc.epa.common.enums.assessrule;

public class EvaSumLimit {
}
