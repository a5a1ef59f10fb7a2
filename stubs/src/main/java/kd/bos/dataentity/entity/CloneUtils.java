/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.entity;

/**
 * Copies of data entities: entries copied row by row, references shared. Every property of a
 * stand-in data entity is stored, so onlyDbProperty copies them all either way.
 */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A copy of the data entity; with clearPrimaryKeyValue, it and its rows have no ids. */
    public Object clone(Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        src.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copyRows = rows instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> copyRows.add((DynamicObject) clone(row)));
                value = copyRows;
            }
            copy.getValues().put(key, value);
        });
        if (clearPrimaryKeyValue) {
            copy.getValues().remove("id");
        }
        return copy;
    }
}
