/*
 * Comparison operators of distribution rule rows (opeone, opetwo), and the check they make.
 */
package kd.opmc.epa.business.domain.calibration.enums;

public enum OperatorEnum {
    LT("<"),
    LTEQ("<="),
    EQ("="),
    GT(">"),
    GTEQ(">=");

    private final String value;

    OperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The operator of that code, or null. */
    public static OperatorEnum getOperatorEnum(String value) {
        for (OperatorEnum operator : values()) {
            if (operator.value.equals(value)) {
                return operator;
            }
        }
        return null;
    }

    /** Whether real stands in this relation to plan (real < plan for LT). */
    public boolean test(int real, int plan) {
        switch (this) {
            case LT:
                return real < plan;
            case LTEQ:
                return real <= plan;
            case EQ:
                return real == plan;
            case GT:
                return real > plan;
            default:
                return real >= plan;
        }
    }
}
