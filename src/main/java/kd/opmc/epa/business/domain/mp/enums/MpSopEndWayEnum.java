/*
 * How the performance summary of an evaluation object ended (mpsopendway).
 */
package kd.opmc.epa.business.domain.mp.enums;

public enum MpSopEndWayEnum {
    END_SUMMARY("10");

    private final String code;

    MpSopEndWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
