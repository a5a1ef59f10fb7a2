/*
 * Declaration of the assess activity entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

public class AssessActivityEntityService {
}
