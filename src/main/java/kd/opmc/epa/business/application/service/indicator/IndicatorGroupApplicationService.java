/*
 * Declaration of the indicator group application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.indicator;

public class IndicatorGroupApplicationService {
}
