/*
 * Declaration of the interview obj entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

public class InterviewObjEntityService {
}
