/*
 * Execution plans of assessment schemes (epa_executescheme): one per object scope and time tag,
 * with the assessment form and performance workflow it runs.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;

public class ExecuteSchemeApplicationService {

    private static final String ENTITY = ExecuteSchemeEntityService.ENTITY;

    private final HRBaseServiceHelper planService = new HRBaseServiceHelper(ENTITY);

    public DynamicObject generateEmpty() {
        return planService.generateEmptyDynamicObject();
    }

    public void batchSave(DynamicObjectCollection plans) {
        planService.save(plans.toArray(new DynamicObject[0]));
    }

    public void deleteById(Long planId) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", planId)});
    }

    public int count(QFilter[] filters) {
        return planService.queryOriginalArray("id", filters).length;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(ENTITY, selectProperties, filters, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, Long planId) {
        return planService.queryOne(selectProperties, planId);
    }

    /** The plan of that id, whole. */
    public DynamicObject queryBySchemeId(Long planId) {
        return planService.queryOne(planId);
    }

    /** The scheme's plans, those whose name contains the search text when one is given. */
    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("scheme", "=", schemeId));
        if (searchText != null && !searchText.isEmpty()) {
            filters.add(new QFilter("name", "like", "%" + searchText + "%"));
        }
        return planService.loadDynamicObjectArray(filters.toArray(new QFilter[0]));
    }

    /** The plans passing the filters, with their object scope. */
    public DynamicObject[] queryScopeList(QFilter[] filters) {
        return planService.loadDynamicObjectArray(filters);
    }

    /** The assessment form the plan runs, or null. */
    public DynamicObject queryAssessForm(long planId) {
        DynamicObject plan = planService.queryOriginalOne("assessform.id as assessform", planId);
        return plan == null ? null : new HRBaseServiceHelper("epa_assessform").queryOne(plan.getLong("assessform"));
    }
}
