/*
 * Assessment objects of a scheme (epa_assessobject): the performance files that join it, in an
 * assessment group, with their responsible persons and the cycles they take part in.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;

public class AssessObjectApplicationService {

    private final AssessObjectEntityService objectService = new AssessObjectEntityService();

    public int countJoinObj(List<QFilter> filters) {
        return objectService.queryOriginalArray("id", filters.toArray(new QFilter[0])).length;
    }

    public DynamicObject[] getPerffileListByIds(List<Long> perfFileIds) {
        return new HRBaseServiceHelper("pmd_perffile").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", perfFileIds)});
    }

    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        return objectService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }

    public DynamicObject[] queryListByIds(List<Long> ids) {
        return loadDynamicObjectArrayByIds(ids.toArray());
    }

    /** The scheme's objects with their performance file. */
    public DynamicObject[] queryPerffileBySchemeId(Long schemeId) {
        return objectService.loadDynamicObjectArray(new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    public void save(DynamicObject[] objects) {
        objectService.save(objects);
    }

    public void saveAssessObjectWithInput(Long schemeId, DynamicObjectCollection rows, DynamicObject activity) {
        saveAssessObject(schemeId, rows, activity);
    }

    /**
     * Joins the performance files of the rows (perffile, group, person, empposorgrel, employee) to the
     * scheme; a file already in it is updated. Joined from an activity, the object takes part in the
     * activity's period.
     */
    public void saveAssessObject(Long schemeId, DynamicObjectCollection rows, DynamicObject activity) {
        Map<Long, DynamicObject> joined = new HashMap<>(16);
        for (DynamicObject object : queryPerffileBySchemeId(schemeId)) {
            joined.put(object.getLong("perfile.id"), object);
        }
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject row = rows.get(i);
            DynamicObject object = joined.get(row.getLong("perffile.id"));
            if (object == null) {
                object = objectService.generateEmptyDynamicObject();
                object.set("scheme", schemeId);
                object.set("perfile", row.get("perffile"));
            }
            object.set("assgroup", row.get("group"));
            object.set("person", row.get("person"));
            object.set("empposorgrel", row.get("empposorgrel"));
            object.set("employee", row.get("employee"));
            if (activity != null) {
                object.set("startcycle", activity.getDate("periodstartdate"));
                object.set("endcycle", activity.getDate("periodenddate"));
            }
            objects[i] = object;
        }
        objectService.save(objects);
    }
}
