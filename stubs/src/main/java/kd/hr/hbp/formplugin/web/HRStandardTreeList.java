/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name: the
 * base of list plug-ins with a tree ("treeview") on the left. The subclass builds the tree in
 * initializeTree; a node click makes it the current node and refreshes the list, which is then
 * filtered by the subclass's buildNodeClickFilter for the current node.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

public class HRStandardTreeList extends HRDataBaseList implements TreeNodeClickListener {

    private final String entityName;

    private final TreeModel treeModel = new TreeModel();

    public HRStandardTreeList(String entityName) {
        this.entityName = entityName;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void initialize() {
        super.initialize();
        initializeTree(new EventObject(entityName));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl("treeview");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = buildNodeClickFilter(new BuildTreeListFilterEvent(this, treeModel.getCurrentNodeId()));
        if (filter != null) {
            e.getQFilters().add(filter);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        treeModel.setCurrentNodeId(evt.getNodeId());
        this.getView().invokeOperation("refresh");
    }

    /** Builds the tree; the subclass fills it. */
    public void initializeTree(EventObject e) {
    }

    /** The list filter of the current node; none by default. */
    public QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return null;
    }

    /** The tree of the list: its root node and the current node's id. */
    public static class TreeModel {

        private TreeNode root;

        private Object currentNodeId;

        public TreeNode getRoot() {
            return root;
        }

        public void setRoot(TreeNode root) {
            this.root = root;
        }

        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        public void setCurrentNodeId(Object currentNodeId) {
            this.currentNodeId = currentNodeId;
        }
    }
}
