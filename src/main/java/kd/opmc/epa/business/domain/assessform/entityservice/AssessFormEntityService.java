/*
 * Declaration of the assess form entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.assessform.entityservice;

public class AssessFormEntityService {
}
