/*
 * Application service of performance results: the performance files they are for, and saving them.
 */
package kd.opmc.epa.business.application.service.perfresult;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;

public class PerfResultApplicationService {

    public DynamicObject[] getPerffileListByIds(List<Long> perfFileIds) {
        // Loads pmd_perffile rows by primary key with the entity's full type, while
        // getPerffileListByNumbers filters on "number" through HRBaseServiceHelper.
        return BusinessDataServiceHelper.load(perfFileIds.toArray(), EntityMetadataCache.getDataEntityType("pmd_perffile"));
    }

    public DynamicObject[] getPerffileListByNumbers(List<String> numbers) {
        return new HRBaseServiceHelper("pmd_perffile").loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", numbers)});
    }

    public void savePerfResult(DynamicObject[] perfResults) {
        // A new entity service is made on each call, and it saves all the given results together.
        new PerfResultEntityService().save(perfResults);
    }
}
