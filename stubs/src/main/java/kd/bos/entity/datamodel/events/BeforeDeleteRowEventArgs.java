/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: entry
 * rows are about to be deleted.
 */
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
