/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * The system users of persons (hrpi_personuserrel: person, user). The answer holds "success" and
 * "data": by person id, a map with its "user".
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

public class HRPIPersonService implements IHRPIPersonService {

    @Override
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> params) {
        Map<Long, Map<String, Long>> data = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("hrpi_personuserrel", "person,user",
            new QFilter[]{new QFilter("person", "in", params.get("person"))})) {
            Map<String, Long> user = new HashMap<>(2);
            user.put("user", row.getLong("user"));
            data.put(row.getLong("person"), user);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
