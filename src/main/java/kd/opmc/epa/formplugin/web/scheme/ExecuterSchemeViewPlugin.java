/*
 * Drives the execution-plan subpage of an assessment scheme. The subpage shows the scheme's
 * execution plans for one object scope in a tree grid, opens add, edit and permission forms for
 * them, and handles the confirm and close callbacks those forms raise. On bind, the plan count
 * decides between the empty panel and the data panel. The tree is rebuilt from the scheme's period
 * configuration, and the progress tip is written into the parent view's label. Page-cache keys set
 * by other forms ("currentOperationSubview", "isSameSettings", "isToPermission") are read once
 * here and then removed, so each close callback starts from a clean cache.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IDynPermissionExtProcessService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.per.FieldDisplayEnum;
import kd.opmc.epa.common.enums.per.FieldEnum;
import kd.opmc.epa.common.enums.per.FieldRequiredEnum;
import kd.opmc.epa.common.enums.per.FieldUpdateEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ExcuterSchemePermissionUtils;

/**
 * 评估计划 界面插件
 */
public class ExecuterSchemeViewPlugin extends AbstractFormPlugin {
	/**
	 * Used both as the tree grid's control key and as the name of the entry collection the grid is
	 * bound to.
	 */
	private static final String TREEENTRYENTITY = "treeentryentity";

	private static final String FLEX_PANELAP = "flexpanelap";

	/**
	 * The data panel shown when the scope has plans; EMPTY_ADVCONAP is the panel shown when it has
	 * none, and only one of the two is visible at a time.
	 */
	private static final String ADVCONAP = "advconap";

	private static final String EMPTY_ADVCONAP = "advconap1";

	private final static String[] TIME_TAG_H = new String[] { "H1", "H2" };

	private final static String[] TIME_TAG_Q = new String[] { "Q1", "Q2", "Q3", "Q4" };

	private final static String[] TIME_TAG_M = new String[] { "M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8", "M9", "M10", "M11", "M12" };
	/**
	 * Every time tag of a full year in tree preorder: the year, then each half, each quarter
	 * inside it, and each month inside that quarter. sort uses this order to lay out flat search
	 * results.
	 */
	private final static String[] TIME_TAG_ALL = new String[] { "Y", "H1", "Q1", "M1", "M2", "M3", "Q2", "M4", "M5", "M6", "H2", "Q3", "M7", "M8",
			"M9", "Q4", "M10", "M11", "M12" };

	private static final String PCYCLETYPE_NUMBER = "pcycletype.number";

	private static final String TIMETAG_NAME = "timetag.name";

	public static final String EXECUTESCHEME_ID = "executescheme.id";

	public static final String ASSESSSCOPE_ID = "assessscope.id";

	/**
	 * Translates a period-cycle type number into the letter Y, H, Q or M that the tree builders
	 * and tag counters switch on; a BiMap also keeps the four letters unique.
	 */
	private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder().put("1010_S", "Y").put("1020_S", "H").put("1030_S", "Q").put("1040_S", "M").build();

	/**
	 * Boxed zero that a deleted plan id is compared with, so an unset id is never sent to
	 * deleteById.
	 */
	private final Long ZERO = 0l;

