/*
 * Declaration of the plus minus config entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

public class PlusMinusConfigEntityService {
}
