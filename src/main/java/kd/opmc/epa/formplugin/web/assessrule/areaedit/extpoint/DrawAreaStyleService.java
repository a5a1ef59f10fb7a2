/*
 * Extension point that styles a field of a drawn area once the field is attached to its FieldAp.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.control.FieldAp;

public interface DrawAreaStyleService {

    /**
     * @param fieldAp 字段控件
     * @param fieldInfo 区域配置中的字段行
     */
    Void setStyle(FieldAp fieldAp, DynamicObject fieldInfo);
}
