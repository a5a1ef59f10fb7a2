/*
 * Ways of creating calibration groups from administrative organisations (addradiogroup).
 */
package kd.opmc.epa.common.enums.calibration;

/**
 * Each creation way keeps the value its radio option stores. The static lookup compares values
 * with equals, so "2" gives CONTAIN_SUB_ORG, and a null argument also falls through to null.
 */
public enum CalibAdminOrgRadioGroupEnum {

    /** 仅本组织 */
    ONLY_ADMIN_ORG("1"),
    /** 含下级组织 */
    CONTAIN_SUB_ORG("2");

    private final String value;

    CalibAdminOrgRadioGroupEnum(String value) {
        this.value = value;
    }

    /**
     * 按单选值取创建方式，未知值返回null
     */
    public static CalibAdminOrgRadioGroupEnum getCalibAdminOrgRadioGroupEnum(String value) {
        for (CalibAdminOrgRadioGroupEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
