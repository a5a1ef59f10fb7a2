/*
 * Whether the whole form uses the same score system as its areas (consistentwitharea).
 */
package kd.opmc.epa.common.enums.assessrule;

public enum ConsistentWithaAreaEnum {

    NO("0");

    private final String value;

    ConsistentWithaAreaEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
