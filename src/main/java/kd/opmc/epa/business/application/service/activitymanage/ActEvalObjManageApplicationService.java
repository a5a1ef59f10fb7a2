/*
 * Declaration of the act eval obj manage application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.activitymanage;

public class ActEvalObjManageApplicationService {
}
