/*
 * Default implementation: the field keeps the style the area drawing gave it.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.control.FieldAp;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint.DrawAreaStyleService;

public class DrawAreaStyleServiceImpl implements DrawAreaStyleService {

    @Override
    public Void setStyle(FieldAp fieldAp, DynamicObject fieldInfo) {
        return null;
    }
}
