/*
 * The areas that hold indicators, with their indicator entity on an indicator group, their
 * indicator entity on an evaluation object and their area configuration entity.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * Maps an area registration id from AssessRuleConstants to the three entity numbers that hold that
 * area's indicators and settings. The get lookup walks the constants in declaration order and
 * compares ids with Long.equals, so an id loaded from data matches by value even when it is a
 * different Long instance from the constant. Callers must check the result before calling any
 * getter. For the normal area, group indicators live in epa_genareaindicator, indicators of an
 * evaluation object in epa_genareaind_assign, and its settings in epa_normalconf.
 */
public enum IndAreaRegEnum {

    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_genareaindicator", "epa_genareaind_assign",
            "epa_normalconf"),
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_addsubareaind", "epa_addsubareaind_assign",
            "epa_plusminusconf"),
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_attachareaind", "epa_attachareaind_assign",
            "epa_attachconf");

    private final Long areaPkId;
    private final String areaIndEntity;
    private final String objAreaIndEntity;
    private final String areaConfEntity;

    IndAreaRegEnum(Long areaPkId, String areaIndEntity, String objAreaIndEntity, String areaConfEntity) {
        this.areaPkId = areaPkId;
        this.areaIndEntity = areaIndEntity;
        this.objAreaIndEntity = objAreaIndEntity;
        this.areaConfEntity = areaConfEntity;
    }

    /**
     * 按区域注册id取区域，不含指标的区域返回null
     */
    public static IndAreaRegEnum get(Long areaPkId) {
        for (IndAreaRegEnum area : values()) {
            if (area.areaPkId.equals(areaPkId)) {
                return area;
            }
        }
        return null;
    }

    public String getAreaIndEntity() {
        return areaIndEntity;
    }

    public String getObjAreaIndEntity() {
        return objAreaIndEntity;
    }

    public String getAreaConfEntity() {
        return areaConfEntity;
    }
}
