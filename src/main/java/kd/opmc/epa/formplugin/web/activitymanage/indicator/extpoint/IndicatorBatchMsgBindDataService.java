/*
 * Declaration of the indicator batch msg bind data service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

public interface IndicatorBatchMsgBindDataService {
}
