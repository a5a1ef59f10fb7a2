/*
 * Declaration of the interview obj application; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.interview;

public class InterviewObjApplication {
}
