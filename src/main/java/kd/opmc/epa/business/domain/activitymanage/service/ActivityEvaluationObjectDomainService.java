/*
 * Declaration of the activity evaluation object domain service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

public class ActivityEvaluationObjectDomainService {
}
