/*
 * Reads entity metadata: the items of a drop-down (combo) field, value to display name.
 */
package kd.opmc.epa.common.utils.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Reads a combo field's items from the runtime entity metadata on each call, with no caching.
 */
public class MetaUtils {

    public static Map<String, String> getDropDownListItemMap(String entityNumber, String fieldKey) {
        // The cast requires fieldKey to name a combo field. A property of another type throws
        // ClassCastException.
        ComboProp comboProp = (ComboProp) MetadataServiceHelper.getDataEntityType(entityNumber).findProperty(fieldKey);
        // LinkedHashMap keeps the items in the order the metadata lists them. If two items share a
        // value, the later name wins.
        Map<String, String> items = new LinkedHashMap<>(16);
        for (ValueMapItem item : comboProp.getComboItems()) {
            // getLocaleValue gives the name in the current language.
            items.put(item.getValue(), item.getName().getLocaleValue());
        }
        return items;
    }
}
