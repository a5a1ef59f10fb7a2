/*
 * Declaration of the indicator batch msg bind data service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorBatchMsgBindDataService;

public class IndicatorBatchMsgBindDataServiceImpl implements IndicatorBatchMsgBindDataService {
}
