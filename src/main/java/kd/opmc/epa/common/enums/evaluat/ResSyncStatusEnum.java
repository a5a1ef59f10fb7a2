/*
 * Result synchronisation status of an evaluation object (ressyncstatus).
 */
package kd.opmc.epa.common.enums.evaluat;

public enum ResSyncStatusEnum {

    /** 已归档 */
    ARCHIVED("20");

    private final String code;

    ResSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
