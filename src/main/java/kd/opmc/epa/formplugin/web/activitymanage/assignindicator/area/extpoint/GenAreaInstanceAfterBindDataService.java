/*
 * Extension point run at the end of afterBindData of the general area instance form of indicator
 * assignment, after the standard binding.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint;

import java.util.EventObject;

import kd.bos.form.IFormView;

public interface GenAreaInstanceAfterBindDataService {

    Void afterBindData(EventObject e, IFormView view);
}
