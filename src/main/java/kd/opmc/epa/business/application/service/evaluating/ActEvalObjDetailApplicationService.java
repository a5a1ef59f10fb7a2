/*
 * Declaration of the act eval obj detail application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.evaluating;

public class ActEvalObjDetailApplicationService {
}
