/*
 * Declaration of the indicator single msg bind data service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleMsgBindDataService;

public class IndicatorSingleMsgBindDataServiceImpl implements IndicatorSingleMsgBindDataService {
}
