/*
 * Declaration of the activity evaluation object application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.activitymanage;

public class ActivityEvaluationObjectApplicationService {
}
