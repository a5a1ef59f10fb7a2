/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The tree keeps its root nodes, expanded, checked and focused nodes and its listeners;
 * treeNodeClick and queryTreeNodeChildren run them when the engine reports the user action.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    private final List<TreeNode> nodes = new ArrayList<>();

    private final Set<String> expanded = new LinkedHashSet<>();

    private final List<TreeNode> checked = new ArrayList<>();

    private final TreeState treeState = new TreeState();

    private boolean rootVisible;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addOnce(clickListeners, listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addOnce(queryListeners, listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        checked.clear();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public Set<String> getExpandedNodeIds() {
        return expanded;
    }

    public void checkNode(TreeNode node) {
        checked.add(node);
    }

    public List<TreeNode> getCheckedNodes() {
        return checked;
    }

    public void focusNode(TreeNode node) {
        treeState.focusNode = new HashMap<>(4);
        treeState.focusNode.put("id", node.getId());
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** A click on a node: it becomes the focused node, then the click listeners run. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNode = new HashMap<>(4);
        treeState.focusNode.put("id", nodeId);
        treeState.focusNode.put("parentid", parentId);
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(evt);
        }
    }

    /** The user opened a node whose children are not loaded yet. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(evt);
        }
    }

    public static class TreeState {

        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }
}
