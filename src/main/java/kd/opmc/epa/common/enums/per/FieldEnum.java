/*
 * Registered area fields (epa_areafieldreg ids) that execution schemes adjust.
 */
package kd.opmc.epa.common.enums.per;

public enum FieldEnum {

    /** 权重 */
    WEIGHT(AllFieldEnum.NORAML_WEIGHT.getValue());

    private final Long value;

    FieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
