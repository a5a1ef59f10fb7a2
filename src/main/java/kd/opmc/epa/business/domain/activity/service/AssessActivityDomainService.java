/*
 * Declaration of the assess activity domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activity.service;

public class AssessActivityDomainService {
}
