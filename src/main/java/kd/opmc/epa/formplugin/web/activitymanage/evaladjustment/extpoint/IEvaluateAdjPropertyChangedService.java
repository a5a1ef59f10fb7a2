/*
 * Extension point asked on a property change of the evaluation adjustment form. When every answer
 * is true the form skips its own handling of the adjusted score (atv) and its note (ins).
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.extpoint;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public interface IEvaluateAdjPropertyChangedService {

    Boolean onPropertyChanged(FormShowParameter parameter, IFormView view, PropertyChangedArgs args);
}
