/*
 * Declaration of the mp sop gen way enum; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.mp.enums;

public enum MpSopGenWayEnum {
}
