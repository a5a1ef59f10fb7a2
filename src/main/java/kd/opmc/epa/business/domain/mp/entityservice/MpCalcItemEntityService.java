/*
 * Declaration of the mp calc item entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

public class MpCalcItemEntityService {
}
