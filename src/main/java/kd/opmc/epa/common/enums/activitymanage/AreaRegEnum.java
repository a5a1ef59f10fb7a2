/*
 * The registered assessment areas and the pages that show one area of an evaluation object:
 * evaluating it, assigning its indicators, its evaluation result and its confirmation.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * Each constant ties an area registration id from AssessRuleConstants to four page ids, in the
 * constructor's order: the object's area page when evaluating, when assigning, the evaluation
 * result page and the confirmation page.
 */
public enum AreaRegEnum {

    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_genarearecord", "epa_genareains_assign",
            "epa_gen_areains", "epa_gen_areains"),
    /**
     * The plus-minus and attachment areas confirm on their own pages, while the regular indicator
     * and custom areas reuse their result page for confirmation.
     */
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_addsubarearecord", "epa_addsubareains_assign",
            "epa_addsub_areains", "epa_confirm_addsubarea"),
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_attacharearecord", "epa_attachareains_assign",
            "epa_attach_areains", "epa_confirm_attacharea"),
    CUSTOM_AREA(AssessRuleConstants.CUSTOM_AREA_PK, "epa_objcustomareains", "epa_objcustomarea",
            "epa_custom_areains", "epa_custom_areains");

    private final Long areaPkId;
    private final String evalObjAreaPageIdOfEval;
    private final String evalObjAreaPageIdOfAssign;
    private final String evalResultPageId;
    private final String evalConfirmPageId;

    AreaRegEnum(Long areaPkId, String evalObjAreaPageIdOfEval, String evalObjAreaPageIdOfAssign,
            String evalResultPageId, String evalConfirmPageId) {
        this.areaPkId = areaPkId;
        this.evalObjAreaPageIdOfEval = evalObjAreaPageIdOfEval;
        this.evalObjAreaPageIdOfAssign = evalObjAreaPageIdOfAssign;
        this.evalResultPageId = evalResultPageId;
        this.evalConfirmPageId = evalConfirmPageId;
    }

    /**
     * 按区域注册id取区域，未注册的id返回null
     */
    public static AreaRegEnum get(Long areaPkId) {
        // Linear scan of the four constants using Long.equals, so boxed ids compare by value; for
        // example get(4L) returns ATTACH_AREA, while get(5L) or get(null) returns null because no
        // constant holds that id.
        for (AreaRegEnum area : values()) {
            if (area.areaPkId.equals(areaPkId)) {
                return area;
            }
        }
        return null;
    }

    public Long getAreaPkId() {
        return areaPkId;
    }

    public String getEvalObjAreaPageIdOfEval() {
        return evalObjAreaPageIdOfEval;
    }

    public String getEvalObjAreaPageIdOfAssign() {
        return evalObjAreaPageIdOfAssign;
    }

    public String getEvalResultPageId() {
        return evalResultPageId;
    }

    public String getEvalConfirmPageId() {
        return evalConfirmPageId;
    }
}
