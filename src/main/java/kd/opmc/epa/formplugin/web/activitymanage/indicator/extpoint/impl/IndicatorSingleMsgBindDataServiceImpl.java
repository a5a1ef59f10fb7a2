/*
 * Default implementation: the form's own afterBindData has done the whole binding, nothing is
 * added.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorSingleMsgBindDataService;

public class IndicatorSingleMsgBindDataServiceImpl implements IndicatorSingleMsgBindDataService {

    @Override
    public Void afterBindData(EventObject e, IFormView view) {
        return null;
    }
}
