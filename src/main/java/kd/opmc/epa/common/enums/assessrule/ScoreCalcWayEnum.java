/*
 * Score calculation way of an assessment form (scorecalcway): weighted, summed or averaged.
 */
package kd.opmc.epa.common.enums.assessrule;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Each way pairs its stored value with a display text held as a MultiLangEnumBridge, which getText
 * loads on each call. getScoreCalcWay turns a stored value back into the constant.
 */
public enum ScoreCalcWayEnum {

    WEIGHT("10", new MultiLangEnumBridge("权重", "ScoreCalcWayEnum_0", "opmc-epa-common")),
    SUM("20", new MultiLangEnumBridge("总和", "ScoreCalcWayEnum_1", "opmc-epa-common")),
    AVG_WEIGHT("30", new MultiLangEnumBridge("平均", "ScoreCalcWayEnum_2", "opmc-epa-common"));

    private final String value;
    private final MultiLangEnumBridge text;

    ScoreCalcWayEnum(String value, MultiLangEnumBridge text) {
        this.value = value;
        this.text = text;
    }

    /**
     * 按值取计算方式，未知值返回null
     */
    public static ScoreCalcWayEnum getScoreCalcWay(String value) {
        // Example: "30" gives AVG_WEIGHT, while "40" or null match nothing and fall through to
        // null, because equals(null) is false.
        for (ScoreCalcWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text.loadKDString();
    }
}
