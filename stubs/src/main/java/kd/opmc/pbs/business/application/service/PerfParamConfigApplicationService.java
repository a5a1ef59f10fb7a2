/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Customer parameters of the performance applications: rows of pbs_perfparamconfig, a value
 * ("value") by parameter number ("number"); a parameter with no row has the value "".
 */
package kd.opmc.pbs.business.application.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PerfParamConfigApplicationService {

    public String getPerfCustomerParamConfig(String number) {
        DynamicObjectCollection rows = QueryServiceHelper.query("pbs_perfparamconfig", "value",
            new QFilter[]{new QFilter("number", "=", number)});
        return rows.isEmpty() || rows.get(0).getString("value") == null ? "" : rows.get(0).getString("value");
    }

    /** Whether performance summary is switched on (parameter EPA_ISOPENPERFSUM is "1"). */
    public boolean isOpenPerfSum() {
        return "1".equals(getPerfCustomerParamConfig("EPA_ISOPENPERFSUM"));
    }
}
