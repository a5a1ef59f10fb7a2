/*
 * Declaration of the mp sop end way enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.mp.enums;

public enum MpSopEndWayEnum {
}
