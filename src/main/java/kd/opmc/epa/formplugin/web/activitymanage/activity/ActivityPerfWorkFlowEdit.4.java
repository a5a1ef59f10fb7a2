/*
 * Configures workflows for a performance activity form. It binds node checkboxes to the configured
 * node rows, toggles per-node tabs and required fields, and fills two card entries with workflow
 * summaries. The result-confirmation entry lists the enabled process definitions of one entity.
 * Each is rendered as a chain of node names by walking the process graph from its start signal
 * event: parallel branches are joined by "/" and merged at the node where they converge. The
 * evaluation entry is built from the "flowentry" rows, each resolved to a version id or flow id,
 * then sorted and given per-row data for the "moreopap" custom control. The page cache is the
 * shared state: it holds checkbox-to-node ids, the last clicked card row, and per-flow flags that
 * steer which workflow version is loaded.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.vo.PerfworkflowBO;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Form plugin for the activity's workflow settings; row clicks on the two card entries arrive
 * through entryRowClick.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
		implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

	/**
	 * Binds configuration checkboxes to workflow nodes. With workflow type "20", only the
	 * interview checkbox is bound: its node row is found by node id, its caption becomes the node
	 * name, and it is checked. Otherwise, every row whose node maps to a checkbox supplies that
	 * checkbox's caption and its "isshow" checked state. The interview checkbox is the exception
	 * and always ends unchecked. The panel is refreshed at the end.
	 */
	protected void initCartConfig(DynamicObjectCollection collection) {
		int index = 0;
		String workflowType = (String) getModel().getValue("epaworkflowtype");
		((Container) getControl("flexpanelap_config")).getItems();
		if ("20".equals(workflowType)) {
			if (null != collection && collection.size() > 0) {
				DynamicObject interviewDy = collection.stream().filter(
						dynamicObject -> dynamicObject.getDynamicObject("node").getLong("id") == NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId().longValue())
						.findFirst()
						.orElse(null);
				// The page cache maps the checkbox key to the node id as a string, so later
				// handlers can recover the node from the checkbox.
				getPageCache().put(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(),
						NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId().toString());
				FieldEdit checkbox = (FieldEdit) getControl(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
				checkbox.setCaption(new LocaleString(interviewDy.getDynamicObject("node").getString("name")));
			}
			// This sits outside the null/size check, so the interview checkbox is checked even
			// when the collection is empty.
			getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.TRUE);
		} else {
			for (DynamicObject entry : collection) {
				DynamicObject node = entry.getDynamicObject("node");
				// Rows without a node are skipped before node.getLong is reached.
				if (HRObjectUtils.isEmpty(node)) {
					continue;
				}
				// A node with no mapped checkbox yields an empty key and is ignored.
				String checkBoxKeyByNodeId = NodeCheckBoxMapUtils.getCheckBoxKeyByNodeId(node.getLong("id"));
				if (HRStringUtils.isNotEmpty(checkBoxKeyByNodeId)) {
					FieldEdit checkbox = (FieldEdit) getControl(checkBoxKeyByNodeId);
					getPageCache().put(checkbox.getKey(), node.getString("id"));
					checkbox.setCaption(new LocaleString(node.getString("name")));
					// In this branch the interview checkbox is unchecked whatever its "isshow"
					// says.
					if (NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey().equals(checkbox.getKey())) {
						getModel().setValue(checkbox.getKey(), Boolean.FALSE);
						continue;
					}
					getModel().setValue(checkbox.getKey(), entry.getBoolean("isshow"));
				}
			}
			// Repeats the unchecked state after the loop, so it also holds when no row maps to the
			// interview checkbox.
			getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), Boolean.FALSE);
		}
		// Refreshes the panel so the new captions and values reach the client.
		getView().updateView("flexpanelap_config");
	}

	/**
	 * Compares tabId with the node ids in NodeTabMapEnum and runs that tab's default-setting
	 * method; an unmatched id does nothing. tabId must be non-null because equals is called on it.
	 */
	private void setTabDefaultValue(Long tabId) {
		if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
			// 目标设定
			setTargetFormulateDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
			// 绩效校准
			setPerfCalibrationDefault();
		} else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
			// 结果确认
			setResultConfirmDefault();
		} else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
			// 绩效评估
			setEvalProcessDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
			// 绩效汇总
			setPerfSumDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
			// 绩效面谈
			setPerfSumDefault();
		}
	}

	/**
	 * Applies one flag to a node's custom-name field, to its set-mode field for the target,
	 * evaluation and interview nodes, and to the visibility of that node's tab. As a result, these
	 * fields are required exactly when their tab is shown.
	 */
	private void setTabCusNameMust(Long tabId, Boolean flag) {
		if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
			// 目标设定
			setCusNameMust("targetcustomname", flag);
			setCusNameMust("targetsetmode", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.TARGET_FORMU_LATE.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
			// 绩效校准
			setCusNameMust("perfcustomname", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.PERF_CALIBRATION.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
			// 结果确认
			setCusNameMust("resultcustomname", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.RESULT_CONFIRM.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
			// 绩效评估
			setCusNameMust("evalcustomname", flag);
			setCusNameMust("evalsetmode", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.EVAL_PROCESS.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
			// 绩效汇总
			setCusNameMust("sumcustomname", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.PERF_SUM.getTabName() });
		} else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
			// 绩效面谈
			setCusNameMust("interviewcustomname", flag);
			setCusNameMust("interviewsetmode", flag);
			getView().setVisible(flag, new String[] { NodeTabMapEnum.PERF_INTERVIEW.getTabName() });
		}
	}

	/**
	 * Changes the must-input flag and refreshes that control so the client shows the change.
	 */
	private void setCusNameMust(String key, Boolean flag) {
		FieldEdit cusName = (FieldEdit) this.getControl(key);
		cusName.setMustInput(flag);
		getView().updateView(key);
	}

	/**
	 * 行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only the two named card entries are handled; clicks on any other entry fall through with
		// no effect.
		CardEntry entry = (CardEntry) evt.getSource();
		switch (entry.getEntryKey()) {
			case "evalentryentity":
				//绩效的点击事件
				clickEvalEntryEntity(evt);
				break;
			case "resultconfirmentry":
				clickResultConfirmEntity(evt);
				break;
			default:
				break;
		}

	}

	/**
	 * Stores the clicked result-confirmation row index as a string under "cardprocindex",
	 * replacing the previous value.
	 */
	private void clickResultConfirmEntity(RowClickEvent evt) {
		int row = evt.getRow();
		this.getView().getPageCache().remove("cardprocindex");
		this.getView().getPageCache().put("cardprocindex", String.valueOf(row));
	}

	/**
	 * Stores the clicked evaluation row index as a string under "cardIndex", replacing the
	 * previous value.
	 */
	private void clickEvalEntryEntity(RowClickEvent evt) {
		int row = evt.getRow();
		this.getView().getPageCache().remove("cardIndex");
		this.getView().getPageCache().put("cardIndex", String.valueOf(row));
	}

	/**
	 * For each enabled process definition, collects the model id, the localized name and the node
	 * chain. It then clears the entry and writes one row per definition, in the same order. When
	 * there are no definitions, the entry is left empty and the "existResultConfirmFlow" flag is
	 * not set.
	 */
	private void buildResultConfirmEntity() {
		List<Map<String, Object>> epaPerfProcDefResult = getEnabledProcDefByEntityNumber();
		List<Map<String, Object>> perfResultWf = new LinkedList<Map<String, Object>>();
		for (Map<String, Object> proc : epaPerfProcDefResult) {
			String number = (String) proc.get("key");
			Long modelId = (Long) proc.get("modelid");
			JSONObject nameObj = (JSONObject) proc.get("name");
			// The name is a JSON object keyed by language code; the current language's text is
			// taken, and fastjson returns null when that key is absent.
			String procName = nameObj.getString(Lang.get().toString());
			Map<String, Object> procInfo = new HashMap<String, Object>();
			procInfo.put("entryboidmodelid", modelId);
			procInfo.put("rcflowname", procName);
			// Adds "rcprocessinfo" and "rcnodes" to procInfo.
			getProcessElements(procInfo, number);
			perfResultWf.add(procInfo);
		}
		// Clears the entry first so rows from a previous build do not remain.
		this.getModel().deleteEntryData("resultconfirmentry");
		if (!perfResultWf.isEmpty()) {
			// Set to "1" only when at least one definition exists; it is never removed here.
			getView().getPageCache().put("existResultConfirmFlow", "1");
			this.getModel().batchCreateNewEntryRow("resultconfirmentry", perfResultWf.size());
			for (int i = 0; i < perfResultWf.size(); i++) {
				Map<String, Object> procInfo = perfResultWf.get(i);
				this.getModel().setValue("entryboidmodelid", procInfo.get("entryboidmodelid"), i);
				this.getModel().setValue("rcflowname", procInfo.get("rcflowname"), i);
				this.getModel().setValue("rcprocessinfo", procInfo.get("rcprocessinfo"), i);
				this.getModel().setValue("rcnodes", procInfo.get("rcnodes"), i);
			}
		}
	}

	/**
	 * Returns the enabled process definitions bound to the entity "epa_actevalobj_confirm".
	 */
	private List<Map<String, Object>> getEnabledProcDefByEntityNumber() {
		return WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
	}

	/**
	 * Skips non-node elements and starts from the first node of type StartSignalEvent. Every name
	 * is written with a leading separator, so the first "→" is stripped afterwards. Example:
	 * start→A→B→end gives "A→B" with rcnodes 2. Without a start signal event the result is "" and
	 * 0.
	 */
	private void getProcessElements(Map<String, Object> procInfo, String number) {
		List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(number, null);
		List<String> nodes = new LinkedList<String>();
		StringBuilder buffer = new StringBuilder();
		for (WFFlowElement wfFlowElement : elements) {
			if (!(wfFlowElement instanceof WFFlowNode)) {
				continue;
			}
			WFFlowNode wfFlowNode = (WFFlowNode) wfFlowElement;
			String nodeType = wfFlowNode.getType();
			if (HRStringUtils.equals("StartSignalEvent", nodeType)) {
				List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
				this.deepGetNodes(nodes, buffer, nextNodes);
				break;
			}
		}

		String nodeLinkStr = buffer.toString();
		nodeLinkStr = nodeLinkStr.replaceFirst("→", "");
		procInfo.put("rcprocessinfo", nodeLinkStr);
		procInfo.put("rcnodes", nodes.size());
	}

	/**
	 * Recursive walk over the successors of the current node. With one successor, it stops at
	 * EndNoneEvent or appends the name and continues. With several, each is treated as a parallel
	 * branch: the first is prefixed "→" and the rest "/", and deepLinkNodes extends each branch up
	 * to the join node. The join node is then appended once and the walk continues from it. Zero
	 * successors end the walk. Example: successors B and C, with B→B2→D, C→D, and D having two
	 * incoming flows, append "→B→B2/C→D".
	 */
	private void deepGetNodes(List<String> nodes, StringBuilder buffer,
							  List<WFFlowNode> nextNodes) {
		int size = nextNodes.size();
		if (size == 1) {
			WFFlowNode node = nextNodes.get(0);
			String nodeType = node.getType();
			if (HRStringUtils.equals("EndNoneEvent", nodeType)) {
				return;
			}
			String nextNodeName = node.getName().getLocaleValue();
			nodes.add(nextNodeName);
			buffer.append("→").append(nextNodeName);
			deepGetNodes(nodes, buffer, node.getNextNodes());
		} else if (size > 1) {
			WFFlowNode commonNode = this.checkCommonNode(nextNodes);
			// An empty number is used when no join node exists, so deepLinkNodes then stops only
			// at end events.
			String commonNodeNumber = null != commonNode ? commonNode.getNumber() : "";

			for (int i = 0; i < nextNodes.size(); i++) {
				WFFlowNode node = nextNodes.get(i);
				String nextNodeName = node.getName().getLocaleValue();
				nodes.add(nextNodeName);
				if (i == 0) {
					buffer.append("→");
				} else {
					buffer.append("/");
				}
				buffer.append(nextNodeName);
				deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
			}

			// Without a join node, or when the join is the end event, the walk stops after the
			// branches.
			if (null != commonNode && !HRStringUtils.equals("EndNoneEvent", commonNode.getType())) {
				String nodeName = commonNode.getName().getLocaleValue();
				nodes.add(nodeName);
				buffer.append("→").append(nodeName);
				deepGetNodes(nodes, buffer, commonNode.getNextNodes());
			}
		}
	}

	/**
	 * Finds where the branches converge, meaning the first node whose incoming-flow count equals
	 * the branch count. Only the first branch is inspected: its first node, then its
	 * single-successor chain. Example: two branches with the first being B→B2→D, where D has two
	 * incoming flows, returns D. The list must be non-empty because of get(0).
	 */
	private WFFlowNode checkCommonNode(List<WFFlowNode> nodes) {
		WFFlowNode commonNode = null;
		int inComings = nodes.size();
		WFFlowNode node = nodes.get(0);
		Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
		if (incomingsMap.size() == inComings) {
			commonNode = node;
		} else {
			WFFlowNode common = deepCheckLink(inComings, node.getNextNodes());
			commonNode = common;
		}
		return commonNode;
	}

	/**
	 * Follows the chain while each node has exactly one successor, returning null at a fork or a
	 * dead end.
	 */
	private WFFlowNode deepCheckLink(int inComings, List<WFFlowNode> nodes) {

		if (nodes.size() == 1) {
			WFFlowNode node = nodes.get(0);
			Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
			if (incomingsMap.size() == inComings) {
				return node;
			} else {
				return deepCheckLink(inComings, node.getNextNodes());
			}
		}

		return null;
	}

	/**
	 * Extends one branch by following only the first successor each time. It stops before the join
	 * node, matched by number, or before an end event, so deepGetNodes appends the join node once
	 * rather than once per branch.
	 */
	private void deepLinkNodes(List<String> nodes, StringBuilder buffer,
							   List<WFFlowNode> nextNodes, String commonNodeNumber) {

		if (!nextNodes.isEmpty()) {
			WFFlowNode node = nextNodes.get(0);
			String nextNodeNumber = node.getNumber();
			if (HRStringUtils.equals(commonNodeNumber, nextNodeNumber)
					|| HRStringUtils.equals("EndNoneEvent", node.getType())) {
				return;
			}
			String nextNodeName = node.getName().getLocaleValue();
			nodes.add(nextNodeName);
			buffer.append("→").append(nextNodeName);
			deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
		}
	}

	/**
	 * 构建评估流程 实体
	 */
	public void buildEvalEntryEntity(String flowType) {
		// Rebuilds "evalentryentity" from the workflows referenced by "flowentry" whose
		// workflowtype equals flowType; with no flowentry rows the entry is only cleared.
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
		if (dynamicObjects.isEmpty()) {
			this.getModel().deleteEntryData("evalentryentity");
			return;
		}
		//获取工作流
		DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);
		// Clears old rows before any new ones are created, including when no workflow matches the
		// type.
		this.getModel().deleteEntryData("evalentryentity");
		List<DynamicObject> workflowList = Arrays.asList(workflows)
				.stream()
				.filter(p -> p.getString("workflowtype").equals(flowType))
				.collect(Collectors.toList());
		if (workflowList.isEmpty()) {
			return;
		}
		List<PerfworkflowBO> bos = new ArrayList<>(workflowList.size());
		for (DynamicObject workflow : workflowList) {
			// Workflows without a name produce no row.
			if (HRStringUtils.isEmpty(workflow.getString("name"))) {
				continue;
			}
			PerfworkflowBO bo = new PerfworkflowBO();
			// Audit views use "boid" as the row id, other views use "id". The same value is
			// matched against "flowid" and later parsed as a long, so it must be numeric.
			String id = isAudit() ? workflow.getString("boid") : workflow.getString("id");
			bo.setId(id);
			bo.setFlowName(workflow.getString("name"));
			bo.setProcessInfo(workflow.getString("processinfo"));
			bo.setNodes(workflow.getString("nodenum"));
			bo.setMatrix(workflow.getBoolean("ismatrix"));
			bo.setPublish("20".equals(workflow.getString("publishstatus")));
			// Finds the flowentry row whose flowid, as a string, equals the chosen id. When none
			// matches, the default and available flags are not set here.
			DynamicObject object = (DynamicObject) dynamicObjects.stream()
					.filter(obj -> StringUtils.equals(obj.get("flowid").toString(), id))
					.findFirst()
					.orElse(null);
			if (object != null) {
				bo.setDefault(object.getBoolean("isdefaultflow"));
				bo.setAvailable(object.getBoolean("isenable"));
				// Rows marked "isdelete" are dropped after their flags are read.
				if (object.getBoolean("isdelete")) {
					continue;
				}
			}
			// Every row gets an edit flag from the current area status.
			OperationStatus areaStatus = getAreaStatus();
			if (OperationStatus.EDIT == areaStatus) {
				bo.setEdit(true);
			} else {
				bo.setEdit(false);
			}
			bos.add(bo);
		}
		//排序：1、默认流程  2、可用  3、已发布
		bos.sort(Comparator.comparing(PerfworkflowBO::isDefault)
				.thenComparing(PerfworkflowBO::isAvailable)
				.thenComparing(PerfworkflowBO::isPublish)
				.reversed());
		// The sort above compares booleans with false before true and reverses the whole chain, so
		// default flows come first, then available ones, then published ones. Example: a default
		// but unavailable flow ranks above a non-default, available, published flow.
		if (bos.size() > 0) {
			this.getModel().batchCreateNewEntryRow("evalentryentity", bos.size());
		}
		// Keyed by entry row index so the custom control can attach data to each card row.
		Map<Integer, List<Map<String, String>>> moreOpApData = new HashMap<>(16);
		for (int i = 0; i < bos.size(); i++) {
			PerfworkflowBO bo = bos.get(i);
			((DynamicObject) this.getModel().getEntryEntity("evalentryentity").get(i)).set("id", bo.getId());
			// Row i matches bos[i] because the rows were created in one batch after sorting; the
			// id was written straight onto the row object just above.
			this.getModel().setValue("flowname", bo.getFlowName(), i);
			this.getModel().setValue("processinfo", bo.getProcessInfo(), i);
			this.getModel().setValue("nodes", bo.getNodes(), i);
			this.getModel().setValue("ismatrix", bo.isMatrix(), i);
			this.getModel().setValue("ispublish", bo.isPublish(), i);
			this.getModel().setValue("isdefault", bo.isDefault(), i);
			this.getModel().setValue("isavailable", bo.isAvailable(), i);
			this.getModel().setValue("isedit", bo.isEdit(), i);
			// Rows whose flow has in-hand or completed processes are additionally marked used.
			if (isFlowHaveInHandCompleteProc(Long.parseLong(bo.getId()))) {
				bo.setUsed(true);
				this.getModel().setValue("isused", Boolean.TRUE, i);
			}
			moreOpApData.put(i, setMoreOpApData(bo));
		}
		// Hands the per-row data map to the "moreopap" custom control in one call.
		CustomControl objOpAp = (CustomControl) getView().getControl("moreopap");
		objOpAp.setData(moreOpApData);
	}

	/**
	 * Picks the ids used to load workflow records, keeping flowentry order. Example: flowid 100
	 * with flowvid 0 resolves to 100. Flowvid 205 with no save/publish flag and no temp flow
	 * resolves to 205, and resolves to 100 once the flow is flagged as saved. History pages load
	 * by flow ids instead of these version ids.
	 */
	protected DynamicObject[] getAllWorkFlows(DynamicObjectCollection dynamicObjects) {
		List<Long> flowIds = dynamicObjects.stream()
				.map(dynamicObject -> dynamicObject.getLong("flowid"))
				.collect(Collectors.toList());
		List<Long> flowVids = dynamicObjects.stream()
				.map(dynamicObject -> {
					//版本id为空、保存或发布过、或存在临时流程时,取id
					long vid = dynamicObject.getLong("flowvid");
					long flowId = dynamicObject.getLong("flowid");
					// The conditions short-circuit, so hasTempFlow, which may call the service,
					// runs only when the version id is non-zero and the save/publish flag is
					// absent.
					vid = vid != 0 && !isSaveOrPublish(flowId) && !hasTempFlow(flowId) ? vid : flowId;
					return vid;
				})
				.collect(Collectors.toList());
		WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
		return isHisActionPage() ? WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds) :
				WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVid(flowVids);
	}

	/**
	 * 当前编辑的流程是否保存或发布过
	 */
	protected boolean isSaveOrPublish(long flowId) {
		// Only the exact value "1" under "saveOrPublishFlag" plus the flow id counts.
		String flag = getView().getPageCache().get("saveOrPublishFlag" + flowId);
		return HRStringUtils.equals("1", flag);
	}

	/**
	 * 是否复制流程
	 */
	private boolean isCopyFlow(long flowId) {
		// Any non-empty value under "copyTempFlowId" plus the flow id counts.
		String copyFlowId = getView().getPageCache().get("copyTempFlowId" + flowId);
		return HRStringUtils.isNotEmpty(copyFlowId);
	}

	/**
	 * 是否存在保存或生效过的工作流
	 *
	 * @return true 存在保存或生效过的工作流
	 */
	protected boolean isHisVersionTemp(long flowId) {
		// Only queries in EDIT status; in any other status it returns false. A positive result is
		// cached under "hadPublishFlowId" plus the flow id, but a negative one is not, so the
		// service is asked again on each call until a workflow exists.
		OperationStatus areaStatus = getAreaStatus();
		boolean isPublihFlow = false;
		if (OperationStatus.EDIT == areaStatus) {
			String isBackup = getView().getPageCache().get("hadPublishFlowId" + flowId);
			if (HRStringUtils.isEmpty(isBackup)) {
				WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
				DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getSaveOrEffWorkflows(flowId);
				if (!HRObjectUtils.isEmpty(tempWorkflow)) {
					isPublihFlow = true;
					getView().getPageCache().put("hadPublishFlowId" + flowId, "1");
				}
			} else {
				isPublihFlow = true;
			}
		}
		return isPublihFlow;
	}

	/**
	 * 是否存在临时流程
	 */
	private boolean hasTempFlow(long flowId) {
		// Same scheme as isHisVersionTemp, checking for a current temporary workflow and caching
		// only positive results under "hadTempFlowData" plus the flow id.
		OperationStatus areaStatus = getAreaStatus();
		boolean hasTempFlow = false;

		if (OperationStatus.EDIT == areaStatus) {
			String isBackup = getView().getPageCache().get("hadTempFlowData" + flowId);
			if (HRStringUtils.isEmpty(isBackup)) {
				WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = new WorkFlowApplicationService();
				DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
				if (!HRObjectUtils.isEmpty(tempWorkflow)) {
					hasTempFlow = true;
					getView().getPageCache().put("hadTempFlowData" + flowId, "1");
				}
			} else {
				hasTempFlow = true;
			}
		}
		return hasTempFlow;
	}

	/**
	 * 是否是查看审核页面
	 */
	protected boolean isAudit() {
		// True when the entity status is "C" or the "his_action" parameter is one of four page
		// values.
		String ruleStatus = getModel().getDataEntity().getString("status");
		String auditStatus = (String) getView().getFormShowParameter().getCustomParam("his_action");
		return "C".equals(ruleStatus) || "open_data_page".equals(auditStatus) ||
				"open_insert_data_page".equals(auditStatus)
				|| "modify_data_page".equals(auditStatus) || "open_revise_page".equals(auditStatus);
	}

	/**
	 * 是否是历史版本查看页面
	 */
	private boolean isHisActionPage() {
		// Requires both datastatus "-3" and one of three "his_action" values; "open_revise_page",
		// which counts for isAudit, does not count here.
		String datastatus = getModel().getDataEntity().getString("datastatus");
		String auditStatus = (String) getView().getFormShowParameter().getCustomParam("his_action");
		return HRStringUtils.equals("-3", datastatus) && ("open_data_page".equals(auditStatus) ||
				"open_insert_data_page".equals(auditStatus) || "modify_data_page".equals(auditStatus));
	}


}
