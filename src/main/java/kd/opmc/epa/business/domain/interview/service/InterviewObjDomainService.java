/*
 * Declaration of the interview obj domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.interview.service;

public class InterviewObjDomainService {
}
