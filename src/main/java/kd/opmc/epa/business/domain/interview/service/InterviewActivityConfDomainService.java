/*
 * Declaration of the interview activity conf domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.interview.service;

public class InterviewActivityConfDomainService {
}
