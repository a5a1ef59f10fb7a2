/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a column
 * of operation links.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumn extends DynamicTextListColumn {
    private final List<OperationColItem> operationColItems = new ArrayList<>();

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }
}
