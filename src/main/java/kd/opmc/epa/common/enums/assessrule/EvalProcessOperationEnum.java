/*
 * Operations of an evaluation workflow card on the activity's performance workflow page: the key
 * its menu item sends and its menu name. getListByBo gives the operations a workflow's state
 * allows.
 */
package kd.opmc.epa.common.enums.assessrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.opmc.epa.common.vo.PerfworkflowBO;

/**
 * Each constant pairs the key its menu item sends with a name held as a MultiLangEnumBridge, so
 * the text is loaded when getOpName is called rather than stored as a plain String. getOperation
 * turns a key that comes back from the menu into its constant.
 */
public enum EvalProcessOperationEnum {

    VIEW("view", new MultiLangEnumBridge("查看", "EvalProcessOperationEnum_0", "opmc-epa-common")),
    EDIT("edit", new MultiLangEnumBridge("编辑", "EvalProcessOperationEnum_1", "opmc-epa-common")),
    PUBLISH("publish", new MultiLangEnumBridge("发布", "EvalProcessOperationEnum_2", "opmc-epa-common")),
    START("start", new MultiLangEnumBridge("启用", "EvalProcessOperationEnum_3", "opmc-epa-common")),
    BAN("ban", new MultiLangEnumBridge("禁用", "EvalProcessOperationEnum_4", "opmc-epa-common")),
    DEFAULT("default", new MultiLangEnumBridge("设为默认", "EvalProcessOperationEnum_5", "opmc-epa-common")),
    COPY("copy", new MultiLangEnumBridge("复制", "EvalProcessOperationEnum_6", "opmc-epa-common")),
    PERM_CONFIG("permconfig", new MultiLangEnumBridge("权限配置", "EvalProcessOperationEnum_7", "opmc-epa-common")),
    DELETE("delete", new MultiLangEnumBridge("删除", "EvalProcessOperationEnum_8", "opmc-epa-common"));

    private final String opKey;
    private final MultiLangEnumBridge opName;

    EvalProcessOperationEnum(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    /**
     * 按操作标识取操作，未知标识返回null
     */
    public static EvalProcessOperationEnum getOperation(String opKey) {
        for (EvalProcessOperationEnum operation : values()) {
            // The keys of the constants are distinct, so at most one matches; a null key matches
            // none because equals(null) is false.
            if (operation.opKey.equals(opKey)) {
                return operation;
            }
        }
        return null;
    }

    /**
     * 流程状态允许的操作：未发布的可编辑、发布、删除；已发布的可用时可禁用、配置权限、设为默认，
     * 不可用时可启用；不可编辑的页面只能查看和复制；默认或已使用的流程不能删除。
     */
    public static List<EvalProcessOperationEnum> getListByBo(PerfworkflowBO bo) {
        // List order is menu order: VIEW first, then the state-specific entries, then COPY, with
        // DELETE always last when present.
        List<EvalProcessOperationEnum> operations = new ArrayList<>(10);
        operations.add(VIEW);
        if (bo.isEdit()) {
            // Exactly one branch runs for an editable card. EDIT and PUBLISH appear only before
            // publishing, and BAN and START never appear together.
            if (!bo.isPublish()) {
                operations.add(EDIT);
                operations.add(PUBLISH);
            } else if (bo.isAvailable()) {
                operations.add(BAN);
                operations.add(PERM_CONFIG);
                if (!bo.isDefault()) {
                    operations.add(DEFAULT);
                }
            } else {
                operations.add(START);
            }
        }
        operations.add(COPY);
        // Example: an editable, published, available card that is neither default nor used yields
        // VIEW, BAN, PERM_CONFIG, DEFAULT, COPY, DELETE. The same card marked used loses only
        // DELETE.
        if (bo.isEdit() && !bo.isDefault() && !bo.isUsed()) {
            operations.add(DELETE);
        }
        return operations;
    }

    public String getOpKey() {
        return opKey;
    }

    /**
     * The name is resolved on every call.
     */
    public String getOpName() {
        return opName.loadKDString();
    }
}
