/*
 * Tree list over epa_activity records. It builds one "All" root whose children are the activities
 * that match fixed activity and status values, the user's organization permissions and a data rule
 * from the hrcs permission service, newest change first. The first activity becomes the current
 * node when any exist, and afterBindData focuses and checks that node in the tree view. A node
 * click turns the node id into an activity.id filter for the list.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;

public class CalibActivityTreeListPlugin extends HRStandardTreeList{
	private static final String  ENTITYNAME = "epa_activity";

	public CalibActivityTreeListPlugin(){
		// The entity name is handed to HRStandardTreeList, which uses it for the tree list.
		super(ENTITYNAME);
	}
	
	public void initializeTree(EventObject e) {
		initHRStandardTree();
	}

	private void initHRStandardTree(){
		TreeNode root = getRootNode();
		getTreeModel().setRoot(root);
		// The root is current until activities are found, so an empty result leaves the root
		// selected.
		getTreeModel().setCurrentNodeId(root.getId());
		List<TreeNode> allActivity = getAllActivity();
		if(!allActivity.isEmpty()) {
			root.setChildren(getAllActivity());
		    root.setIsOpened(true);
		    // Activities are sorted by modifytime descending, so the first child, and the default
		    // selection, is the most recently modified activity.
		    getTreeModel().setCurrentNodeId(root.getChildren().get(0).getId());
		}
	}
	
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);

    	
    	TreeNode root = getTreeModel().getRoot();
		TreeView tv = (TreeView)this.getControl("treeview");
		
		// The current node id is cast to String, which matches the string ids given to the root
		// and activity nodes.
		tv.focusNode(root.getTreeNode((String) getTreeModel().getCurrentNodeId()));
		tv.checkNode(root.getTreeNode((String) getTreeModel().getCurrentNodeId()));
		
		// updateView pushes the focus and check changes to the client after binding.
		this.getView().updateView("treeview");
    }
	
	private List<TreeNode> getAllActivity() {
		List<TreeNode> children = new ArrayList<>();
		QFilter qfilter = new QFilter("timeplanentry.activity", "=", 6L);
		qfilter.and(new QFilter("activitystatus", "=", "30"));
		HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
		// Users with permission on every organization skip the scheme.org restriction. Others see
		// only activities whose scheme organization is among their permitted ones.
		if(!result.hasAllOrgPerm()) {
			QFilter qFilter = new QFilter("scheme.org","in",result.getHasPermOrgs());
			qfilter.and(qFilter);
		}
		
		// The data rule from the hrcs service is always ANDed in, on top of the organization
		// filter.
		qfilter.and((QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", 
				new Object[] { 
						RequestContext.get().getCurrUserId(),
						"24E05ECYZ6K0",
						"epa_activity",
						"47150e89000000ac", 
						new HashMap<>() }));
		AssessActivityEntityService ACTIVITY_ENTITY = new AssessActivityEntityService();
		DynamicObject[] activitys =ACTIVITY_ENTITY.query(new QFilter[] {qfilter},"modifytime desc");
		Arrays.stream(activitys).forEach(data->{
			// Each node's parent id is "root" and its id is the activity id as a string, which
			// buildNodeClickFilter later parses back to a Long.
			TreeNode treeNode =new TreeNode("root", data.getString("id"), data.getString("name"));
			treeNode.setExpend(true);
			children.add(treeNode);
		});
		return children;
	}
	
	protected TreeNode getRootNode() {
		TreeNode root = new TreeNode("", "root", ResManager.loadKDString("全部", "ReportFunctionPlugin_5", "opmc-epa-formplugin", new Object[0]));
		return root;
	}
	
    public QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // The root node yields the filter activity.id = 0L rather than no filter. Any other node,
        // for example "1234", yields activity.id = 1234L.
        if ("root".equals(buildTreeListFilterEvent.getNodeId())) {
            return new QFilter("activity.id", "=", 0L);
        }
        return new QFilter("activity.id", "=", Long.parseLong((String)buildTreeListFilterEvent.getNodeId()));
    }
}