	/**
	 * Sets the visibility of the grid's operation buttons from the current user's rights on the
	 * scheme passed in the "schemeId" custom parameter, before any data is bound.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
		EntryGrid entryGrid = this.getControl("treeentryentity");
		//按权限设置操作按钮可见性
		ExcuterSchemePermissionUtils.setOperatorVisble(entryGrid,schemeId);
	}

	/**
	 * Both steps run on every bind: the first chooses which panel is shown and fills the tree, the
	 * second refreshes the progress tip and the add buttons in the parent view.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		/* 显示明细计划数据及提示信息 */
		//需要获取评估计划的时间标记，包含(y,h,q,m)
		this.showEmptyOrHasData();
		this.setTipsContent();
	}

	/**
	 * Counts the plans of the object scope passed as "objectscope". Only a positive count loads
	 * the tree, so the empty panel never shows stale rows.
	 */
	private void showEmptyOrHasData() {
		Long assessScope = (Long)this.getView().getFormShowParameter().getCustomParam("objectscope");
		QFilter[] filters = new QFilter[] { new QFilter(ASSESSSCOPE_ID, "=", assessScope) };
		//返回明细计划总条数
		ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
		int count = EXECUTE_SCHEME_APPLICATION_SERVICE.count(filters);
		// The tree is built before the data panel is made visible, so the panel appears with its
		// rows already in place.
		if (count > 0) {
			this.getTreeEntryEntityData();
			// 隐藏没数据界面
			this.getView().setVisible(false, new String[] { EMPTY_ADVCONAP });
			// 显示有数据界面
			this.getView().setVisible(true, new String[] { ADVCONAP });
		} else {
			this.getView().setVisible(true, new String[] { EMPTY_ADVCONAP });
			this.getView().setVisible(false, new String[] { ADVCONAP });
		}
		// Both panels get the same caption from the "name" custom parameter, so switching between
		// them keeps the title.
		String name = (String)this.getView().getFormShowParameter().getCustomParam("name");
		Map<String, Object> props = new HashMap<String, Object>(16);
		props.put("text", new LocaleString(name));
		this.getView().updateControlMetadata(ADVCONAP, props);
		this.getView().updateControlMetadata(EMPTY_ADVCONAP, props);
	}

	/**
	 * Rebuilds the tree grid from scratch for the current scheme and scope. Every top node from
	 * bulidSalaryTypeTree is written as a row, and each of its descendants is written recursively
	 * below it.
	 */
	private void getTreeEntryEntityData() {
		Long scheme = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
		Long assessScope = (Long)this.getView().getFormShowParameter().getCustomParam("objectscope");
		TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
		treeEntryGrid.setCollapse(false);
		IDataModel gridModel = treeEntryGrid.getModel();
		// Old rows are deleted first; without this, each refresh would append a second copy of the
		// tree.
		gridModel.deleteEntryData(TREEENTRYENTITY);
		AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
		// All rows are created between beginInit and endInit on the form model, and the grid is
		// pushed to the client once afterwards.
		model.beginInit();
		List<TreeNode> bulidSalaryTypeTree =
				this.bulidSalaryTypeTree(new QFilter[] { new QFilter("scheme.id", "=", scheme), new QFilter(ASSESSSCOPE_ID, "=", assessScope) });
		for (TreeNode treeNode : bulidSalaryTypeTree) {
			this.createTopNode(treeNode, gridModel);
		}
		model.endInit();
		this.getView().updateView(TREEENTRYENTITY);
	}

	/**
	 * Returns the top tree nodes, each holding its execution plan as node data. When there is
	 * search text, the result is a flat list filtered by name. Otherwise the result is a nested
	 * tree whose shape comes from the scheme's period configuration rows, and each tag node is
	 * filled with the plan whose timetag name matches the node id.
	 */
	private List<TreeNode> bulidSalaryTypeTree(QFilter[] queryFilters) {
		Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
		List<TreeNode> topTreeNodes = new ArrayList<TreeNode>();
		String searchtext = (String)this.getView().getFormShowParameter().getCustomParam("searchtext");
		ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
		if (!HRStringUtils.isEmpty(searchtext)) {
			// The name filter is ANDed onto the first filter only, and that filter is the scheme
			// filter built by the caller. The search text is wrapped in % on both sides, so it
			// matches anywhere in the name.
			queryFilters[0].and(new QFilter("name", "like", "%" + searchtext + "%"));
			DynamicObject[] excuteSchemes = EXECUTE_SCHEME_APPLICATION_SERVICE.query(
					"scheme,timetag.name,objectscope,assesssumtype,name,number,assessform,perfworkflow,sumperiod", queryFilters,
					"timetag.number desc");
			for (DynamicObject data : excuteSchemes) {
				TreeNode treeNode = new TreeNode();
				treeNode.setData(data);
				treeNode.setId(data.getString(TIMETAG_NAME));
				topTreeNodes.add(treeNode);
			}
			// In search mode nodes are never nested; they are only reordered by tag. A node whose
			// timetag name is not one of the TIME_TAG_ALL tags is left out of the result.
			topTreeNodes = this.sort(topTreeNodes);
			return topTreeNodes;
		} else {
			DynamicObject[] excuteSchemes = EXECUTE_SCHEME_APPLICATION_SERVICE.query(
					"scheme,timetag.name,objectscope,assesssumtype,name,number,assessform,perfworkflow,sumperiod", queryFilters,
					"timetag.number desc");
			//根据方案的周期配置确定父子节点
			AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
			DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne(
					"cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
			DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
			// A scheme with no period configuration rows is treated as one row whose cycle type is
			// the scheme's own cycletype, so a single-level tree of that cycle is still built.
			if (periodconfentity.size() == 0) {
				periodconfentity = new DynamicObjectCollection();
				DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
				periodconf.set("pcycletype", scheme.get("cycletype"));
				periodconfentity.add(periodconf);
			}
			// parentMap maps each cycle letter to its parent letter, and allTreeNodes receives
			// every tag node of every configured cycle with its parent id already set.
			Map<String, String> parentMap = new HashMap<>();
			List<TreeNode> allTreeNodes = new ArrayList<>();
			//构建父节点map
			this.buildParentMap(periodconfentity, parentMap);
			//构建所有父子节点关系
			this.buildAllTreeNode(parentMap, allTreeNodes);

			// Plans are keyed by timetag name. If two plans share a tag, the later one in the
			// query order wins.
			Map<String, DynamicObject> map = Arrays.stream(excuteSchemes).collect(Collectors
					.toMap(dataObj -> dataObj.getString(TIMETAG_NAME), Function.identity(), (key1, key2) -> key2));

			// Lookup of every built node by id, so a child can find its parent node no matter
			// where the parent sits in the list.
			Map<String, TreeNode> tempTreeNodeMap = allTreeNodes.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(), (key1, key2) -> key2));
			//遍历按父节点id填入节点
			for (TreeNode value : allTreeNodes) {
				String parentid = value.getParentid();
				// A tag with no plan keeps null data, yet it still produces a grid row carrying
				// the tag as its number.
				value.setData(map.get(value.getId()));
				if ("top0".equals(parentid)) {
					topTreeNodes.add(value);
					continue;
				}
				TreeNode parentNode = tempTreeNodeMap.get(parentid);
				// A parent id that names no built node makes the node a top node instead of
				// dropping it.
				if (null == parentNode) {
					topTreeNodes.add(value);
					continue;
				}
				parentNode.addChild(value);
			}
			return topTreeNodes;
		}
	}

	/**
	 * Groups nodes by id and emits the groups in TIME_TAG_ALL order. For example, ids M2, Y, Q1
	 * come out as Y, Q1, M2. Nodes sharing an id stay together in their original order.
	 */
	private List<TreeNode> sort(List<TreeNode> topTreeNodes) {
		Map<String, List<TreeNode>> map = topTreeNodes.stream().collect(Collectors.groupingBy(TreeNode::getId));
		List<TreeNode> treeNodeList = new ArrayList<>();
		for (int i = 0; i < TIME_TAG_ALL.length; i++) {
			List<TreeNode> treeNodes = map.get(TIME_TAG_ALL[i]);
			if (!CollectionUtils.isEmpty(treeNodes)) {
				treeNodeList.addAll(treeNodes);
			}
		}
		return treeNodeList;
	}

	/**
	 * Links each configuration row's cycle letter to the letter of the row before it. For example,
	 * rows Y, Q, M give {Y: top0, Q: Y, M: Q}. Row order therefore sets the nesting, and a letter
	 * that appears twice keeps only its last parent.
	 */
	private void buildParentMap(DynamicObjectCollection periodconfentity, Map<String, String> parentMap) {
		//key为当前周期标记，value为上一行的周期标记(父节点)，首行的父节点为top0(最上级节点)
		for (int i = 0; i < periodconfentity.size(); i++) {
			//按顺序遍历
			DynamicObject entryentity = periodconfentity.get(i);
			String tag = entryentity.getString(PCYCLETYPE_NUMBER);
			if (i > 0) { //子级
				// Both the row's number and the previous row's number go through TAG_MAP, so
				// parent and child use the same letter keys.
				parentMap.put(TAG_MAP.get(tag), TAG_MAP.get(periodconfentity.get(i - 1).getString(PCYCLETYPE_NUMBER)));
			} else {
				parentMap.put(TAG_MAP.get(tag), "top0"); //top(最上级节点)
			}
		}
	}

	/**
	 * Expands each cycle letter into its concrete tag nodes. The parent letter is passed along so
	 * the builders can attach, for example, Q1 and Q2 under H1 and Q3 and Q4 under H2.
	 */
	private void buildAllTreeNode(Map<String, String> parentMap, List<TreeNode> allTreeNodes) {
		parentMap.forEach((key, value) -> {
			TreeNode treeNode = null;
			// 若下拉类型有比年小的，可额外加case去扩展
			switch (key) {
				case "Y":
					buildYTreeNode(allTreeNodes, value);
					break;
				case "H":
					buildHTreeNode(allTreeNodes, value);
					break;
				case "Q":
					buildQTreeNode(allTreeNodes, value);
					break;
				case "M":
					buildMTreeNode(allTreeNodes, value);
					break;
				default:
					break;
			}
		});
	}

	/**
	 * Creates Q1 to Q4. Under a year parent all four point at "Y"; under a half parent the first
	 * two go to H1 and the last two to H2. Any other parent leaves them at top0.
	 */
	private void buildQTreeNode(List<TreeNode> allTreeNodes, String value) {
		for (int i = 0; i < TIME_TAG_Q.length; i++) {
			TreeNode treeNode = new TreeNode();
			treeNode.setIsOpened(Boolean.TRUE);
			treeNode.setParentid("top0");
			treeNode.setId(TIME_TAG_Q[i]);
			if ("Y".equals(value)) {
				treeNode.setParentid(value);
			} else if ("H".equals(value)) {
				// i is 0 or 1 for Q1 and Q2, so these go under H1; Q3 and Q4 go under H2.
				if (i < 2) {
					treeNode.setParentid(TIME_TAG_H[0]);
				} else {
					treeNode.setParentid(TIME_TAG_H[1]);
				}
			}
			allTreeNodes.add(treeNode);
		}
	}

	/**
	 * Both halves take the parent letter as it is. That letter is "Y" or top0 in a Y-then-H
	 * configuration, since a half has no finer parent.
	 */
	private void buildHTreeNode(List<TreeNode> allTreeNodes, String value) {
		for (int i = 0; i < TIME_TAG_H.length; i++) {
			TreeNode treeNode = new TreeNode();
			treeNode.setIsOpened(Boolean.TRUE);
			treeNode.setId(TIME_TAG_H[i]);
			treeNode.setParentid(value);
			allTreeNodes.add(treeNode);
		}
	}

	/**
	 * The single year node uses the letter "Y" as its id, which is also the parent id that
	 * quarter, half and month nodes point to.
	 */
	private void buildYTreeNode(List<TreeNode> allTreeNodes, String value) {
		TreeNode treeNode;
		// 年度只有一个节点
		treeNode = new TreeNode();
		treeNode.setId("Y");
		treeNode.setParentid(value);
		treeNode.setIsOpened(Boolean.TRUE);
		allTreeNodes.add(treeNode);
	}

	/**
	 * Creates M1 to M12. Under "Y" all twelve point at the year, under "H" they are split six and
	 * six, and under "Q" they are grouped in threes. For example, i = 7 is M8, and since 7 <= 8 it
	 * goes under Q3.
	 */
	private void buildMTreeNode(List<TreeNode> allTreeNodes, String value) {
		for (int i = 0; i < TIME_TAG_M.length; i++) {
			TreeNode treeNode = new TreeNode();
			treeNode.setIsOpened(Boolean.TRUE);
			treeNode.setParentid("top0");
			treeNode.setId(TIME_TAG_M[i]);
			if ("Y".equals(value)) {
				treeNode.setParentid(value);
			} else if ("H".equals(value)) {
				// TIME_TAG_M.length / 2 is 6, so indexes 0 to 5 (M1 to M6) go to H1.
				if (i < TIME_TAG_M.length / 2) {
					treeNode.setParentid(TIME_TAG_H[0]);
				} else {
					treeNode.setParentid(TIME_TAG_H[1]);
				}
			} else if ("Q".equals(value)) {
				// Index bounds 2, 5 and 8 close each quarter: M1 to M3, M4 to M6, M7 to M9, and
				// M10 to M12.
				if (i <= 2) {
					treeNode.setParentid(TIME_TAG_Q[0]);
				} else if (i <= 5) {
					treeNode.setParentid(TIME_TAG_Q[1]);
				} else if (i <= 8) {
					treeNode.setParentid(TIME_TAG_Q[2]);
				} else {
					treeNode.setParentid(TIME_TAG_Q[3]);
				}
			}
			allTreeNodes.add(treeNode);
		}
	}

	/**
	 * Appends one row for a top node, storing the plan object and the tag id as the row's number,
	 * then recurses into the node's children using this row's index as their anchor.
	 */
	private void createTopNode(TreeNode treeNode, IDataModel gridModel) {
		DynamicObject dynamicObject = (DynamicObject)treeNode.getData();
		// 行为数据行的顺序位置,从0开始
		int createNewEntryRow = gridModel.createNewEntryRow(TREEENTRYENTITY);
		DynamicObject entryRowEntity = gridModel.getEntryRowEntity(TREEENTRYENTITY, createNewEntryRow);
		entryRowEntity.set("executescheme", dynamicObject);
		entryRowEntity.set("number", treeNode.getId());
		List<TreeNode> children = treeNode.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		for (TreeNode childrenNode : children) {
			this.createChildNode(childrenNode, createNewEntryRow, gridModel);
		}
	}

	/**
	 * Inserts a row for this node at the parent's row index, fills it, and repeats for the node's
	 * own children using the new row's index. Depth is therefore limited only by the tree.
	 */
	private void createChildNode(TreeNode childrenNode, int position, IDataModel gridModel) {
		DynamicObject child = (DynamicObject)childrenNode.getData();
		// The index used afterwards is the one insertEntryRow returns, not position, because
		// inserting shifts the rows that follow.
		int insertEntryRow = gridModel.insertEntryRow(TREEENTRYENTITY, position);//在该行下一行添加
		//指定行添加时，会创建一个空行
		DynamicObject childRowEntity = gridModel.getEntryRowEntity(TREEENTRYENTITY, insertEntryRow);
		childRowEntity.set("executescheme", child);
		childRowEntity.set("number", childrenNode.getId());

		List<TreeNode> children = childrenNode.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		for (TreeNode treeNode : children) {
			this.createChildNode(treeNode, insertEntryRow, gridModel);
		}
	}

	/**
	 * Runs the scheme-status check first; each operation branch then runs only while the event is
	 * not cancelled. Every branch works on the currently selected tree row, which is read once up
	 * front.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		IEntryOperate entryOperate = this.getView().getModel();
		Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
		 /*校验评估方案状态*/
		SchemeStatusValidateUtils.checkSchemeStatusValidate(args,getView());
		//查询当前方案所有考核活动
		AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
		DynamicObject[] datas = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryActivityBySchemeId(schemeId);
		// Activities are keyed by their executescheme id as a string. The delete branch looks up
		// the selected row's plan id in this map to find plans that are still referenced.
		Map<String, DynamicObject> activities = Arrays.stream(datas).collect(Collectors
				.toMap(dataObj -> dataObj.getString(EXECUTESCHEME_ID), Function.identity(), (key1, key2) -> key2));
		// 获取选择行数
		int selectRow = entryOperate.getEntryCurrentRowIndex(TREEENTRYENTITY);//当前选中行索引
		DynamicObject currentRowEntity = entryOperate.getEntryRowEntity(TREEENTRYENTITY, selectRow);//实体
		// 编辑明细计划
		if (HRStringUtils.equals("donothing_modify", source.getOperateKey()) && !args.isCancel()) {
			long executeSchemeId = currentRowEntity.getLong(EXECUTESCHEME_ID);
			String executeSchemeName = currentRowEntity.getDynamicObject("executescheme").getString("name");
			String operName = ResManager.loadKDString("编辑","ExecuterSchemeViewPlugin_1","opmc-epa-formplugin",new Object[0]);
			if(this.checkMutex(executeSchemeId,executeSchemeName,operName)){
				args.setCancel(true);
				return;
			}
			addShowForm(executeSchemeId);
		}
		// 删除明细计划
		if (HRStringUtils.equals("donothing_delete", source.getOperateKey()) && !args.isCancel()) {
			// A plan that any activity of the scheme refers to is never deleted: the operation is
			// cancelled with an error naming the plan.
			if (activities.get(currentRowEntity.getString(EXECUTESCHEME_ID)) != null) {
				String message = MessageFormat.format(
						ResManager.loadKDString("“考核执行计划”（名称：{0}）已被“考核活动”引用，不支持删除操作。", "ExecuterSchemeViewPlugin_2", "opmc-epa-formplugin", new Object[0]),
						currentRowEntity.getString("executescheme.name"));
				this.getView().showErrorNotification(message);
				args.setCancel(true);
			} else {
				long executeSchemeId = currentRowEntity.getLong(EXECUTESCHEME_ID);
				String executeSchemeName = currentRowEntity.getDynamicObject("executescheme").getString("name");
				String operName = ResManager.loadKDString("删除","ExecuterSchemeViewPlugin_3","opmc-epa-formplugin",new Object[0]);
				if(this.checkMutex(executeSchemeId,executeSchemeName,operName)){
					args.setCancel(true);
					return;
				}
                String message =
                        ResManager.loadKDString("记录删除后将无法恢复（已选择：{0}），确定删除？", "ExecuterSchemeViewPlugin_4", "opmc-epa-formplugin", 1);
                // The delete is not done here. It only asks the user; the row is actually removed
                // in confirmCallBack when the "listoperation" box closes with Yes.
                ConfirmCallBackListener closeCallBack = new ConfirmCallBackListener("listoperation", this);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, closeCallBack);
			}
		}

		// 新增明细计划
		if (HRStringUtils.equals("donothing_add", source.getOperateKey()) && !args.isCancel()) {
			// batchAdd either reports that every plan already exists or opens the add form.
			this.batchAdd(schemeId);
		}
		// 设置权限
		if (HRStringUtils.equals("setpermission", source.getOperateKey()) && !args.isCancel()) {
			this.showSettingPermissionPage(currentRowEntity.getString(EXECUTESCHEME_ID));
		}
		// 权限集分配
		if (HRStringUtils.equals("permissionset", source.getOperateKey()) && !args.isCancel()) {
			this.showPermissionSetting(currentRowEntity.getString(EXECUTESCHEME_ID));
		}
	}

	/**
	 * Counts how many tags the scheme's cycle configuration produces and compares that with the
	 * plans already stored for the current object scope. The add form opens only while fewer plans
	 * exist than tags.
	 */
	private void batchAdd(Long schemeId) {
		// 按方案的周期配置计算时间标记总数
		AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
		DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
		DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
		// Same fallback as in tree building: with no configuration rows, the scheme's own
		// cycletype counts as the single row.
		if (periodconfentity.size() == 0) {
			periodconfentity = new DynamicObjectCollection();
			DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
			periodconf.set("pcycletype", scheme.get("cycletype"));
			periodconfentity.add(periodconf);
		}
		int timeTagCount = 0;
		// Each cycle adds its tag count. For example, rows Y, Q and M give 1 + 4 + 12 = 17 tags.
		for (DynamicObject data : periodconfentity) {
			String cycle = this.TAG_MAP.get(data.getString(PCYCLETYPE_NUMBER));
			// 若下拉类型有比年小的，可额外加case去扩展
			switch (cycle) {
				case "Y":
					timeTagCount += 1;
					break;
				case "H":
					timeTagCount += 2;
					break;
				case "Q":
					timeTagCount += 4;
					break;
				case "M":
					timeTagCount += 12;
					break;
				default:
					break;
			}
		}
		/*明细计划总数*/
		Long assessScope = (Long)this.getView().getFormShowParameter().getCustomParam("objectscope");
		QFilter[] filters = new QFilter[] { new QFilter(ASSESSSCOPE_ID, "=", assessScope) };
		ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
		int count = EXECUTE_SCHEME_APPLICATION_SERVICE.count(filters);
		// With 17 tags and 17 stored plans for this scope, allDatas is true and the add form is
		// not opened.
		boolean allDatas = timeTagCount <= count;
		//提示语
		if (allDatas) {
			this.getView().showErrorNotification(ResManager.loadKDString("评估对象范围的考核执行计划已全部生成，无需再次新增","ExecuterSchemeViewPlugin_6","opmc-epa-formplugin",new Object[0]));
		} else {
			this.addShowForm("epa_executescheme_add", OperationStatus.EDIT);
		}
	}

	/**
	 * Finishes a delete that beforeDoOperation asked the user to confirm. It runs "confirmdelete",
	 * deletes the selected plan, reloads or clears the tree, and refreshes the parent page.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// The delete permission is checked before the callback id and result are examined, so a
		// user without it gets the error whenever a confirm box of this form closes.
		boolean hasPermission = PermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(), "epa_excutescheme_entry", "4715e1f1000000ac");
		if (hasPermission) {
			if ("listoperation".equals(e.getCallBackId()) && e.getResult().equals(MessageBoxResult.Yes)) {
				// The "systeminvoke" variable is passed with the "confirmdelete" operation so that
				// operation can tell it was started from this callback.
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("systeminvoke", "true");
				this.getView().invokeOperation("confirmdelete", operateOption);
				// 删除明细计划时
				IEntryOperate entryOperate = this.getView().getModel();
				int selectRow = entryOperate.getEntryCurrentRowIndex(TREEENTRYENTITY);
				DynamicObject currentRowEntity = entryOperate.getEntryRowEntity(TREEENTRYENTITY, selectRow);
				Long excuteId = currentRowEntity.getLong(EXECUTESCHEME_ID);
				ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
				// Only a present, non-zero plan id is deleted, so an empty row never reaches
				// deleteById.
				if (excuteId != null && Long.compare(excuteId, this.ZERO) != 0) {
					EXECUTE_SCHEME_APPLICATION_SERVICE.deleteById(excuteId);
				}
				Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
				// Remaining plans are checked across the whole scheme, not only the current scope.
				// If any remain the tree is rebuilt; otherwise the grid is just emptied.
				DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, "");
				if (datas.length > 0) {
					/*树节点*/
					this.getTreeEntryEntityData();
				} else {
					/*清空树形表格*/
					TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
					IDataModel gridModel = treeEntryGrid.getModel();
					gridModel.deleteEntryData(TREEENTRYENTITY);
				}
				// 更新父界面
				this.getView().getParentView().updateView();
				// sendFormAction pushes the parent's refreshed state to the client, since the
				// parent was updated from this child view.
				this.getView().sendFormAction(this.getView().getParentView());
			}
		} else {
			String str = ResManager.loadKDString("无“考核执行计划”的“删除”权限，请联系管理员。","ExecuterSchemeViewPlugin_7","opmc-epa-formplugin",new Object[0]);
			this.getView().showErrorNotification(str);
		}
	}

	/**
	 * Every operation except the two delete steps ends with a tree rebuild. The first delete step
	 * only shows a confirm box, and the second is followed by its own reload in confirmCallBack.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (!HRStringUtils.equals("donothing_delete", args.getOperateKey()) && !HRStringUtils.equals("confirmdelete", args.getOperateKey())) {
			this.getTreeEntryEntityData();
		}
	}

	/**
	 * Opens the execution-plan form modally on an existing plan, passing scheme, org and admin
	 * org. Its close comes back to closedCallBack under the action id "epa_executescheme".
	 */
	private void addShowForm(Long executescheme) {
		Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
		// org and adminorg are converted through their string form, so Long, Integer or String
		// parameters all parse. A missing parameter becomes the text "null" and parseLong throws.
		Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("org") + "");
		Long adminId = Long.parseLong(getView().getFormShowParameter().getCustomParam("adminorg") + "");
		// 时间周期项
        BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("epa_executescheme");
		showParameter.setPkId(executescheme);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("schemeId", schemeId);
		showParameter.setCustomParam("org", orgId);
		showParameter.setCustomParam("adminorg", adminId);
		showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));

		// A sub view id left in the page cache hands its card tags on to the opened form. The key
		// is removed afterwards so it applies to a single open only.
		String subViewId = getView().getPageCache().get("currentOperationSubview");
        if (!StringUtils.isEmpty(subViewId)) {
            IFormView view = getView().getView(subViewId);
            showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
            showParameter.setCustomParam("cardShowTagId", view.getFormShowParameter().getCustomParam("cardShowTagId"));
            getView().getPageCache().remove("currentOperationSubview");
        }

		getView().showForm(showParameter);
	}

	/**
	 * Opens the given form modally in the given status with scheme, cycle type, object scope, org
	 * and admin org. A BaseShowParameter is used only for "epa_executescheme"; any other form id
	 * gets a plain FormShowParameter.
	 */
	private void addShowForm(String formId, OperationStatus status) {
		Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
		Long scope = (Long)this.getView().getFormShowParameter().getCustomParam("objectscope");

		Long orgId = Long.parseLong(getView().getFormShowParameter().getCustomParam("org") + "");
		Long adminId = Long.parseLong(getView().getFormShowParameter().getCustomParam("adminorg") + "");
		Long cycleType = (Long)this.getView().getFormShowParameter().getCustomParam("cycletype");
		// 时间周期项
        FormShowParameter showParameter =
                ("epa_executescheme".equals(formId) ? new BaseShowParameter() : new FormShowParameter());
		showParameter.setFormId(formId);
		showParameter.setStatus(status);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("schemeId", schemeId);
		showParameter.setCustomParam("cycletype", cycleType);
		showParameter.setCustomParam("objectscope", scope);
		showParameter.setCustomParam("org", orgId);
		showParameter.setCustomParam("adminorg", adminId);
		// The callback id is "epa_executescheme" whatever form is opened, so the add form's close
		// is handled by the same case in closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));

		String subViewId = getView().getPageCache().get("currentOperationSubview");
		if (!StringUtils.isEmpty(subViewId)) {
			IFormView view = getView().getView(subViewId);
			showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
			showParameter.setCustomParam("cardShowTagId", view.getFormShowParameter().getCustomParam("cardShowTagId"));
			getView().getPageCache().remove("currentOperationSubview");
		}

		getView().showForm(showParameter);
	}

	/**
	 * Handles the close of the plan and add forms. A Map result reports how many plans were added;
	 * a Long result is the id of a new plan, which may get default permissions. Either way the
	 * panels are refreshed and the per-open cache flags are cleared.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// A form closed without return data changes nothing, and in that case the cache flags are
		// also left as they are.
		if (returnData == null) {
			return;
		}
		switch (actionId) {
			case "epa_executescheme":
			case "epa_executescheme_add":// 新增返回
				// The "success" entry of the map is read as an Integer count and shown in the
				// parent view's notification.
				if (returnData instanceof Map) {
					Integer success = (Integer)((Map<?, ?>)returnData).get("success");
					String message = MessageFormat.format(ResManager.loadKDString("新增考核执行计划成功，总条数：{0}。","ExecuterSchemeViewPlugin_8","opmc-epa-formplugin",new Object[0]),success + "");
					this.getView().getParentView().showSuccessNotification(message);
					this.setTipsContent();
				}
				this.getView().getPageCache().get("searchText");
				// Runs for both result types, so the empty or data panel and the tree reflect the
				// newly stored plans before the new row is looked up below.
				this.showEmptyOrHasData();

				String isSameSettings = this.getView().getPageCache().get("isSameSettings");
				// Default permissions are saved only when the closed form stored "0" under
				// "isSameSettings". The new row is found by comparing its plan id with the
				// returned id, which unboxes to a numeric comparison.
				if (returnData instanceof Long && "0".equals(isSameSettings)) {
					DynamicObjectCollection treeentryentity = this.getView().getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection(TREEENTRYENTITY);
					Optional<DynamicObject> entityWithId = treeentryentity.stream().filter(entry -> entry.getLong(EXECUTESCHEME_ID) == (Long)returnData).findFirst();
					//前端会额外返回一个新增的数据ID，默认保存一份权限信息
					if(entityWithId.isPresent()){
						this.savePermissionSettings(entityWithId);
						if("1".equals(this.getView().getPageCache().get("isToPermission"))){
							this.showPermissionSetting(String.valueOf(returnData));
						}
					}
				}
				// The three flags describe only the form that just closed; removing them keeps
				// them from affecting the next close.
				this.getView().getPageCache().remove("isToPermission");
				this.getView().getPageCache().remove("isSameSettings");
				this.getView().getPageCache().remove("updatePermissType");
				this.getView().getParentView().invokeOperation("refresh");
				this.getView().sendFormAction(this.getView().getParentView());
				break;
			default:
				break;
		}
	}
    /**
     * 为新增的考核执行计划保存默认权限
     * @param entityWithId 新增的考核执行计划所在分录行
     */
    private void savePermissionSettings(Optional<DynamicObject> entityWithId) {
        //生成默认权限配置
		DynamicPermissionConfigVO dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(entityWithId.get().getDynamicObject("executescheme"));
		//获取考核执行计划的考核表单
		long executeSchemeId = entityWithId.get().getLong(EXECUTESCHEME_ID);
		ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
		DynamicObject  assessForm = EXECUTE_SCHEME_APPLICATION_SERVICE.queryAssessForm(executeSchemeId);
		// Both values come from the plan's assessment form, and they choose which default field
		// settings are changed before the configuration is saved.
		String scoreCalcWay = assessForm.getString("scorecalcway");
		String hasNotScore = assessForm.getString("hasnotscore");
		// 隐藏综合得分、得分比、排名/PK/不打分
		if ("1".equals(hasNotScore) && (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay))) {
			this.modifyFieldDisplay(dynamicPermissionConfigVO);
		}
		// 加权平均绩效分去评分时，隐藏“权重”字段
		if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
			this.modifyWeightFieldPermission(dynamicPermissionConfigVO);
		}
		// The extension hook receives the configuration after the built-in changes. Its return
		// value is not used here, so an extension takes effect only by changing that same object.
		DynPermissionExtProcessService service = new DynPermissionExtProcessService();
		HRPluginProxy<IDynPermissionExtProcessService> proxy = new HRPluginProxy(service, IDynPermissionExtProcessService.class,
				"kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService#updatePermissionSetting", (PluginFilter)null);
		proxy.callReplaceIfPresent(extProcess -> {
			return extProcess.updatePermissionSetting(dynamicPermissionConfigVO);
		});
		//保存默认权限
		DynPermissionConfigService configService = new DynPermissionConfigService();
		// The configuration is inserted only after every change above, so the stored record
		// includes both the built-in and the extension changes.
		configService.insertDynamicPermission(dynamicPermissionConfigVO);
	}

	//隐藏综合得分、得分比、排名/PK/不打分
	private void modifyFieldDisplay(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
		// Applies the same "20" display, update and required settings to these three field ids in
		// every content area of every group.
		List<Long> fieldIdArr = Arrays.stream(new Long[] { 1539763738477875200L, 1539870165678709760L, 1539882436073115648L }).collect(Collectors.toList());
		Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
		for (Map.Entry<Long, List<ContentAreaEntry>> areaEntry : contentAreaEntriesMap.entrySet()) {
			List<ContentAreaEntry> areaEntryList = areaEntry.getValue();
			for (ContentAreaEntry contentAreaEntry : areaEntryList) {
				List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();
				for (ContentFieldEntry contentFieldEntry : fieldEntryList) {
					Long fieldId = contentFieldEntry.getAreaFieldId();
					if (fieldIdArr.contains(fieldId)) {
						contentFieldEntry.setFieldDisplaySetting("20");
						contentFieldEntry.setFieldUpdateSetting("20");
						contentFieldEntry.setFieldRequiredSetting("20");
					}
				}
			}
		}
	}

	/**
	 * For the weight field in every content area, turns display, modify and must-input off and
	 * sets the matching settings to the CLOSE_CAN_OPEN and NONE enum values.
	 */
	private void modifyWeightFieldPermission(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
		Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
		for (Map.Entry<Long, List<ContentAreaEntry>> areaEntry : contentAreaEntriesMap.entrySet()) {
			List<ContentAreaEntry> areaEntryList = areaEntry.getValue();
			for (ContentAreaEntry contentAreaEntry : areaEntryList) {
				List<ContentFieldEntry> fieldEntryList = contentAreaEntry.getFieldEntries();
				for (ContentFieldEntry contentFieldEntry : fieldEntryList) {
					Long fieldId = contentFieldEntry.getAreaFieldId();
					// The field is matched by FieldEnum.WEIGHT's value; every other field is left
					// unchanged.
					if (FieldEnum.WEIGHT.getValue().equals(fieldId)) {
						contentFieldEntry.setFieldDisplay(false);
						contentFieldEntry.setFieldDisplaySetting(FieldDisplayEnum.CLOSE_CAN_OPEN.getValue());
						contentFieldEntry.setFieldModify(false);
						contentFieldEntry.setFieldUpdateSetting(FieldUpdateEnum.NONE.getValue());
						contentFieldEntry.setFieldMustInput(false);
						contentFieldEntry.setFieldRequiredSetting(FieldRequiredEnum.NONE.getValue());
					}
				}
			}
		}
	}

	/**
	 * Opens the process-permission setting for one plan in a new main tab. An existing
	 * current-version record is opened in view mode; if there is none, a new record is started.
	 */
	private void showSettingPermissionPage(String executeschemeId) {
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("epa_processpermsetting");
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Adding the plan id to the page id gives each plan its own tab, and opening the same plan
		// again targets that tab.
		baseShowParameter.setPageId("epa_processpermsetting" + executeschemeId);
		baseShowParameter.setCustomParam("executeschemeId", executeschemeId);

		ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
		//获取考核执行计划
		DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));

		// A record matches only when plan, assessment form and workflow all equal the plan's
		// current values and the record is flagged as current version.
		DynamicObject permissionObj =
				BusinessDataServiceHelper.loadSingle("epa_processpermsetting", "id", new QFilter[] {
						new QFilter("excutescheme", "=", Long.valueOf(executeschemeId)).and(new QFilter("assessform", "=", Long.valueOf(executescheme.getLong("assessform.id")))).and(new QFilter("perfworkflow", "=", Long.valueOf(executescheme.getLong("perfworkflow.id"))).and(new QFilter("iscurrentversion", "=", "1"))) });
		if (permissionObj == null) {
			baseShowParameter.setStatus(OperationStatus.ADDNEW);
		} else {
			baseShowParameter.setPkId(permissionObj.getPkValue());
			baseShowParameter.setStatus(OperationStatus.EDIT);
			baseShowParameter.setBillStatus(BillOperationStatus.VIEW);
		}
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * Writes the "done/total" progress tip into the parent's "content" label and turns the add
	 * buttons on or off. The total is tags per scope × number of object scopes, and done is the
	 * plan count of the whole scheme.
	 */
	private void setTipsContent() {
		AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
		Long schemeId = (Long)this.getView().getFormShowParameter().getCustomParam("schemeId");
		DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
		DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
		if (periodconfentity.size() == 0) {
			periodconfentity = new DynamicObjectCollection();
			DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
			periodconf.set("pcycletype", scheme.get("cycletype"));
			periodconfentity.add(periodconf);
		}
		int timeTagCount = 0;
		for (DynamicObject data : periodconfentity) {
			String cycle = this.TAG_MAP.get(data.getString(PCYCLETYPE_NUMBER));
			// 若下拉类型有比年小的，可额外加case去扩展
			switch (cycle) {
				case "Y":
					timeTagCount += 1;
					break;
				case "H":
					timeTagCount += 2;
					break;
				case "Q":
					timeTagCount += 4;
					break;
				case "M":
					timeTagCount += 12;
					break;
				default:
					break;
			}
		}
		ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = new ObjectScopeApplicationService();
		// Every object scope of the scheme needs its own full set of tags, so the total grows with
		// the number of scopes.
		DynamicObject[] objectScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);

		// 获取明细计划的个数
		ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
		DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
		// For example, 17 tags (Y + Q + M) and 3 scopes give allSize = 51.
		int allSize = timeTagCount * objectScopes.length;
		int initSize = 0;
		String message = "";
		// 没有数据,显示待新增提示
		if (ObjectUtils.isEmpty(datas) || datas.length <= 0) {
			message = MessageFormat.format(ResManager.loadKDString("明细计划待新增：（{0}/{1}）。","ExecuterSchemeViewPlugin_11","opmc-epa-formplugin",new Object[0])
					, new Object[] { initSize, allSize + "" });
		} else {
			// With 51 or more plans the tip reads complete and both add buttons are disabled.
			// Below that they are re-enabled, so a delete that drops under the total turns adding
			// back on.
			boolean allDatas = datas.length >= allSize;
			initSize = datas.length;
			if (allDatas) {
				message = MessageFormat.format(ResManager.loadKDString("明细计划全部新增完成：（{0}/{1}）。","ExecuterSchemeViewPlugin_10","opmc-epa-formplugin",new Object[0])
						, new Object[] { initSize, allSize + "" });
				/* 若已全部新增完成，则按钮置灰 */
				this.getView().getParentView().setEnable(Boolean.FALSE, new String[] { "addbatch" });
				// This disables the child view's "add" button, while addbatch in the parent is
				// handled on the line above.
				this.getView().setEnable(Boolean.FALSE, new String[] { "add" });
				Map<String, Object> bcstyle = new HashMap<>(16);
				bcstyle.put("bc", "#DCFAE4");
				Map<String, Object> fcstyle = new HashMap<>(16);
				fcstyle.put("fc", "#cccccc");
				this.getView().getParentView().updateControlMetadata("flexpanelap41", bcstyle);
				this.getView().updateControlMetadata("add", fcstyle);
			} else {//还可新增
				message = MessageFormat.format(ResManager.loadKDString("明细计划待新增：（{0}/{1}）。","ExecuterSchemeViewPlugin_11","opmc-epa-formplugin",new Object[0])
						, new Object[] { initSize, allSize + "" });
				this.getView().getParentView().setEnable(Boolean.TRUE, new String[] { "addbatch" });
				this.getView().setEnable(Boolean.TRUE, new String[] { "add" });
				Map<String, Object> bcstyle = new HashMap<>(16);
				bcstyle.put("bc", "#FFF1D4");
				this.getView().getParentView().updateControlMetadata("flexpanelap41", bcstyle);
			}
		}
		// The label lives in the parent view, so it and the parent panel are refreshed explicitly
		// along with this view's toolbar and add button.
		Label resultLab = this.getView().getParentView().getControl("content");
		resultLab.setText(message);
		// 刷新界面
		this.getView().getParentView().updateView("flexpanelap41");
		this.getView().getParentView().updateView("content");
		this.getView().updateView("advcontoolbarap");
		this.getView().updateView("add");
	}

	// 权限集分配
	private void showPermissionSetting(String executeschemeId) {
		// Opens the permission-set assignment for one plan in edit or view mode, depending on the
		// user's rights on the scheme form. If the user has neither right, an error is shown and
		// nothing opens.
		Long executeSchemeId = Long.valueOf(executeschemeId);
		ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = new ExecuteSchemeApplicationService();
		//获取考核执行计划
		DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,assessform,perfworkflow,perfworkflow.flowentry,number", executeSchemeId);
		//获取以考核执行计划id为页面id的已打开页面
		IFormView rightListView = this.getView().getView(executeschemeId);
		// 根据考核执行计划重复设置校验
		if(rightListView == null){
			// The mutex check runs only when no view with the plan id as its page id is open.
			String operName = ResManager.loadKDString("重复设置","ExecuterSchemeViewPlugin_12","opmc-epa-formplugin",new Object[0]);
			if(this.checkMutex(executeSchemeId,executescheme.getString("name"),operName)){
				return;
			}
		}

		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_permissionsetting");
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The page id joins the form id, this page's id and the plan id, so each plan from each
		// host page gets its own tab.
		baseShowParameter.setPageId("epa_permissionsetting" + this.getPageCache().getPageId() + executeschemeId);
		baseShowParameter.setCustomParam("executeschemeId", executeschemeId);

		// Records bound with bindtype "1" to the plan's current assessment form and workflow are
		// loaded newest first. The newest id is then passed on as "processpermsetting".
		DynamicObject[] permissionObj = BusinessDataServiceHelper.load("epa_dynamicpermission", "id",
				new QFilter[] { new QFilter("excutescheme", "=", executeSchemeId)
						.and(new QFilter("assessform", "=", executescheme.getLong("assessform.id")))
						.and(new QFilter("perfworkflow", "=", executescheme.getLong("perfworkflow.id")))
						.and(new QFilter("bindtype", "=", "1")) },
				"createtime desc");

		// 权限集分配
		baseShowParameter.setCustomParam("BATCH_SETTING",false);
		// At least one matching record must exist, because the first element of the loaded array
		// is read without a check.
		baseShowParameter.setCustomParam("processpermsetting", permissionObj[0].getLong("id"));
		// 提示信息
		baseShowParameter.setCustomParam("locknumber", executescheme.getString("name"));
		// 当前用户ID
		long currUserId = RequestContext.get().getCurrUserId();
		// The edit right is tested first and wins when the user holds both rights.
		boolean hasModfyPermission =
				PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "4715a0df000000ac");
		boolean hasViewPermission =
				PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "47150e89000000ac");

		if (hasModfyPermission) {// 编辑权限
			baseShowParameter.setCustomParam("status", OperationStatus.EDIT.toString());
		} else if (hasViewPermission) {// 查询权限
			baseShowParameter.setCustomParam("status", OperationStatus.VIEW.toString());
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("无“考核计划”的“查询”权限，请联系管理员。","ExecuterSchemeViewPlugin_13","opmc-epa-formplugin",new Object[0]));
			return;
		}

		this.getView().showForm(baseShowParameter);
	}

	private Map<String,String> requiredPermissionMutex(Long executeSchemeId,String executeSchemeName,String operName){
		Map<String,String> result = new HashMap<>(16);
		result.put("result","true");
		return result;
	}

	/**
	 * Returns true, after showing the error message, when the lock result's "result" is not
	 * "true". Callers cancel their operation or return on true.
	 */
	private boolean checkMutex(long executeSchemeId,String executeSchemeName,String operName) {
		Map<String,String> lockResult = this.requiredPermissionMutex(executeSchemeId,executeSchemeName,operName);
		if (!"true".equals(lockResult.get("result"))) {
			this.getView().showErrorNotification(lockResult.get("errmsg"));
			return true;
		}else{
			return false;
		}
	}


}
