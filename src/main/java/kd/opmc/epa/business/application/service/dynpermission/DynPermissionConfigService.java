/*
 * Keeps the dynamic permissions of execution plans (epa_dynamicpermission): one row per
 * permission with its assessment form, workflow and plan, and one node row (nodeentryentity) per
 * flow node with its assessment node, its flow version and its content area and evaluation scope
 * permissions as JSON. Also completes a cached configuration with the preset areas of its nodes.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

public class DynPermissionConfigService {

    private static final String NODE_ENTRY = "nodeentryentity";

    private final HRBaseServiceHelper permissionService = new HRBaseServiceHelper("epa_dynamicpermission");

    /** Saves the configurations as new permissions; each gets its id. */
    public void insertDynamicPermission(DynamicPermissionConfigVO... configs) {
        // Each row is created and filled first, and all rows are saved in one call; the ids are
        // read back only after that save. With no configurations an empty array is saved and
        // nothing is written back.
        DynamicObject[] rows = new DynamicObject[configs.length];
        for (int i = 0; i < configs.length; i++) {
            rows[i] = permissionService.generateEmptyDynamicObject();
            rows[i].set("createtime", new Date());
            write(rows[i], configs[i]);
        }
        permissionService.save(rows);
        for (int i = 0; i < configs.length; i++) {
            // The id is taken from the saved row, so each configuration ends up pointing at the
            // permission just stored for it.
            configs[i].setPermissionId(rows[i].getLong("id"));
        }
    }

    /** Writes the configuration over its permission (by permission id); a new one when it is gone. */
    public void updateDynamicPermission(DynamicPermissionConfigVO config) {
        DynamicObject row = permissionService.queryOne(config.getPermissionId());
        // The lookup found no row, so the configuration is inserted instead;
        // insertDynamicPermission then overwrites its permission id with the new one.
        if (row == null) {
            insertDynamicPermission(config);
            return;
        }
        // Creation time is left as stored; write refreshes modification time and applies the
        // partial-update rules.
        write(row, config);
        permissionService.updateOne(row);
    }

    /** Saves the one configuration for each plan of the batch, under the plan's own name and number. */
    public void batchSave(DynamicPermissionBatchVo batch) {
        DynamicPermissionConfigVO config = batch.getPermissionConfigVO();
        for (BatchPermissionProperInfo info : batch.getProperInfos()) {
            DynamicObject plan = info.getExecuteScheme();
            // A plan's permission is found by plan and bind type "1", the bind type write always
            // sets, so saving a plan twice reuses its row instead of adding another.
            DynamicObject row = permissionService.loadDynamicObject(new QFilter[]{
                new QFilter("excutescheme", "=", plan.getPkValue()), new QFilter("bindtype", "=", "1")});
            if (row == null) {
                row = permissionService.generateEmptyDynamicObject();
                row.set("createtime", new Date());
            }
            // The one shared configuration object is changed for every plan, so after the loop it
            // carries the last plan's scheme, name and number.
            config.setExcuteScheme(plan);
            config.setPermissionName(info.getPermissionName());
            config.setPermissionNumber(info.getPermissionNumber());
            write(row, config);
            permissionService.saveOne(row);
        }
    }

    /** The permission with the nodes given (all when null), or null when there is none. */
    public DynamicPermissionConfigVO getDynamicPermissions(long permissionId, List<Long> flowNodeIds) {
        DynamicObject row = permissionService.queryOne(permissionId);
        if (row == null) {
            return null;
        }
        DynamicPermissionConfigVO config = new DynamicPermissionConfigVO();
        config.setPermissionId(permissionId);
        config.setPermissionNumber(row.getString("number"));
        config.setPermissionName(row.getString("name"));
        config.setAssessForm(row.getDynamicObject("assessform"));
        config.setPerfWorkflow(row.getDynamicObject("perfworkflow"));
        config.setExcuteScheme(row.getDynamicObject("excutescheme"));
        // All four maps are created even when the row has no nodes, so callers get empty maps
        // rather than null.
        config.setContentAreaEntriesMap(new HashMap<>(16));
        config.setScopeAreaEntriesMap(new HashMap<>(16));
        config.setFlowNodeWithAssnodeMap(new HashMap<>(16));
        config.setWorkflowIdDefNodeIdsMap(new HashMap<>(16));
        for (DynamicObject node : row.getDynamicObjectCollection(NODE_ENTRY)) {
            long nodeId = node.getLong("flownode");
            // With a list given, nodes outside it are skipped entirely and appear in none of the
            // maps; a null list keeps every node.
            if (flowNodeIds != null && !flowNodeIds.contains(nodeId)) {
                continue;
            }
            config.getContentAreaEntriesMap().put(nodeId, JSON.parseArray(node.getString("contentareas"), ContentAreaEntry.class));
            config.getScopeAreaEntriesMap().put(nodeId, JSON.parseArray(node.getString("scopeareas"), ScopeAreaEntry.class));
            config.getFlowNodeWithAssnodeMap().put(nodeId, node.getLong("assessnode"));
            // A workflow id of 0 marks a node stored without a workflow; such nodes stay out of
            // the workflow map, which groups node ids under their workflow id (the reverse of what
            // write stores per node).
            if (node.getLong("workflow") != 0L) {
                config.getWorkflowIdDefNodeIdsMap().computeIfAbsent(node.getLong("workflow"), key -> new HashSet<>(8)).add(nodeId);
            }
        }
        return config;
    }

    /**
     * Completes the configuration cached under the key: its nodes without content areas (those of
     * that assessment node, or all when it is null) get the preset areas of the assessment form.
     */
    public void getDynamicPermissionsWithNode(String cacheKey, String assessFormId, Long assessNodeId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        String cached = cache.get(cacheKey);
        // Nothing is loaded or written back when the key has no cached configuration or no form id
        // is given.
        if (cached == null || assessFormId == null || assessFormId.isEmpty()) {
            return;
        }
        DynamicPermissionConfigVO config = JSON.parseObject(cached, DynamicPermissionConfigVO.class);
        DynamicObject assessForm = new HRBaseServiceHelper("epa_assessform").queryOne(Long.parseLong(assessFormId));
        Map<Long, Long> assessNodes = orEmpty(config.getFlowNodeWithAssnodeMap());
        for (Map.Entry<Long, List<ContentAreaEntry>> node : config.getContentAreaEntriesMap().entrySet()) {
            // A node missing from the node map is treated as its own assessment node.
            Long nodeAssessNodeId = assessNodes.getOrDefault(node.getKey(), node.getKey());
            if ((node.getValue() == null || node.getValue().isEmpty())
                    && (assessNodeId == null || assessNodeId.equals(nodeAssessNodeId))) {
                // When the key equals its assessment node id, no flow definition node is looked up
                // and presetAreas gets 0 for flow node and node type. Example: node 5 mapped to
                // assessment node 9 loads definition node 5 and calls presetAreas(form, 9, 5, its
                // node type); unmapped node 7 calls presetAreas(form, 7, 0, 0).
                DynamicObject defNode = node.getKey().equals(nodeAssessNodeId) ? null
                        : new HRBaseServiceHelper("pbs_flowdefnode").queryOne(node.getKey());
                node.setValue(PresetPermissionUtils.presetAreas(assessForm, nodeAssessNodeId,
                        defNode == null ? 0L : node.getKey(), defNode == null ? 0L : defNode.getLong("nodetype.id")));
            }
        }
        // The configuration is put back with a one-day expiry even when no node was filled, which
        // renews that expiry.
        cache.put(cacheKey, JSON.toJSONString(config), 1, TimeUnit.DAYS);
    }

    /** Writes what the configuration carries; a number, name or node map it lacks keeps the stored one. */
    private static void write(DynamicObject row, DynamicPermissionConfigVO config) {
        if (config.getPermissionNumber() != null) {
            row.set("number", config.getPermissionNumber());
        }
        if (config.getPermissionName() != null) {
            row.set("name", config.getPermissionName());
        }
        // Bind type and modification time are set on every write, whatever the configuration
        // carries.
        row.set("bindtype", "1");
        row.set("modifytime", new Date());
        if (config.getAssessForm() != null) {
            row.set("assessform", config.getAssessForm());
        }
        if (config.getPerfWorkflow() != null) {
            row.set("perfworkflow", config.getPerfWorkflow());
        }
        if (config.getExcuteScheme() != null) {
            row.set("excutescheme", config.getExcuteScheme());
        }
        // The workflow map is inverted to workflow per node; a node listed under two workflows
        // keeps the one iterated last.
        Map<Long, Long> flowOfNode = new HashMap<>(16);
        if (config.getWorkflowIdDefNodeIdsMap() != null) {
            config.getWorkflowIdDefNodeIdsMap().forEach((flowId, nodeIds) -> nodeIds.forEach(nodeId -> flowOfNode.put(nodeId, flowId)));
        }
        Map<Long, List<ContentAreaEntry>> contentAreas = orEmpty(config.getContentAreaEntriesMap());
        Map<Long, List<ScopeAreaEntry>> scopeAreas = orEmpty(config.getScopeAreaEntriesMap());
        Map<Long, Long> assessNodes = orEmpty(config.getFlowNodeWithAssnodeMap());
        // The linked set keeps first-seen order (content area keys, then scope keys, then node map
        // keys) and drops duplicates, and that order becomes the order of the node rows.
        Set<Long> nodeIds = new LinkedHashSet<>(contentAreas.keySet());
        nodeIds.addAll(scopeAreas.keySet());
        nodeIds.addAll(assessNodes.keySet());
        DynamicObjectCollection nodes = row.getDynamicObjectCollection(NODE_ENTRY);
        Map<Long, DynamicObject> storedNodes = new HashMap<>(16);
        for (DynamicObject node : nodes) {
            storedNodes.put(node.getLong("flownode"), node);
        }
        // Stored nodes are kept only when the configuration carries none of the three node maps;
        // otherwise any stored node absent from those maps is dropped.
        if (config.getContentAreaEntriesMap() == null && config.getScopeAreaEntriesMap() == null
                && config.getFlowNodeWithAssnodeMap() == null) {
            nodeIds.addAll(storedNodes.keySet());
        }
        // The entry is cleared and rebuilt, with stored rows used only as a source of old values.
        // Example: stored nodes 5 and 6, configuration with content areas {5:[a]} and the other
        // maps null: only node 5 remains, with new content areas and its stored assessment node,
        // workflow and scope areas.
        nodes.clear();
        for (Long nodeId : nodeIds) {
            DynamicObject stored = storedNodes.get(nodeId);
            DynamicObject node = nodes.addNew();
            node.set("flownode", nodeId);
            node.set("assessnode", config.getFlowNodeWithAssnodeMap() == null && stored != null
                    ? stored.get("assessnode") : assessNodes.get(nodeId));
            node.set("workflow", config.getWorkflowIdDefNodeIdsMap() == null && stored != null
                    ? stored.get("workflow") : flowOfNode.get(nodeId));
            node.set("contentareas", config.getContentAreaEntriesMap() == null && stored != null
                    ? stored.get("contentareas") : JSON.toJSONString(contentAreas.getOrDefault(nodeId, new ArrayList<>(0))));
            node.set("scopeareas", config.getScopeAreaEntriesMap() == null && stored != null
                    ? stored.get("scopeareas") : JSON.toJSONString(scopeAreas.getOrDefault(nodeId, new ArrayList<>(0))));
        }
    }

    private static <V> Map<Long, V> orEmpty(Map<Long, V> map) {
        return map == null ? new HashMap<>(0) : map;
    }
}
