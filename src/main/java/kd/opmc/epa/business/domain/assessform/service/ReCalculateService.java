/*
 * Declaration of the re calculate service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.assessform.service;

public class ReCalculateService {
}
