/*
 * A performance summary weighting rule as the rule pages edit it: the mode (1 average, 2 custom
 * weights), the handling rule of existing results, the periods and the formula text it was given.
 * The formula to save is built from the periods: "(Q1+Q2)/2" on average, "Q1*60.00%+Q2*40.00%"
 * by weight.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

public class MpRuleSetVO {

    private int mpmode;
    private int erdealrule;
    private String mpformula;
    private List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);

    public int getMpmode() {
        return mpmode;
    }

    public void setMpmode(int mpmode) {
        this.mpmode = mpmode;
    }

    public int getErdealrule() {
        return erdealrule;
    }

    public void setErdealrule(int erdealrule) {
        this.erdealrule = erdealrule;
    }

    public List<MpRuleSetEntryVO> getEntryentities() {
        return entryentities;
    }

    public void setEntryentities(List<MpRuleSetEntryVO> entryentities) {
        this.entryentities = entryentities;
    }

    /** The formula text the rule was given (as shown or saved). */
    public String getMpformula() {
        return mpformula;
    }

    public void setMpformula(String mpformula) {
        this.mpformula = mpformula;
    }

    @JSONField(serialize = false)
    public String getMpformulaForSave() {
        if (entryentities == null || entryentities.isEmpty()) {
            return "";
        }
        if (MpModeEnum.CUSTOM_PROPORTION.getCode().equals(String.valueOf(mpmode))) {
            return entryentities.stream().filter(entry -> entry.getWeight() != null)
                    .map(entry -> entry.getTimetag() + "*" + entry.getWeight().setScale(2, RoundingMode.HALF_UP) + "%")
                    .collect(Collectors.joining("+"));
        }
        return entryentities.stream().map(MpRuleSetEntryVO::getTimetag).collect(Collectors.joining("+", "(", ")"))
                + "/" + entryentities.size();
    }
}
