/*
 * The preset dynamic permission of an execution plan: for every node of the flows of its
 * performance workflow (and every shown assessment node without a flow) the preset permissions of
 * the content areas of its assessment form.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

public class PresetPermissionUtils {

    /** The summary information area the result confirmation node adds by itself. */
    private static final long SUMMARY_INFO_AREA_ID = 1960097310314606592L;

    private PresetPermissionUtils() {
    }

    /** The preset permission of the plan, or null when its assessment form or workflow is missing. */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme) {
        // refId accepts a reference that holds either the loaded object or its raw id, so the plan
        // works in both shapes; an unset reference gives id 0.
        DynamicObject assessForm = assessForm(PresetUtils.refId(executeScheme, "assessform"));
        DynamicObject perfWorkflow = new PerfWorkFlowDomainService()
                .loadSingleWorkFlow(PresetUtils.refId(executeScheme, "perfworkflow"));
        // Both loads run before this check, and nothing is built unless both are found, so callers
        // must handle a null result.
        if (assessForm == null || perfWorkflow == null) {
            return null;
        }
        DynamicPermissionConfigVO config = new DynamicPermissionConfigVO();
        config.setPermissionNumber(executeScheme.getString("number"));
        config.setPermissionName(executeScheme.getString("name"));
        config.setAssessForm(assessForm);
        config.setPerfWorkflow(perfWorkflow);
        config.setExcuteScheme(executeScheme);
        // The flow loop and putNode write into these maps through the getters, so the maps must
        // exist before either loop runs.
        config.setContentAreaEntriesMap(new HashMap<>(16));
        config.setScopeAreaEntriesMap(new HashMap<>(16));
        config.setFlowNodeWithAssnodeMap(new HashMap<>(16));
        config.setWorkflowIdDefNodeIdsMap(new HashMap<>(16));
        // These are the assessment nodes that own a flow; the second loop skips them, so such a
        // node is keyed only by its flow's definition nodes and never by its own id.
        Set<Long> nodesWithFlow = new HashSet<>(8);
        for (DynamicObject flow : perfWorkflow.getDynamicObjectCollection("flowentry")) {
            long assessNodeId = flow.getLong("passnode");
            long flowId = flow.getLong("flowvid");
            nodesWithFlow.add(assessNodeId);
            // Flow rows that share a flow id reuse the same set, so their definition node ids
            // gather under one key.
            Set<Long> defNodeIds = config.getWorkflowIdDefNodeIdsMap().computeIfAbsent(flowId, key -> new HashSet<>(8));
            for (DynamicObject defNode : new FlowDefProcDomainService().getAllNodeDefByWorkflowId(flowId)) {
                long defNodeId = defNode.getLong("id");
                defNodeIds.add(defNodeId);
                // Flow nodes are keyed by definition node id and mapped back to their assessment
                // node; the node type goes on to processOthersArea.
                putNode(config, defNodeId, assessNodeId, presetAreas(assessForm, assessNodeId, defNodeId,
                        defNode.getLong("nodetype.id")));
            }
        }
        // A shown assessment node without a flow is keyed by its own id, with flow node and type
        // 0. For example, node A with a flow of definition nodes 11 and 12, and a shown node B
        // without a flow, give the keys 11→A, 12→A and B→B.
        for (DynamicObject node : perfWorkflow.getDynamicObjectCollection("entryentity")) {
            long assessNodeId = node.getLong("node.id");
            if (node.getBoolean("isshow") && !nodesWithFlow.contains(assessNodeId)) {
                putNode(config, assessNodeId, assessNodeId, presetAreas(assessForm, assessNodeId, 0L, 0L));
            }
        }
        return config;
    }

    /**
     * The preset areas of the assessment form at the node that the configuration lacks there, the
     * summary information area excepted, numbered after those it has.
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(
            DynamicPermissionConfigVO config, long assessFormId, Long assessNodeId) {
        // With no map, or no entry for the node, nothing counts as present, so every preset area
        // except the summary one is returned.
        List<ContentAreaEntry> present = config.getContentAreaEntriesMap() == null ? null
                : config.getContentAreaEntriesMap().get(assessNodeId);
        // Presence is compared by area instance id, not by area id.
        Set<Long> presentAreas = present == null ? new HashSet<>(0)
                : present.stream().map(ContentAreaEntry::getAreapageInsId).collect(Collectors.toSet());
        // The preset areas are recomputed from the form the same way as for a node without a flow
        // (flow node and type 0).
        List<ContentAreaEntry> missing = presetAreas(assessForm(assessFormId), assessNodeId, 0L, 0L).stream()
                .filter(area -> area.getAreapageId() != SUMMARY_INFO_AREA_ID && !presentAreas.contains(area.getAreapageInsId()))
                .collect(Collectors.toList());
        // Numbering continues after the present areas: with 3 present and 2 missing, the new ones
        // get seq 4 and 5; without a present list they start at 1.
        int seq = present == null ? 0 : present.size();
        for (ContentAreaEntry area : missing) {
            area.setSeq(++seq);
        }
        return missing;
    }

    /** The preset areas of the form at a node; none without a form. */
    public static List<ContentAreaEntry> presetAreas(DynamicObject assessForm, Long assessNodeId, long flowNodeId, long nodeTypeId) {
        List<ContentAreaEntry> areas = new ArrayList<>(10);
        // Without a form the result is an empty but modifiable list.
        if (assessForm != null) {
            DynamicObjectCollection areaRows = assessForm.getDynamicObjectCollection("areaconfentry");
            // processOthersArea fills the list in place; the last two maps are passed empty.
            ContentAreaUtils.processOthersArea(areas, areaRows, assessNodeId, PresetUtils.getAreaCollBo(areaRows),
                    flowNodeId, nodeTypeId, new HashMap<>(0), new HashMap<>(0));
        }
        return areas;
    }

    private static DynamicObject assessForm(long assessFormId) {
        return new HRBaseServiceHelper("epa_assessform").queryOne(assessFormId);
    }

    private static void putNode(DynamicPermissionConfigVO config, long nodeId, long assessNodeId,
            List<ContentAreaEntry> areas) {
        // The three node maps always get the same key together; a repeated node id replaces its
        // areas and resets its scope list to empty.
        config.getContentAreaEntriesMap().put(nodeId, areas);
        config.getScopeAreaEntriesMap().put(nodeId, new ArrayList<>(4));
        config.getFlowNodeWithAssnodeMap().put(nodeId, assessNodeId);
    }
}
