/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;

public class DecimalListColumn extends ListColumn {
    private String displayFormatString;

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    @Override
    public AbstractColumnDesc createColumnDesc() {
        return new DecimalColumnDesc(getKey(), getListFieldKey());
    }
}
