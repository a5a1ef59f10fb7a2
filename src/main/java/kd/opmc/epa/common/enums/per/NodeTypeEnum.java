/*
 * Types of flow definition nodes (nodetype ids) the evaluation and interview pages tell apart.
 */
package kd.opmc.epa.common.enums.per;

public enum NodeTypeEnum {

    /** 批量调整 */
    BATCH_ADJUST(1L),
    /** 面谈填写 */
    INTERVIEW_FILL_IN(2L),
    /** 面谈审核 */
    INTERVIEW_AUDIT(3L);

    private final Long value;

    NodeTypeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
