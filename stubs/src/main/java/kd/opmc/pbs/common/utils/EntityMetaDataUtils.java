/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Display names of field values, from the entity metadata.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetaDataUtils {

    /** The caption of the combo item with this value, or the value when there is none. */
    public static String getEntityComboFieldItemName(String entityNumber, String fieldKey, String value) {
        Object prop = MetadataServiceHelper.getDataEntityType(entityNumber).findProperty(fieldKey);
        if (prop instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                if (item.getValue().equals(value)) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return value;
    }

    /** The name of the basedata the field of the row refers to, or "" when it refers to none. */
    public static String getEntityBaseDataFieldItemName(String entityNumber, String fieldKey, DynamicObject row) {
        DynamicObject baseData = row.getDynamicObject(fieldKey);
        return baseData == null ? "" : baseData.getString("name");
    }
}
