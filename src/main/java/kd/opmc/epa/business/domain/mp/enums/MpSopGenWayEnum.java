/*
 * How the summary score of an evaluation object was produced (mpsopgenway).
 */
package kd.opmc.epa.business.domain.mp.enums;

public enum MpSopGenWayEnum {
    RULE_CALC("10"),
    RESULT_MODIFY("20"),
    RESULT_IMPORT("30");

    private final String code;

    MpSopGenWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
