/*
 * A dynamic permission of an execution scheme: its references, and per flow node the permissions
 * of the content areas and the evaluation scope. Pages keep it in the cache as JSON, so the
 * references are cleared before it is cached.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds one dynamic permission: its id, number and name, three DynamicObject references, and four
 * maps keyed by node or workflow ids. The content-area map and the scope map share flow node ids
 * as keys, and flowNodeWithAssnodeMap and workflowIdDefNodeIdsMap let a caller move between those
 * node ids and other ids. The bean itself performs no lookups and keeps no invariants between the
 * maps.
 */
public class DynamicPermissionConfigVO {

    private Long permissionId;
    private String permissionNumber;
    private String permissionName;
    /**
     * These DynamicObject fields are whole entity objects rather than ids, which is why they must
     * be cleared before the bean is cached as JSON.
     */
    private DynamicObject assessForm;
    private DynamicObject perfWorkflow;
    private DynamicObject excuteScheme;
    /** 流程节点id -> 内容区域权限 */
    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap;
    /** 流程节点id -> 评估范围 */
    private Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap;
    /** 流程节点id -> 考核节点id */
    private Map<Long, Long> flowNodeWithAssnodeMap;
    /** 流程(版本)id -> 流程节点id */
    private Map<Long, Set<Long>> workflowIdDefNodeIdsMap;

    /**
     * permissionId is a boxed Long, so a permission that has not yet been saved can carry null
     * here.
     */
    public Long getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }

    public void setPermissionNumber(String permissionNumber) {
        this.permissionNumber = permissionNumber;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public DynamicObject getAssessForm() {
        return assessForm;
    }

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    public DynamicObject getPerfWorkflow() {
        return perfWorkflow;
    }

    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    public DynamicObject getExcuteScheme() {
        return excuteScheme;
    }

    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    /**
     * The map is returned by reference, so entries added by a caller change this bean's state
     * directly.
     */
    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return contentAreaEntriesMap;
    }

    /**
     * The map is stored without copying; a null map stays null, so callers must check it before
     * calling get.
     */
    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }

    public Map<Long, List<ScopeAreaEntry>> getScopeAreaEntriesMap() {
        return scopeAreaEntriesMap;
    }

    public void setScopeAreaEntriesMap(Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap) {
        this.scopeAreaEntriesMap = scopeAreaEntriesMap;
    }

    public Map<Long, Long> getFlowNodeWithAssnodeMap() {
        return flowNodeWithAssnodeMap;
    }

    public void setFlowNodeWithAssnodeMap(Map<Long, Long> flowNodeWithAssnodeMap) {
        this.flowNodeWithAssnodeMap = flowNodeWithAssnodeMap;
    }

    /**
     * A Set is used as the value, so each definition node id appears at most once per workflow id.
     */
    public Map<Long, Set<Long>> getWorkflowIdDefNodeIdsMap() {
        return workflowIdDefNodeIdsMap;
    }

    public void setWorkflowIdDefNodeIdsMap(Map<Long, Set<Long>> workflowIdDefNodeIdsMap) {
        this.workflowIdDefNodeIdsMap = workflowIdDefNodeIdsMap;
    }
}
