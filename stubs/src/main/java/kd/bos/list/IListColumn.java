/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name: a
 * column of a list.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IListColumn {
    String getKey();

    void setKey(String key);

    String getListFieldKey();

    void setListFieldKey(String listFieldKey);

    void setCaption(LocaleString caption);

    void setHyperlink(boolean hyperlink);

    void setFixed(boolean fixed);

    /** The column as the rows are packaged; the source of packageData for its cells. */
    AbstractColumnDesc createColumnDesc();
}
