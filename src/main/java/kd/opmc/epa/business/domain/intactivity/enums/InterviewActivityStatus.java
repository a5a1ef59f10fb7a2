/*
 * Declaration of the interview activity status; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.intactivity.enums;

public class InterviewActivityStatus {
}
