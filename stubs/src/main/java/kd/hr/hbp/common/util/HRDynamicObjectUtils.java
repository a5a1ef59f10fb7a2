/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.<String>emptySet(), false);
    }

    public static void copy(DynamicObject source, DynamicObject target, boolean keepEntryIds) {
        copy(source, target, Collections.<String>emptySet(), keepEntryIds);
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        copy(source, target, ignoreKeys, false);
    }

    /**
     * Copies every property of the source but its id and the ignored keys onto the target; entry
     * rows are copied into new rows of the target's entries, with their own ids when keepEntryIds.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys, boolean keepEntryIds) {
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if ("id".equals(name) || ignoreKeys.contains(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    copy(row, newRow, Collections.<String>emptySet(), keepEntryIds);
                    if (keepEntryIds) {
                        newRow.set("id", row.get("id"));
                    }
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
