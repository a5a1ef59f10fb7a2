/*
 * Default implementation: the form's own afterBindData has done the whole binding, nothing is
 * added.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.impl;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area.extpoint.GenAreaInstanceAfterBindDataService;

public class GenAreaInstanceAfterBindDataServiceImpl implements GenAreaInstanceAfterBindDataService {

    @Override
    public Void afterBindData(EventObject e, IFormView view) {
        return null;
    }
}
