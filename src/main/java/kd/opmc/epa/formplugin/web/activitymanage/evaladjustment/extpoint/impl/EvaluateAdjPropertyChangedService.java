/*
 * Default implementation: the change is not taken over, the adjustment form handles it itself.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint.impl;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint.IEvaluateAdjPropertyChangedService;

public class EvaluateAdjPropertyChangedService implements IEvaluateAdjPropertyChangedService {

    @Override
    public Boolean onPropertyChanged(FormShowParameter parameter, IFormView view, PropertyChangedArgs args) {
        return Boolean.FALSE;
    }
}
