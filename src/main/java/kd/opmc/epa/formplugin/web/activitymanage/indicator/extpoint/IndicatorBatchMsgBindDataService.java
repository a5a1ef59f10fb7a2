/*
 * Extension point run at the end of afterBindData of the batch indicator message form, after the
 * standard binding.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

import java.util.EventObject;

import kd.bos.form.IFormView;

public interface IndicatorBatchMsgBindDataService {

    Void afterBindData(EventObject e, IFormView view);
}
