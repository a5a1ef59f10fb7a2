/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a column
 * with no stored field; packageData gives its text.
 */
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;

public class DynamicTextListColumn extends ListColumn {
    @Override
    public AbstractColumnDesc createColumnDesc() {
        return new DynamicTextColumnDesc(getKey(), getListFieldKey());
    }
}
