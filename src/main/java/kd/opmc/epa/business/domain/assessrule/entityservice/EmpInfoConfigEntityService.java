/*
 * Declaration of the emp info config entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

public class EmpInfoConfigEntityService {
}
