/*
 * Reads and writes the records of scores and levels set by hand on evaluation objects
 * (epa_objsetscorerecord): who set which score and level at which node, and why.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;

public class ObjsetScoreRecordDomainService extends HRBaseServiceHelper {

    public static final String ENTITY = "epa_objsetscorerecord";

    public ObjsetScoreRecordDomainService() {
        super(ENTITY);
    }

    public Object[] save(DynamicObjectCollection records) {
        return save(records.toArray(new DynamicObject[0]));
    }

    /** A new, unsaved record of the score and level set on the object at that node. */
    public DynamicObject generateObjsetScoreRecord(DynamicObject evalObj, BigDecimal score, String level,
            Object reason, Long nodeId) {
        DynamicObject record = generateEmptyDynamicObject();
        record.set("actevalobj", evalObj.getLong("id"));
        record.set("activity", evalObj.getLong("activity.id"));
        record.set("assessnode", nodeId);
        record.set("nodestatus", evalObj.get("nodestatus"));
        record.set("score", score);
        record.set("level", level);
        record.set("reason", reason);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        return record;
    }

    /** Records the same score, level and reason for each object. */
    public void saveEntityByEval(DynamicObjectCollection evalObjs, BigDecimal score, String level, Object reason,
            Long nodeId) {
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject evalObj : evalObjs) {
            records.add(generateObjsetScoreRecord(evalObj, score, level, reason, nodeId));
        }
        save(records);
    }

    /** Records the score and level set on each object (as it now holds them), with its own reason. */
    public void saveEntityByEval(DynamicObjectCollection evalObjs, Map<Long, Object> reasonMap, Long nodeId) {
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject evalObj : evalObjs) {
            records.add(generateObjsetScoreRecord(evalObj, evalObj.getBigDecimal(AssessScoreAbbrEnum.MSOAC.getCode()),
                    evalObj.getString(AssessScoreAbbrEnum.MLOAC.getCode()), reasonMap.get(evalObj.getLong("id")), nodeId));
        }
        save(records);
    }
}
