/*
 * Application service of assessment rules (forms): the configurations of their areas (normal
 * indicators, plus and minus items, attachments, custom, employee information, summary), reading,
 * copying and updating them, the registered areas and area fields, and new configurations with the
 * default fields of an area.
 */
package kd.opmc.epa.business.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public class AssessRuleApplicationService {

    private static final String ATTACH_CONF = "epa_attachconf";

    private static final String CUSTOM_CONF = "epa_customareaconf";

    private static final String SUM_CONF = "epa_sumconf";

    private static final String AREA_REG = "epa_areareg";

    private static final String AREA_FIELD_REG = "epa_areafieldreg";

    private static final List<String> NORMAL_CALC_FIELDS = Arrays.asList("weight", "evalscore", "indctrscore");

    public DynamicObject queryNormalConfigByPk(Long confId) {
        return new NormalConfigEntityService().queryOne(confId);
    }

    public DynamicObject[] queryNormalConfigByIds(Set<Long> confIds) {
        return new NormalConfigEntityService().loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", confIds)});
    }

    public void updateNormalConfigArr(DynamicObject[] confs) {
        new NormalConfigEntityService().save(confs);
    }

    public DynamicObject queryPlusMinusConfigByPk(Long confId) {
        return new PlusMinusConfigEntityService().queryOne(confId);
    }

    public DynamicObject queryAttachConfigByPk(Long confId) {
        return HRBaseServiceHelper.create(ATTACH_CONF).queryOne(confId);
    }

    public DynamicObject queryCustomConfigByPk(Long confId) {
        return HRBaseServiceHelper.create(CUSTOM_CONF).queryOne(confId);
    }

    public DynamicObject queryEmpInfoConfigByPk(Long confId) {
        return new EmpInfoConfigEntityService().queryOne(confId);
    }

    public DynamicObject querySumConfigByPk(Long confId) {
        return HRBaseServiceHelper.create(SUM_CONF).queryOne(confId);
    }

    public Long copyNormalConfigByPk(Long confId) {
        return copy(NormalConfigEntityService.ENTITY, confId);
    }

    public Long copyPlusMinusConfigByPk(Long confId) {
        return copy(PlusMinusConfigEntityService.ENTITY, confId);
    }

    public Long copyAttachConfigByPk(Long confId) {
        return copy(ATTACH_CONF, confId);
    }

    public Long copyCustomConfigByPk(Long confId) {
        return copy(CUSTOM_CONF, confId);
    }

    public Long copyEmpInfoConfigByPk(Long confId) {
        return copy(EmpInfoConfigEntityService.ENTITY, confId);
    }

    public Long copySumConfigByPk(Long confId) {
        return copy(SUM_CONF, confId);
    }

    /** Saves a copy of the configuration (entries included) and returns the copy's id. */
    private static Long copy(String entity, Long confId) {
        HRBaseServiceHelper service = HRBaseServiceHelper.create(entity);
        DynamicObject source = service.queryOne(confId);
        DynamicObject copy = service.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(source, copy);
        service.saveOne(copy);
        return copy.getLong("id");
    }

    public DynamicObject queryAreaRegByPk(Long areaRegId) {
        return BusinessDataServiceHelper.loadSingle(areaRegId, AREA_REG);
    }

    public DynamicObject getAreaRegFieldBy(long areaFieldId) {
        return BusinessDataServiceHelper.loadSingle(areaFieldId, AREA_FIELD_REG);
    }

    /** The area's registered fields of those numbers, by index. */
    public DynamicObject[] queryRelatedFields(Long areaRegId, List<String> numbers) {
        return BusinessDataServiceHelper.load(AREA_FIELD_REG, "id,number,name,proptype,max", new QFilter[]{new QFilter("areareg", "=", areaRegId),
            new QFilter("number", "in", numbers)}, "index");
    }

    /** A new employee information configuration with the fields of its area; returns its id. */
    public Long getDefaultEmpInfoConf() {
        return save(EmpInfoConfigEntityService.ENTITY, defaultConf(EmpInfoConfigEntityService.ENTITY, areaRegByNumber("epa_empinfoarea"),
            null, new HashSet<>(0)));
    }

    /**
     * A new summary configuration with the fields of its area; level fields are hidden without a
     * summary level, score fields when evaluating by level. Returns its id.
     */
    public Long getDefaultSumConf(boolean hasSumLevel, EvalWayEnum evalWayEnum) {
        DynamicObject conf = defaultConf(SUM_CONF, areaRegByNumber("epa_sumarea"), null, new HashSet<>(0));
        for (DynamicObject row : conf.getDynamicObjectCollection("entryentity")) {
            String number = row.getString("areafield.number");
            boolean hidden = number != null && (!hasSumLevel && number.contains("level") || evalWayEnum == EvalWayEnum.LEVEL && number.contains("score"));
            row.set("isshow", !hidden);
        }
        return save(SUM_CONF, conf);
    }

    /** A new normal indicator configuration named so, for the form's score system and ways of calculating and evaluating; returns its id. */
    public Long getDefaultNormalConf(DynamicObject assessForm, Object areaName, ScoreCalcWayEnum scoreCalcWay, EvalWayEnum evalWay) {
        return save(NormalConfigEntityService.ENTITY, defaultNormalConf(assessForm, areaName, scoreCalcWay, evalWay));
    }

    /** Saved new normal indicator configurations, one per id given (with its name), under that id. */
    public Object[] getDefaultNormalConfArr(DynamicObject assessForm, Map<Long, Object> idNames, ScoreCalcWayEnum scoreCalcWay,
            EvalWayEnum evalWay) {
        List<DynamicObject> confs = new ArrayList<>(idNames.size());
        idNames.forEach((id, name) -> {
            DynamicObject conf = defaultNormalConf(assessForm, name, scoreCalcWay, evalWay);
            conf.set("id", id);
            confs.add(conf);
        });
        return new NormalConfigEntityService().save(confs.toArray(new DynamicObject[0]));
    }

    /** Fields of the calculation that do not apply are left out: weight without weighting (unless by level), evaluation score without scoring, indicator score unless summing scores. */
    private DynamicObject defaultNormalConf(DynamicObject assessForm, Object areaName, ScoreCalcWayEnum scoreCalcWay, EvalWayEnum evalWay) {
        Set<String> excluded = new HashSet<>(NORMAL_CALC_FIELDS);
        if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT || evalWay == EvalWayEnum.LEVEL) {
            excluded.remove("weight");
        }
        if (evalWay == EvalWayEnum.SCORE) {
            excluded.remove("evalscore");
            if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
                excluded.remove("indctrscore");
            }
        }
        DynamicObject conf = defaultConf(NormalConfigEntityService.ENTITY, queryAreaRegByPk(AssessRuleConstants.NORM_INDCTR_AREA_PK), areaName, excluded);
        conf.set("weight", BigDecimal.ZERO);
        conf.set("areascore", BigDecimal.ZERO);
        conf.set("scoresystem", assessForm.get("scoresystem"));
        return conf;
    }

    /** A new plus and minus item configuration named so, without limits, for the form's score system; returns its id. */
    public Long getDefaultPlusMinusConf(DynamicObject assessForm, Object areaName) {
        DynamicObject conf = defaultConf(PlusMinusConfigEntityService.ENTITY, queryAreaRegByPk(AssessRuleConstants.PLUS_MINUS_AREA_PK),
            areaName, new HashSet<>(0));
        conf.set("pluslimit", BigDecimal.ZERO);
        conf.set("minuslimit", BigDecimal.ZERO);
        conf.set("scoresystem", assessForm.get("scoresystem"));
        return save(PlusMinusConfigEntityService.ENTITY, conf);
    }

    public Long getDefaultAttachConf(Object areaName) {
        return save(ATTACH_CONF, defaultConf(ATTACH_CONF, queryAreaRegByPk(AssessRuleConstants.ATTACH_AREA_PK), areaName, new HashSet<>(0)));
    }

    public Long getDefaultCustomConf(Object areaName) {
        return save(CUSTOM_CONF, defaultConf(CUSTOM_CONF, queryAreaRegByPk(AssessRuleConstants.CUSTOM_AREA_PK), areaName, new HashSet<>(0)));
    }

    private static DynamicObject areaRegByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle(AREA_REG, new QFilter[]{new QFilter("number", "=", number)});
    }

    /** A configuration of the area named so (the area's name by default), one shown row per registered field of the area but the excluded ones. */
    private static DynamicObject defaultConf(String entity, DynamicObject areaReg, Object areaName, Set<String> excludedFields) {
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject(entity);
        conf.set("areareg", areaReg);
        conf.set("areacustname", areaName != null || areaReg == null ? areaName : areaReg.get("name"));
        if (areaReg != null) {
            for (DynamicObject field : BusinessDataServiceHelper.load(AREA_FIELD_REG, "id,number,name,index,proptype,max",
                    new QFilter[]{new QFilter("areareg", "=", areaReg.getPkValue())}, "index")) {
                if (excludedFields.contains(field.getString("number"))) {
                    continue;
                }
                DynamicObject row = conf.getDynamicObjectCollection("entryentity").addNew();
                row.set("areafield", field);
                row.set("fieldcustname", field.get("name"));
                row.set("seq", field.getInt("index"));
                row.set("proptype", field.get("proptype"));
                row.set("fieldlength", field.getInt("max"));
                row.set("showarea", "1");
                row.set("isshow", Boolean.TRUE);
            }
        }
        return conf;
    }

    private static Long save(String entity, DynamicObject conf) {
        HRBaseServiceHelper.create(entity).saveOne(conf);
        return conf.getLong("id");
    }
}
