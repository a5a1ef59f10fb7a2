/*
 * Declaration of the assess activity application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.activity;

public class AssessActivityApplicationService {
}
