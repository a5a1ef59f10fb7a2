/*
 * Extension point that checks a single evaluated object's indicators before they are submitted.
 * It cancels the operation when a check fails and returns the cancel flag.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;

public interface IndicatorSingleSubmitCheckService {

    boolean checkSingleIndicatorSubmit(BeforeDoOperationEventArgs args, IFormPlugin iFormPlugin, IFormView view,
            boolean isIndicatorLastNode, boolean canEdit);
}
