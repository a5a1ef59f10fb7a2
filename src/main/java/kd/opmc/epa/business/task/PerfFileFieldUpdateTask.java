/*
 * Background task of the upgrade of the performance file fields kept on evaluation objects
 * (person, employee, post relation, performance org, affiliated admin org): every object takes
 * them again from its performance file, batch by batch with the progress fed back, and the
 * upgrade scheme is marked upgraded. Reports "success" and "total".
 */
package kd.opmc.epa.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

public class PerfFileFieldUpdateTask extends AbstractTask {

    /** The upgrade scheme of the performance file fields. */
    private static final long UPGRADE_PERFFILE_ID = 2147113246103056384L;

    private static final int BATCH = 500;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] objs = objService.loadDynamicObjectArray(new QFilter[]{new QFilter("perffile", "!=", 0L)});
        int success = 0;
        for (int from = 0; from < objs.length; from += BATCH) {
            DynamicObject[] batch = Arrays.copyOfRange(objs, from, Math.min(from + BATCH, objs.length));
            List<Long> fileIds = Arrays.stream(batch).map(obj -> obj.getLong("perffile")).distinct().collect(Collectors.toList());
            Map<Long, DynamicObject> files = Arrays.stream(new PerffileApplicationService().getPerffileListByIds(
                    "id,person,employee,empposrel,pmdorg,affiliateadminorg", fileIds))
                    .collect(Collectors.toMap(file -> file.getLong("id"), Function.identity(), (a, b) -> a));
            List<DynamicObject> updated = Arrays.stream(batch).filter(obj -> files.containsKey(obj.getLong("perffile")))
                    .collect(Collectors.toList());
            updated.forEach(obj -> ActivityAddActObjTask.copyFileFields(files.get(obj.getLong("perffile")), obj));
            objService.save(updated.toArray(new DynamicObject[0]));
            success += updated.size();
            feedbackProgress((from + batch.length) * 100 / objs.length, null, null);
        }
        UpgradeParamEntityService paramService = new UpgradeParamEntityService();
        DynamicObject upgradeParam = paramService.queryOne(UPGRADE_PERFFILE_ID);
        if (upgradeParam != null) {
            upgradeParam.set("isupgrade", Boolean.TRUE);
            paramService.updateOne(upgradeParam);
        }
        feedbackCustomdata(ActivityAddActObjTask.result(success, objs.length));
    }
}
