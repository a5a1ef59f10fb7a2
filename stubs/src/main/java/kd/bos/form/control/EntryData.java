/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The rows an entry grid shows.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    /** The end (exclusive) of the rows shown: all of them, as the grid shows one page. */
    public int getEndIndex() {
        return dataEntitys.length;
    }
}
