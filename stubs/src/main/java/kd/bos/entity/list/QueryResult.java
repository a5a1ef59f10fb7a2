/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a page of
 * list rows and the number of all rows.
 */
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private final DynamicObjectCollection collection;
    private final int dataCount;

    public QueryResult(DynamicObjectCollection collection, int dataCount) {
        this.collection = collection;
        this.dataCount = dataCount;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public int getDataCount() {
        return dataCount;
    }
}
