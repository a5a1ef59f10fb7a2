/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a click
 * on a menu item of a job's task in the task centre.
 */
package kd.bos.schedule.form.event;

public class ItemClickEventArgs {

    private final String itemKey;

    public ItemClickEventArgs(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
