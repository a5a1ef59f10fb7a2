/*
 * Declaration of the assess object entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

public class AssessObjectEntityService {
}
