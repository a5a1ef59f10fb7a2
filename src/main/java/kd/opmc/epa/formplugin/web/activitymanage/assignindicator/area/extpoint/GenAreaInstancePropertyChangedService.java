/*
 * Extension point asked first on a property change of the general area instance form of indicator
 * assignment. True means the extension handled the change and the form does nothing more.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

public interface GenAreaInstancePropertyChangedService {

    Boolean propertyChanged(PropertyChangedArgs args, IFormView view);
}
