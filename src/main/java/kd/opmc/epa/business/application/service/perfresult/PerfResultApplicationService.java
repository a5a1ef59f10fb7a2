/*
 * Application service of performance results: the performance files they are for, and saving them.
 */
package kd.opmc.epa.business.application.service.perfresult;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;

public class PerfResultApplicationService {

    public DynamicObject[] getPerffileListByIds(List<Long> perfFileIds) {
        return BusinessDataServiceHelper.load("pmd_perffile", "id", new QFilter[]{new QFilter("id", "in", perfFileIds)});
    }

    public DynamicObject[] getPerffileListByNumbers(List<String> numbers) {
        return BusinessDataServiceHelper.load("pmd_perffile", "id", new QFilter[]{new QFilter("number", "in", numbers)});
    }

    public void savePerfResult(DynamicObject[] perfResults) {
        new PerfResultEntityService().save(perfResults);
    }
}
