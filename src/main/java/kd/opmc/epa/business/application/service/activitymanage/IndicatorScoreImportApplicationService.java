/*
 * Declaration of the indicator score import application service; its members come with the part that writes it.
 */
package kd.opmc.epa.business.application.service.activitymanage;

public class IndicatorScoreImportApplicationService {
}
