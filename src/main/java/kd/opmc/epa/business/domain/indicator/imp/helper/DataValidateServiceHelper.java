/*
 * Declaration of the data validate service helper; its members come with the part that writes it.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

public class DataValidateServiceHelper {
}
