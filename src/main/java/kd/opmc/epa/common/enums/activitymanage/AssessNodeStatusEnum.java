/*
 * Status of an evaluation object at its assessment node (assessnode + nodestatus), with the
 * label name its tab counts are keyed by and its display text. The last status listed for a node
 * is the one an object has when it has finished that node.
 */
package kd.opmc.epa.common.enums.activitymanage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * Declaration order is part of the behaviour: getLastNodeStatus returns the last constant declared
 * for a node, so reordering or appending constants changes which status counts as having finished
 * a node.
 */
public enum AssessNodeStatusEnum {

    /**
     * Status codes repeat across nodes ("20" and "30" appear under several), so a code means
     * something only together with its nodeId; the target-setting node lists no "10".
     */
    TARGET_FORMULATING(PassNodeConstants.SET_INDICATOR, "20", "formulating",
            new MultiLangEnumBridge("制定中", "AssessNodeStatusEnum_0", "opmc-epa-common")),
    TARGET_FORMULATED(PassNodeConstants.SET_INDICATOR, "30", "formulated",
            new MultiLangEnumBridge("已制定", "AssessNodeStatusEnum_1", "opmc-epa-common")),
    TO_BE_EVALUATED(PassNodeConstants.EVALUATE_PERF, "10", "tobeevaluated",
            new MultiLangEnumBridge("待评估", "AssessNodeStatusEnum_2", "opmc-epa-common")),
    EVALUATING(PassNodeConstants.EVALUATE_PERF, "20", "evaluating",
            new MultiLangEnumBridge("评估中", "AssessNodeStatusEnum_3", "opmc-epa-common")),
    EVALUATED(PassNodeConstants.EVALUATE_PERF, "30", "evaluated",
            new MultiLangEnumBridge("已评估", "AssessNodeStatusEnum_4", "opmc-epa-common")),
    MPING(PassNodeConstants.SUMMARY_PERFORMANCE, "20", "mping",
            new MultiLangEnumBridge("汇总中", "AssessNodeStatusEnum_5", "opmc-epa-common")),
    MPED(PassNodeConstants.SUMMARY_PERFORMANCE, "30", "mped",
            new MultiLangEnumBridge("已汇总", "AssessNodeStatusEnum_6", "opmc-epa-common")),
    CALIBRATING(PassNodeConstants.CARLIBRATE_PERFORMANCE, "20", "calibrating",
            new MultiLangEnumBridge("校准中", "AssessNodeStatusEnum_7", "opmc-epa-common")),
    CALIBRATED(PassNodeConstants.CARLIBRATE_PERFORMANCE, "30", "calibrated",
            new MultiLangEnumBridge("已校准", "AssessNodeStatusEnum_8", "opmc-epa-common")),
    /**
     * Under the confirmation node the codes are not in numeric order: CONFIRMED ("30") comes after
     * END_CONFIRM ("70") and is therefore that node's finishing status.
     */
    TO_BE_CONFIRMED(PassNodeConstants.CONFIRM_PERFRESULT, "10", "tobeconfirmed",
            new MultiLangEnumBridge("待确认", "AssessNodeStatusEnum_9", "opmc-epa-common")),
    CONFIRMING(PassNodeConstants.CONFIRM_PERFRESULT, "20", "confirming",
            new MultiLangEnumBridge("确认中", "AssessNodeStatusEnum_10", "opmc-epa-common")),
    TO_BE_APPEAL(PassNodeConstants.CONFIRM_PERFRESULT, "40", "tobeappeal",
            new MultiLangEnumBridge("待申诉", "AssessNodeStatusEnum_11", "opmc-epa-common")),
    APPEALING(PassNodeConstants.CONFIRM_PERFRESULT, "50", "appealing",
            new MultiLangEnumBridge("申诉中", "AssessNodeStatusEnum_12", "opmc-epa-common")),
    TERMINATE(PassNodeConstants.CONFIRM_PERFRESULT, "60", "terminate",
            new MultiLangEnumBridge("已终止", "AssessNodeStatusEnum_13", "opmc-epa-common")),
    END_CONFIRM(PassNodeConstants.CONFIRM_PERFRESULT, "70", "endconfirm",
            new MultiLangEnumBridge("结束确认", "AssessNodeStatusEnum_14", "opmc-epa-common")),
    CONFIRMED(PassNodeConstants.CONFIRM_PERFRESULT, "30", "confirmed",
            new MultiLangEnumBridge("已确认", "AssessNodeStatusEnum_15", "opmc-epa-common"));

    private final Long nodeId;
    private final String status;
    private final String labelName;
    private final MultiLangEnumBridge text;

    AssessNodeStatusEnum(Long nodeId, String status, String labelName, MultiLangEnumBridge text) {
        this.nodeId = nodeId;
        this.status = status;
        this.labelName = labelName;
        this.text = text;
    }

    /**
     * 按节点和节点状态取枚举，无匹配时返回null
     */
    public static AssessNodeStatusEnum getEnumByIdAndStatus(Long nodeId, String status) {
        // Both the node and the status must match; for example (4L, "20") gives EVALUATING and
        // (5L, "10") gives null, since the summary node has no "10". A null node id or status also
        // yields null, because equals on the stored values returns false.
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId.equals(nodeId) && value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 节点完成时的状态，即该节点最后列出的状态；未知节点返回null
     */
    public static AssessNodeStatusEnum getLastNodeStatus(Long nodeId) {
        // Keeps overwriting until the loop ends, so the constant declared last wins; for example
        // node 4L passes TO_BE_EVALUATED, EVALUATING and EVALUATED and returns EVALUATED, node 8L
        // returns CONFIRMED, and node 2L returns null.
        AssessNodeStatusEnum last = null;
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId.equals(nodeId)) {
                last = value;
            }
        }
        return last;
    }

    /**
     * 按显示名称查状态值：like条件取名称包含该文本的状态，其他条件取名称相同的状态
     */
    public static List<String> getNodeIdByName(String name, QFilter filter) {
        // The filter must not be null. Only the "like" operator (any case) triggers substring
        // matching; every other operator, such as "=", requires the whole display text to equal
        // the name.
        boolean like = "like".equalsIgnoreCase(filter.getCP());
        List<String> statuses = new ArrayList<>(10);
        for (AssessNodeStatusEnum value : values()) {
            String text = value.getText();
            // Codes are collected without their nodes and without duplicates, in declaration
            // order; with the Chinese texts, a like search for "已" matches six statuses but
            // returns only ["30", "60"].
            if ((like ? text.contains(name) : text.equals(name)) && !statuses.contains(value.status)) {
                statuses.add(value.status);
            }
        }
        return statuses;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getStatus() {
        return status;
    }

    public String getLabelName() {
        return labelName;
    }

    /**
     * The text is loaded in the current language on each call, so name matching in getNodeIdByName
     * depends on the user's language.
     */
    public String getText() {
        return text.loadKDString();
    }
}
