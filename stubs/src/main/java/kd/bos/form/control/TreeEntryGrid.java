/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A tree-shaped entry grid; it keeps whether its rows are shown collapsed.
 */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse;

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
