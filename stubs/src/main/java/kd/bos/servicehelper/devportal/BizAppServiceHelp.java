/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: an
 * app's id from the store's bos_devportal_bizapp rows by number; an app without a row there goes
 * by its number.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,number",
                new QFilter("number", "=", appNumber).toArray());
        return apps.isEmpty() ? appNumber : apps.get(0).getString("id");
    }
}
