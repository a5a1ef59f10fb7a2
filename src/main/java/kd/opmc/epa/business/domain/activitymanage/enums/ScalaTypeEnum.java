/*
 * Rounding type of scores ("scaletype") and the BigDecimal rounding mode it stands for.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.math.BigDecimal;

public enum ScalaTypeEnum {
    ROUND_UP("10", BigDecimal.ROUND_UP),
    ROUND_DOWN("20", BigDecimal.ROUND_DOWN),
    ROUND_HALF_UP("30", BigDecimal.ROUND_HALF_UP);

    private final String value;
    private final int type;

    ScalaTypeEnum(String value, int type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    /** The rounding type of that code; half up when the code is empty or unknown. */
    public static ScalaTypeEnum get(String value) {
        for (ScalaTypeEnum scalaType : values()) {
            if (scalaType.value.equals(value)) {
                return scalaType;
            }
        }
        return ROUND_HALF_UP;
    }
}
