/*
 * Builds the editing form (MpRuleSetVO) of a performance summary rule: from a saved rule
 * (epa_mpruleset), or as the default of a scheme, an average over the time tags of its periods.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.common.enums.activitymanage.ErDealRuleEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

/**
 * Both builders append to the caller's list and attach that list to the VO. Every entry gets a
 * timetag and an index, but only rows read from a saved rule carry a weight.
 */
public class MpRuleUtils {

    /**
     * 按周期配置生成平均加权的规则分录（不带权重）
     */
    public static void buildEntryVO(List<MpRuleSetEntryVO> entryentities, DynamicObjectCollection periodConfs) {
        // Time tags come from the period configurations alone, with the cycle type number and id
        // left null.
        addEntries(entryentities, TimeTagUtil.getTimeTags(periodConfs, null, null));
    }

    /**
     * 以已保存的现绩效汇总规则构建vo，分录按排序号排列
     */
    public static void buildVoByMpRule(DynamicObject mpRule, MpRuleSetVO mpRuleSetVO, List<MpRuleSetEntryVO> entryentities) {
        String mpMode = mpRule.getString("mpmode");
        // An empty mpmode falls back to the average weighting code. Any other value must be a
        // numeric string, or parseInt throws NumberFormatException.
        mpRuleSetVO.setMpmode(Integer.parseInt(HRStringUtils.isEmpty(mpMode) ? MpModeEnum.AVG_WEIGHT.getCode() : mpMode));
        // The saved erdealrule code is resolved through ErDealRuleEnum.getRuleByCode, and the
        // resolved rule's code is then parsed to an int.
        mpRuleSetVO.setErdealrule(Integer.parseInt(ErDealRuleEnum.getRuleByCode(mpRule.getString("erdealrule")).getCode()));
        mpRuleSetVO.setMpformula(mpRule.getString("mpformula"));
        for (DynamicObject entry : mpRule.getDynamicObjectCollection("entryentity")) {
            MpRuleSetEntryVO entryVO = new MpRuleSetEntryVO();
            entryVO.setTimetag(entry.getString("timetag"));
            entryVO.setIndex(entry.getInt("index"));
            entryVO.setWeight(entry.getBigDecimal("weight"));
            entryentities.add(entryVO);
        }
        // The sort runs after all rows are added, so rows already in the caller's list are sorted
        // together with the new ones.
        entryentities.sort(Comparator.comparingInt(MpRuleSetEntryVO::getIndex));
        mpRuleSetVO.setEntryentities(entryentities);
    }

    /**
     * 考核方案无规则时的初值：按方案周期平均加权，公式由分录生成
     */
    public static void buildMpRuleFromScheme(MpRuleSetVO mpRuleSetVO, List<MpRuleSetEntryVO> entryentities, DynamicObject scheme) {
        DynamicObject schemeDyn = new AssessSchemeApplicationService().queryOne(
                "cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype", scheme.getLong("id"));
        mpRuleSetVO.setMpmode(Integer.parseInt(MpModeEnum.AVG_WEIGHT.getCode()));
        mpRuleSetVO.setErdealrule(Integer.parseInt(ErDealRuleEnum.RULE_ONE.getCode()));
        addEntries(entryentities, TimeTagUtil.getTimeTags(schemeDyn.getDynamicObjectCollection("periodconfentity"),
                schemeDyn.getString("cycletype.number"), schemeDyn.getLong("cycletype.id")));
        mpRuleSetVO.setEntryentities(entryentities);
        // The formula is derived from the VO after the entries are set, so this step must stay
        // last.
        mpRuleSetVO.setMpformula(mpRuleSetVO.getMpformulaForSave());
    }

    private static void addEntries(List<MpRuleSetEntryVO> entryentities, List<String> tags) {
        for (String tag : tags) {
            MpRuleSetEntryVO entryVO = new MpRuleSetEntryVO();
            entryVO.setTimetag(tag);
            // The index is the tag's position in TIME_TAG_ALL, so sorting by index follows that
            // list's order. A tag missing from the list gets -1.
            entryVO.setIndex(TimeTagUtil.TIME_TAG_ALL.indexOf(tag));
            entryentities.add(entryVO);
        }
    }
}
