/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Field maps from indicator library indicators to assessment areas (pbs_indicatorlibformap: one
 * row per library and area, "entryentity" rows pairing an indicator property "indicatorfield"
 * with an area field "areafield").
 */
package kd.opmc.pbs.business.domain.indicatorlib.entityservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class IndicatorLibForMapEntityService extends OpmcEntityService {

    public IndicatorLibForMapEntityService() {
        super("pbs_indicatorlibformap");
    }

    /** Indicator property to area field key, for the library and area. */
    public Map<String, String> getFieldMap(Long indicatorLibId, Long areaId) {
        Map<String, String> fieldMap = new HashMap<>(16);
        for (DynamicObject map : loadDynamicObjectArray(new QFilter[]{new QFilter("indicatorlib", "=", indicatorLibId),
            new QFilter("area", "=", areaId)})) {
            for (DynamicObject entry : map.getDynamicObjectCollection("entryentity")) {
                fieldMap.put(entry.getString("indicatorfield"), entry.getString("areafield"));
            }
        }
        return fieldMap;
    }
}
