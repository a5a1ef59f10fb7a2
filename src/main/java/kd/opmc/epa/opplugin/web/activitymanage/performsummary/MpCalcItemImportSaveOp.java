/*
 * Operation plug-in of saving imported summary items ("donothing_importsave" of epa_mpcalcitem),
 * the operation the calculation item import plug-in submits its rows with in place of a plain
 * save. Its validator has put on each row the evaluation object the row's performance file stands
 * for in the activity ("boid") and marked the row as imported from outside. Each row is saved as an
 * item of that object and its activity: a row naming a stored item's number changes that item, any
 * other row is a new item numbered by the entity's code rule.
 */
package kd.opmc.epa.opplugin.web.activitymanage.performsummary;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

public class MpCalcItemImportSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<Long, DynamicObject> evalObjs = new HashMap<>(16);
        for (DynamicObject item : e.getDataEntities()) {
            Object boid = item.get("boid");
            if (boid != null) {
                long evalObjId = Long.parseLong(String.valueOf(boid));
                DynamicObject evalObj = evalObjs.computeIfAbsent(evalObjId, id -> new PerfSumResultDomainService()
                        .queryEvalObjWithMpResultById(Collections.singletonList(id))[0]);
                item.set("evaobj", evalObjId);
                item.set("activity", evalObj.getLong("activity.id"));
            }
            if (HRStringUtils.isEmpty(item.getString("number"))) {
                item.set("number", CodeRuleServiceHelper.getNumber(MpCalcItemEntityService.ENTITY, item, null));
            }
            if (item.getDate("createtime") == null) {
                item.set("createtime", new Date());
            }
        }
        new MpCalcItemEntityService().save(e.getDataEntities());
    }
}
