/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a tree
 * node of a tree list was clicked.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {
    private final Object nodeId;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
