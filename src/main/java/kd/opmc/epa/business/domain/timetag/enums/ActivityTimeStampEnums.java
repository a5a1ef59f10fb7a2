/*
 * Declaration of the activity time stamp enums; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.timetag.enums;

public class ActivityTimeStampEnums {
}
