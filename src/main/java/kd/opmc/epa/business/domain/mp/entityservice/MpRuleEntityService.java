/*
 * Reads and writes performance summary rules (epa_mpruleset): the mode, the formula, the handling
 * rule of existing results and the weight of each period (with its calculation item).
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

public class MpRuleEntityService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_mpruleset";

    public MpRuleEntityService() {
        super(ENTITY);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    /** Saves the rule into the rule of that id (a new rule when there is none, or for 0) and returns it. */
    public DynamicObject saveByVo(MpRuleSetVO ruleSetVO, long ruleId) {
        DynamicObject rule = ruleId == 0L ? null : queryOne(ruleId);
        if (rule == null) {
            rule = generateEmptyDynamicObject();
        }
        rule.set("mpmode", String.valueOf(ruleSetVO.getMpmode()));
        rule.set("mpformula", ruleSetVO.getMpformulaForSave());
        rule.set("erdealrule", String.valueOf(ruleSetVO.getErdealrule()));
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        entries.clear();
        List<MpRuleSetEntryVO> entryVos = ruleSetVO.getEntryentities();
        if (entryVos != null) {
            for (MpRuleSetEntryVO entryVo : entryVos) {
                DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
                entry.set("timetag", entryVo.getTimetag());
                entry.set("weight", entryVo.getWeight());
                entry.set("index", entryVo.getIndex());
                entry.set("calcitem", entryVo.getCalcitem());
            }
        }
        saveOne(rule);
        return rule;
    }
}
