/*
 * Declaration of the assess object application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.scheme;

public class AssessObjectApplicationService {
}
