/*
 * Declaration of the obj gen area ind assign entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

public class ObjGenAreaIndAssignEntityService {
}
