/*
 * Handling rules (erdealrule) of a performance summary rule, with the field of the rule set whose
 * tip explains each one. An empty rule counts as the first.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum ErDealRuleEnum {

    RULE_ONE("1", "erdealrule1"),
    RULE_TWO("2", "erdealrule2");

    private final String code;
    private final String field;

    ErDealRuleEnum(String code, String field) {
        this.code = code;
        this.field = field;
    }

    public static ErDealRuleEnum getRuleByCode(String code) {
        for (ErDealRuleEnum rule : values()) {
            if (rule.code.equals(code)) {
                return rule;
            }
        }
        return RULE_ONE;
    }

    public String getCode() {
        return code;
    }

    public String getField() {
        return field;
    }
}
