/*
 * Where a performance summary calculation item (datasource) comes from.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum PerfSumDataSourceEnum {

    /** 外部导入 */
    OUTER_IMPORT("20");

    private final String code;

    PerfSumDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
