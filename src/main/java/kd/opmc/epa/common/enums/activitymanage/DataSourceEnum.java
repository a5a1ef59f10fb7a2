/*
 * Where a performance result (datasource) comes from.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum DataSourceEnum {

    /** 手工新增 */
    MANUAL_ADDITION("10"),
    /** 外部集成 */
    EXT_INTEGRATION("20"),
    /** 历史绩效结果 */
    HIS_PERRESULT("30");

    private final String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
