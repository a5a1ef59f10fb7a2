/*
 * Declaration of the act eval obj overall domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.evaloverall.service;

public class ActEvalObjOverallDomainService {
}
