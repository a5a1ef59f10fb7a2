/*
 * One evaluation workflow card on an activity's performance workflow page: the workflow's name,
 * process and nodes, and the state flags that decide its order and its menu operations.
 */
package kd.opmc.epa.common.vo;

/**
 * Plain holder filled through its setters. EvalProcessOperationEnum.getListByBo reads its flags to
 * build the card's menu. Every boolean starts as false, so a card whose setters were never called
 * gets only VIEW and COPY.
 */
public class PerfworkflowBO {

    private String id;
    private String flowName;
    private String processInfo;
    private String nodes;
    private boolean matrix;
    /**
     * Decides between EDIT and PUBLISH (unpublished) and the BAN/START branch (published), but
     * only while edit is true.
     */
    private boolean publish;
    /**
     * Named isDefault so its accessors read isDefault and setDefault. A true value hides both
     * DEFAULT and DELETE.
     */
    private boolean isDefault;
    private boolean available;
    /**
     * Gates every operation except VIEW and COPY. When false, the publish, available and default
     * flags no longer change the menu.
     */
    private boolean edit;
    /**
     * Used only to block DELETE. A used card still gets every other operation its state allows.
     */
    private boolean used;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getProcessInfo() {
        return processInfo;
    }

    public void setProcessInfo(String processInfo) {
        this.processInfo = processInfo;
    }

    public String getNodes() {
        return nodes;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public boolean isMatrix() {
        return matrix;
    }

    public void setMatrix(boolean matrix) {
        this.matrix = matrix;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
