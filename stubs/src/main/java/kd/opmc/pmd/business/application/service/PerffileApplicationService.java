/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Performance files for the other applications.
 */
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class PerffileApplicationService {

    public DynamicObject[] getPerffileListByIds(String selectProperties, List<Long> perffileIds) {
        return new PerffileEntityService().query(selectProperties, new QFilter[]{new QFilter("id", "in", perffileIds)});
    }
}
