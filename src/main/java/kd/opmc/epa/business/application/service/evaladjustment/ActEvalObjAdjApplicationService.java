/*
 * Declaration of the act eval obj adj application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.evaladjustment;

public class ActEvalObjAdjApplicationService {
}
