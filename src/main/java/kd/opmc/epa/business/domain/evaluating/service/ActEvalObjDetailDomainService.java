/*
 * Declaration of the act eval obj detail domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaluating.service;

public class ActEvalObjDetailDomainService {
}
