/*
 * Declaration of the obj add sub area ind assign entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

public class ObjAddSubAreaIndAssignEntityService {
}
