/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name.
 */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {

    void queryTreeNodeChildren(TreeNodeEvent evt);
}
