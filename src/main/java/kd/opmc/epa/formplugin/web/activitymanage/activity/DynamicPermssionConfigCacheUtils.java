/*
 * Keeps the per-page dynamic permission configuration in step with edits to activity workflow
 * nodes and summary-area choices; the configuration is held as JSON in a distributed cache, under
 * a key stored in the form's page cache. Each public entry point reads that key, loads and parses
 * the configuration, and changes its scope, content, node-to-assess-node and version-to-node maps.
 * It then writes the configuration back with a one-day lifetime. The copy path first gathers
 * source node definitions and roles, then copies entries to new nodes only when
 * nodePropertyCompare finds matching properties. The summary path inserts or removes one content
 * area per node and renumbers the other areas' seq values around it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @ClassName: DynamicPermssionConfigCacheUtils
 * @Description: 节点动态权限缓存处理utils
 **/
public class DynamicPermssionConfigCacheUtils {
    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private DynamicPermssionConfigCacheUtils() {
    }

    /**
     * @param flowDefProcItems
     * @param perfWorkflowView
     * @description: 活动流程节点source处理
     */
    public static void sourceNodeIdHandle(List<FlowDefProcItemBo> flowDefProcItems, IFormView perfWorkflowView) {
        // Does nothing when there are no items, no cache key in the page cache, or no cached JSON.
        if (CollectionUtils.isNotEmpty(flowDefProcItems)) {
            String dynamicPermissionCacheKey = perfWorkflowView.getPageCache()
                .get("dynamic_permission_cache_key");
            if(HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)){
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                String dynamicPermissionConfigVOJsonString =  (String)commonRegionCache.get(dynamicPermissionCacheKey);
                if(HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)){
                    DynamicPermissionConfigVO dynamicPermissionConfigVO =
                        JSON.parseObject(dynamicPermissionConfigVOJsonString,DynamicPermissionConfigVO.class);
                    for(FlowDefProcItemBo flowDefProcItem :flowDefProcItems){
                        List<FlowNodeItemBo> nodes = flowDefProcItem.getNodes();
                         for(FlowNodeItemBo node:nodes){
                             long newSourceNodeId = node.getId();
                            // A node keeps its existing source id when it is a copy or has no
                            // content entries under its own id; otherwise it becomes its own
                            // source. Example: node 5 with entries and no copy op gets source 5,
                            // while a copy with id 9 and source 5 keeps 5.
                            if(HRStringUtils.equals("copy", node.getNodeOp())
                                || !dynamicPermissionConfigVO.getContentAreaEntriesMap().containsKey(newSourceNodeId)){
                                newSourceNodeId = node.getSourceNodeId();
                            }
                            // Written even when unchanged, so later readers of getSourceNodeId,
                            // such as buildSourceNodeNodeTypeMapAndNewNodeIdSet, see the adjusted
                            // value.
                            node.setSourceNodeId(newSourceNodeId);
                         }
                    }
                }
            }
        }
    }

    /**
     * @param flowId
     * @param procId
     * @description: 动态权限缓存处理
     */
    public static void dynamicPermssionConfigCacheHandle(long flowId, long procId, IFormView perfWorkflowView) {
        // Both lists are filled in place by initFlowNode for the single process id, then handed to
        // the list overload.
        List<FlowDefProcItemBo> flowDefProcItems = new ArrayList<>(10);
        List<FlowDefProcBo> flowDefProcs = new ArrayList<>(10);
        FlowDefProcApplicationService FLOW_DEF_PROC_APPLICATION_SERVICE
            = new FlowDefProcApplicationService();
        FLOW_DEF_PROC_APPLICATION_SERVICE.initFlowNode(
            flowDefProcs, flowDefProcItems, Collections.singletonList(procId));
        dynamicPermssionConfigCacheHandle(flowId,flowDefProcItems,perfWorkflowView);
    }


    /**
     * @param flowId
     * @param flowDefProcItems
     * @param perfWorkflowView
     * @description: 复制场景下动态权限配置处理
     */
    public static void dynamicPermssionConfigCacheHandle(long flowId, List<FlowDefProcItemBo> flowDefProcItems, IFormView perfWorkflowView) {
        // Without a key in the page cache or cached JSON, the whole update is skipped and nothing
        // is written.
        String dynamicPermissionCacheKey = perfWorkflowView.getPageCache()
            .get("dynamic_permission_cache_key");
        if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
            String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
            if (HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
                DynamicPermissionConfigVO dynamicPermissionConfigVO =
                    JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);
                // Lookup collections filled by the build step: source node definitions by id,
                // their role rows grouped by node id, and the ids of every current node.
                Map<Long, DynamicObject> sourceNodeIdMap = new HashMap<>(16);
                Map<Long, List<DynamicObject>> sourceNodeIdRolesMap = new HashMap<>(16);
                Set<Long> newNodeIdSet = new HashSet<>(16);
                buildSourceNodeNodeTypeMapAndNewNodeIdSet(flowDefProcItems, dynamicPermissionConfigVO, sourceNodeIdMap,
                    sourceNodeIdRolesMap, newNodeIdSet);
                // Changes the parsed VO in place; nothing reaches the cache until the put below.
                dynamicPermssionHandle(flowDefProcItems, dynamicPermissionConfigVO, sourceNodeIdMap, sourceNodeIdRolesMap,
                    newNodeIdSet, flowId, perfWorkflowView);
                // Overwrites the previous JSON under the same key, with a one-day lifetime.
                commonRegionCache.put(dynamicPermissionCacheKey,
                    JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
                // Runs after the write-back and receives the same cache key, the page's
                // assessFormId and a null node id.
                new DynPermissionConfigService().getDynamicPermissionsWithNode(dynamicPermissionCacheKey,
                    perfWorkflowView.getPageCache().get("assessFormId"), null);
            }
        }
    }

    /**
     * @param flowDefProcItems
     * @param dynamicPermissionConfigVO
     * @param sourceNodeIdMap
     * @param sourceNodeIdRolesMap
     * @param newNodeIdSet
     * @description: 构建sourceNodeId与节点类型数据
     */
    private static void buildSourceNodeNodeTypeMapAndNewNodeIdSet(List<FlowDefProcItemBo> flowDefProcItems, DynamicPermissionConfigVO dynamicPermissionConfigVO, Map<Long, DynamicObject> sourceNodeIdMap, Map<Long, List<DynamicObject>> sourceNodeIdRolesMap, Set<Long> newNodeIdSet) {
        // With no items, every output collection stays empty.
        if (CollectionUtils.isEmpty(flowDefProcItems)) {
            return;
        }
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        List<Long> sourceNodeIds = new ArrayList<>(10);
        for (FlowDefProcItemBo flowDef : flowDefProcItems) {
            List<FlowNodeItemBo> nodes = flowDef.getNodes();
            for (FlowNodeItemBo node : nodes) {
                long sourceNodeId = node.getSourceNodeId();
                long nodeId = node.getId();
                // Only non-zero source ids that already have content entries are looked up; every
                // node id, whatever its source, joins newNodeIdSet.
                if (sourceNodeId != 0 && contentAreaEntriesMap.containsKey(sourceNodeId)) {
                    sourceNodeIds.add(sourceNodeId);
                }
                newNodeIdSet.add(nodeId);
            }
        }
        FlowDefNodeEntityService FLOW_DEFNODE_ENTITY_SERVICE = new FlowDefNodeEntityService();
        // One bulk read covers all collected source ids; the results are indexed by their id
        // field.
        DynamicObject[] sourceFlowDefNodes = FLOW_DEFNODE_ENTITY_SERVICE.getFlowDefNode(sourceNodeIds);
        for (DynamicObject sourceFlowDefNode : sourceFlowDefNodes) {
            sourceNodeIdMap.put(sourceFlowDefNode.getLong("id"), sourceFlowDefNode);
        }
        FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = new FlowDefRoleEntityService();
        DynamicObject[] sourceDefRoles = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeIds(sourceNodeIds);
        for (DynamicObject sourceDefRole : sourceDefRoles) {
            // Role rows are grouped by their defnode id; rows with defnode 0 are dropped.
            long nodeId = sourceDefRole.getLong("defnode");
            if (nodeId != 0) {
                List<DynamicObject> sourceNodeIdRoles = sourceNodeIdRolesMap.get(nodeId);
                // Creates the list the first time a node id is seen.
                if (CollectionUtils.isEmpty(sourceNodeIdRoles)) {
                    sourceNodeIdRoles = new ArrayList<>(10);
                    sourceNodeIdRolesMap.put(nodeId, sourceNodeIdRoles);
                }
                sourceNodeIdRoles.add(sourceDefRole);
            }
        }
    }

    /**
     * @param flowDefProcItems
     * @param dynamicPermissionConfigVO
     * @param sourceNodeIdMap
     * @param sourceNodeIdRolesMap
     * @description: 动态权限配置参数
     */
    private static void dynamicPermssionHandle(List<FlowDefProcItemBo> flowDefProcItems,
                                               DynamicPermissionConfigVO dynamicPermissionConfigVO,
                                               Map<Long, DynamicObject> sourceNodeIdMap,
                                               Map<Long, List<DynamicObject>> sourceNodeIdRolesMap,
                                               Set<Long> newNodeIdSet, long flowId, IFormView perfWorkflowView) {
        // Both maps belong to the VO itself, so the puts and removes below change the
        // configuration that is later serialized.
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissionConfigVO.getScopeAreaEntriesMap();
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        if (CollectionUtils.isNotEmpty(flowDefProcItems)) {
            for (FlowDefProcItemBo flowDef : flowDefProcItems) {
                List<FlowNodeItemBo> nodes = flowDef.getNodes();
                for (FlowNodeItemBo node : nodes) {
                    long sourceNodeId = node.getSourceNodeId();
                    long nodeId = node.getId();
                    // A node inherits its source's entries only if the source has content entries
                    // and nodePropertyCompare accepts the pair; a source missing from
                    // sourceNodeIdMap makes the compare return false.
                    if (sourceNodeId != 0 && contentAreaEntriesMap.containsKey(sourceNodeId)
                        && nodePropertyCompare(node, sourceNodeIdMap.get(sourceNodeId), sourceNodeIdRolesMap)) {
                        // A source with content entries but no scope entries gives the new node an
                        // empty scope list.
                        if (scopeAreaEntriesMap.containsKey(sourceNodeId)) {
                            scopeAreaEntriesMap.put(nodeId, scopeAreaEntriesMap.get(sourceNodeId));
                        } else {
                            scopeAreaEntriesMap.put(nodeId, Collections.emptyList());
                        }
                        // The new id maps to the same list instance as the source id, so in-memory
                        // edits through either key affect both until the VO is serialized.
                        contentAreaEntriesMap.put(nodeId, contentAreaEntriesMap.get(sourceNodeId));
                    } else {
                        // Every other node still gets empty scope and content lists, so each
                        // current node id ends up present in both maps.
                        scopeAreaEntriesMap.put(nodeId, Collections.emptyList());
                        contentAreaEntriesMap.put(nodeId, Collections.emptyList());
                    }
                }
            }
        }

        // Picks the first flowentry row whose flowid equals flowId; with no such row, the
        // node-mapping updates below are skipped.
        DynamicObjectCollection flowentry = perfWorkflowView.getModel().getEntryEntity("flowentry");
        DynamicObject flowEntryObj = flowentry.stream()
            .filter(flowentryObj -> flowentryObj.getLong("flowid") == flowId).findFirst().orElse(null);

        if (flowEntryObj != null) {
            long flowvid = flowEntryObj.getLong("flowvid");
            // The row's passnode becomes the assess node id mapped to each new node.
            long assessNodeId = flowEntryObj.getLong("passnode");
            boolean isDelete = flowEntryObj.getBoolean("isdelete");
            Map<Long,Long> flowNodeWithAssnodeMap = dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap();
            // 流程版本号不为空时，先移除原有流程节点的配置
            if (flowvid != 0L) {
                // If no node set was recorded for this version, nothing is removed.
                Set<Long> oldNodeIdSet = dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(flowvid);
                if (CollectionUtils.isNotEmpty(oldNodeIdSet)) {
                    for (Long oldNodeId : oldNodeIdSet) {
                        // Nodes still present in this version keep the entries written above.
                        if (!isDelete && newNodeIdSet.contains(oldNodeId)) {
                            continue;
                        }
                        scopeAreaEntriesMap.remove(oldNodeId);
                        contentAreaEntriesMap.remove(oldNodeId);
                        flowNodeWithAssnodeMap.remove(oldNodeId);
                    }
                }
                // A deleted row leaves the version with no recorded node set, and its new nodes
                // get no assess-node mapping.
                if (isDelete) {
                    dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().remove(flowvid);
                } else {
                    // The version id now keys the current node set, which the next call for this
                    // version will clear.
                    dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().put(flowvid, newNodeIdSet);
                    for (Long newNodeId : newNodeIdSet) {
                        flowNodeWithAssnodeMap.put(newNodeId,assessNodeId);
                    }
                }
            } else {
                // Without a version, the set is keyed by flowId and no earlier entries are
                // cleared.
                dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().put(flowId, newNodeIdSet);
                for (Long newNodeId : newNodeIdSet) {
                    flowNodeWithAssnodeMap.put(newNodeId,assessNodeId);
                }
            }
        }
    }

    /**
     * @param node
     * @param sourceNode
     * @param sourceNodeIdRolesMap
     * @description: 判断节点与来源节点的节点类型、交叉评分及审核人可编辑属性是否一致
     */
    private static boolean nodePropertyCompare(FlowNodeItemBo node, DynamicObject sourceNode,
                                               Map<Long, List<DynamicObject>> sourceNodeIdRolesMap) {
        // Starts false; any failed check leaves it false.
        boolean result = false;
        if (node != null && sourceNode != null) {
            DynamicObject nodeType = sourceNode.getDynamicObject("nodetype");
            if (nodeType != null) {
                long nodeTypeId = nodeType.getLong("id");
                // Node type ids and crossscore flags must both match.
                if (node.getNodeType().longValue() == nodeTypeId && node.isCrossScore() == sourceNode.getBoolean("crossscore")) {
                    // Indicator audit nodes also need equal reviewercanedit flags, read from the
                    // first role on each side; if either side has no roles, the result stays
                    // false.
                    if (NodeTypeConstants.INDICATOR_AUDIT.longValue() == nodeTypeId) {
                        List<DynamicObject> sourceNodeIdRoles = sourceNodeIdRolesMap.get(sourceNode.getLong("id"));
                        if (CollectionUtils.isNotEmpty(sourceNodeIdRoles) && CollectionUtils.isNotEmpty(node.getNodeRoleList())) {
                            boolean reviewercanedit = ((NodeRoleBo) node.getNodeRoleList().get(0)).isReviewercanedit();
                            boolean sourceNodeReviewercanedit = sourceNodeIdRoles.get(0).getBoolean("reviewercanedit");
                            if (reviewercanedit == sourceNodeReviewercanedit) {
                                result = true;
                            }
                        }
                    } else {
                        // For other node types, equal type and crossscore are enough.
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param perfWorkflowView
     * @description: 为确认考评结果节点及评价节点补充动态权限配置
     */
    public static void activityNodeChangeHandler(IFormView perfWorkflowView) {
        String dynamicPermissionCacheKey = perfWorkflowView.getPageCache()
            .get("dynamic_permission_cache_key");
        // Skips everything when the key or the cached JSON is missing.
        if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
            String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
            if (HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
                DynamicPermissionConfigVO dynamicPermissionConfigVO =
                    JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);
                // The set holds only CONFIRM_PERFRESULT, so the first condition below matches just
                // that node.
                Set<Long> needHandleNodeIdSet = new HashSet<>(Collections.singletonList(PassNodeConstants.CONFIRM_PERFRESULT));
                Map<Long,List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
                Map<Long, Long> flowNodeWithAssnodeMap = dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap();
                // Reads the entryentity rows of the current data entity; each row names an assess
                // node and whether it is shown.
                DynamicObjectCollection nodeDyns = perfWorkflowView.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for(DynamicObject nodeDyn :nodeDyns){
                    Long assessNodeId =nodeDyn.getDynamicObject("node").getLong("id");
                    boolean isShow =nodeDyn.getBoolean("isshow");
                    // CONFIRM_PERFRESULT is added only if it is shown and not yet configured, so
                    // its existing entries survive. EVALUATE_PERF matches on every run, and its
                    // content entries are reset to an empty list each time.
                    if((needHandleNodeIdSet.contains(assessNodeId) && assessNodeId.equals(PassNodeConstants.CONFIRM_PERFRESULT)
                        && isShow && !contentAreaEntriesMap.containsKey(assessNodeId)) || assessNodeId.equals(PassNodeConstants.EVALUATE_PERF)){
                        contentAreaEntriesMap.put(assessNodeId, Collections.emptyList());
                        // These nodes map to themselves as their assess node.
                        flowNodeWithAssnodeMap.put(assessNodeId,assessNodeId);
                        // The cache is written and the service called once per matching row,
                        // passing that row's node id.
                        commonRegionCache.put(dynamicPermissionCacheKey,
                            JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
                        new DynPermissionConfigService().getDynamicPermissionsWithNode(dynamicPermissionCacheKey,
                            perfWorkflowView.getPageCache().get("assessFormId"), assessNodeId);
                    }
                }
            }
        }
    }

    /**
     * @param dynamicPermissionConfigVO
     * @param nodeSelectedFlag
     * @param commonRegionCache
     * @param dynamicPermissionCacheKey
     * @param perfWorkflowView
     * @description: 处理汇总信息区域数据
     */
    public static void processSummaryInfo(
        DynamicPermissionConfigVO dynamicPermissionConfigVO,
        Map<Long, Boolean> nodeSelectedFlag,
        DistributeSessionlessCache commonRegionCache,
        String dynamicPermissionCacheKey,
        IFormView perfWorkflowView) {
        // isExistNode is true only when key 1L is present and mapped to true.
        boolean isExistNode =true;
        if(!nodeSelectedFlag.containsKey(1L)
            || !nodeSelectedFlag.get(1L)){
            isExistNode = false;
        }
        boolean isExistSummary = false;
        // With no SUMMARY_PERFORMANCE key, neither node is touched, but the configuration is still
        // written back below.
        if(nodeSelectedFlag.containsKey(PassNodeConstants.SUMMARY_PERFORMANCE)){
            if(nodeSelectedFlag.get(PassNodeConstants.SUMMARY_PERFORMANCE)){
                // CONFIRM_PERFRESULT is handled only when it is itself selected;
                // EVALUATION_COMPLETED always is.
                if(nodeSelectedFlag.containsKey(PassNodeConstants.CONFIRM_PERFRESULT)
                    && nodeSelectedFlag.get(PassNodeConstants.CONFIRM_PERFRESULT)){
                    processAreaEntries(dynamicPermissionConfigVO,isExistNode,
                        PassNodeConstants.CONFIRM_PERFRESULT,perfWorkflowView);
                }
                processAreaEntries(dynamicPermissionConfigVO,isExistNode,
                    PassNodeConstants.EVALUATION_COMPLETED,perfWorkflowView);
            }else{
                // When SUMMARY_PERFORMANCE is present but false, the summary area is removed from
                // the same nodes.
                if(nodeSelectedFlag.containsKey(PassNodeConstants.CONFIRM_PERFRESULT)
                    && nodeSelectedFlag.get(PassNodeConstants.CONFIRM_PERFRESULT)){
                    deleteSummaryArea(dynamicPermissionConfigVO,PassNodeConstants.CONFIRM_PERFRESULT);
                }
                deleteSummaryArea(dynamicPermissionConfigVO,PassNodeConstants.EVALUATION_COMPLETED);
            }
        }
        // Always written back with a one-day lifetime, whichever branch ran.
        commonRegionCache.put(dynamicPermissionCacheKey,
            JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
    }

    /**
     * @param dynamicPermissionConfigVO
     * @param activityNodeId
     * @description: 删除汇总信息区域数据
     */
    private static void deleteSummaryArea(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long activityNodeId) {
        // Expects the node to already have a content entry list in the configuration.
        List<ContentAreaEntry> resultConfirmAreaEntries =
            dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        // Scans from the end for the summary area, the entry whose page id matches the one
        // addSummaryInfoArea assigns.
        for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
            if(1960097310314606592L == resultConfirmAreaEntries.get(i).getAreapageId()){
                // Before the summary area is removed, every other entry with seq from 2 to 99
                // moves up one place. Example: summary 2, A 3, B 4, C 100 becomes A 2, B 3, C 100.
                for (int j = resultConfirmAreaEntries.size() - 1; j > -1; j--) {
                    if(1960097310314606592L != resultConfirmAreaEntries.get(j).getAreapageId()
                        && resultConfirmAreaEntries.get(j).getSeq() > 1
                        && resultConfirmAreaEntries.get(j).getSeq()  < 100 ){
                        resultConfirmAreaEntries.get(j).setSeq(resultConfirmAreaEntries.get(j).getSeq()-1);
                    }
                }
                // The renumbering loop does not change the list size, so index i is still valid;
                // only the last matching entry in list order is removed.
                resultConfirmAreaEntries.remove(i);
                break;
            }
        }
    }

    /**
     * @param dynamicPermissionConfigVO
     * @param isExistNode
     * @param activityNodeId
     * @description: 处理指定节点汇总信息区域数据
     */
    private static void processAreaEntries(
        DynamicPermissionConfigVO dynamicPermissionConfigVO,
        boolean isExistNode,
        Long activityNodeId, IFormView perfWorkflowView) {
        boolean isExistSummary = false;
        List<ContentAreaEntry> resultConfirmAreaEntries =
            dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        // Iterating backward keeps the remaining indices valid while entries are removed.
        for (int i = resultConfirmAreaEntries.size()-1; i > -1 ; i--) {
            if (1960097310314606592L == resultConfirmAreaEntries.get(i).getAreapageId()) {
                isExistSummary = true;
            } else {
                // When the node flag is off, every non-summary entry is dropped, leaving at most
                // the summary areas.
                if(!isExistNode){
                    resultConfirmAreaEntries.remove(i);
                }
            }
        }
        if (!isExistSummary) {
            // Makes room at seq 2: entries with seq from 2 to 99 each gain one, then the summary
            // area is inserted at 2. Example: A 2, B 3, C 100 becomes A 3, B 4, C 100, with the
            // summary at 2.
            if (isExistNode) {
                for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
                    if (resultConfirmAreaEntries.get(i).getSeq() > 1
                        && resultConfirmAreaEntries.get(i).getSeq() < 100) {
                        resultConfirmAreaEntries.get(i).setSeq(resultConfirmAreaEntries.get(i).getSeq() + 1);
                    }
                }
                addSummaryInfoArea(resultConfirmAreaEntries, 2,activityNodeId);
            } else {
                // With the node flag off, no other entries remain, so the summary area takes seq
                // 1.
                addSummaryInfoArea(resultConfirmAreaEntries, 1,activityNodeId);
            }
        }
        // If the summary is the only entry while the node flag is on, the preset content areas
        // other than the summary are appended, using the assessform id from the parent view's data
        // entity. Example: an empty list gets the summary at seq 2, its size becomes 1, so the
        // presets are added.
        if(isExistNode && resultConfirmAreaEntries.size()==1){
            long assessFormId = perfWorkflowView.getParentView().getModel().getDataEntity().getLong("assessform.id");
            resultConfirmAreaEntries.addAll(PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary(dynamicPermissionConfigVO
                ,assessFormId,activityNodeId )) ;
        }
    }


    /**
     * @param areaEntries
     * @param seq
     * @description: 添加汇总信息区域
     */
    private static void addSummaryInfoArea(List<ContentAreaEntry> areaEntries, Integer seq, Long activityNodeId) {
        // The area name is loaded as a localized resource string.
        String areaName = ResManager.loadKDString("汇总信息区", "DynamicPermssionConfigCacheUtils_0", "opmc-epa-formplugin");
        long areaRegId = 1960097310314606592L;
        // The key combines the node id, the area id and two zeros; PermissionAreaMap supplies the
        // modify and display flags and settings for that key.
        String key = MapKeyUtils.getAreaCombineKey(activityNodeId,0L,areaRegId,0L);
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageInsname(areaName);
        // Instance id and page id are both set to the same area id, which deleteSummaryArea and
        // processAreaEntries match on.
        areaEntry.setAreapageInsId(areaRegId);
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setSeq(seq);
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        // Starts with an empty field list.
        areaEntry.setFieldEntries(new ArrayList<>(10));
        // Appended at the end of the list; its place is given by seq, not by list position.
        areaEntries.add(areaEntry);
    }
}
