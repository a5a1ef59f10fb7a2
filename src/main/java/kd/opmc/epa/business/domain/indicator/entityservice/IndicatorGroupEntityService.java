/*
 * Declaration of the indicator group entity service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.indicator.entityservice;

public class IndicatorGroupEntityService {
}
