/*
 * Default implementation: the change is left to the form's own handling of area score and weight.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstancePropertyChangedService;

public class GenAreaInstancePropertyChangedServiceImpl implements GenAreaInstancePropertyChangedService {

    @Override
    public Boolean propertyChanged(PropertyChangedArgs args, IFormView view) {
        return Boolean.FALSE;
    }
}
