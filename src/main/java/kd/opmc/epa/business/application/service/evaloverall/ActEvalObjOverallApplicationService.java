/*
 * Declaration of the act eval obj overall application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.evaloverall;

public class ActEvalObjOverallApplicationService {
}
