/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Service ages of employees (hrpi_employee: entrydate, joinworkdate), in years with one decimal,
 * counted up to params "dateTime" for the employees listed in params "signList". The answer holds
 * "success" and "data": by employee id, "companyWorkAge" and "socialWorkAge".
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;

public class EmployeeServiceImpl implements IEmployeeService {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> params) {
        Date at = params.get("dateTime") == null ? new Date() : (Date) params.get("dateTime");
        Map<Long, Map<String, BigDecimal>> data = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("hrpi_employee", "id,entrydate,joinworkdate",
            new QFilter[]{new QFilter("id", "in", (List<Long>) params.get("signList"))})) {
            Map<String, BigDecimal> ages = new HashMap<>(4);
            ages.put("companyWorkAge", years(row.getDate("entrydate"), at));
            ages.put("socialWorkAge", years(row.getDate("joinworkdate"), at));
            data.put(row.getLong("id"), ages);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    private static BigDecimal years(Date from, Date to) {
        if (from == null) {
            return null;
        }
        long days = TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
        return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), 1, RoundingMode.HALF_UP);
    }
}
