/*
 * Declaration of the assess rule application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service;

public class AssessRuleApplicationService {
}
