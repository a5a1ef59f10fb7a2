/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Field tips of a form, from the same tip rows as HRCSTipServiceImpl (pbs_tipsconfig).
 */
package kd.opmc.pbs.business.tips;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShowConfigTipsUtils {

    /** By field key: the tip texts of the form. */
    public static Map<String, Set<String>> getTipsByFormId(String formId) {
        Map<String, Set<String>> tips = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pbs_tipsconfig", "fieldkey,content",
            new QFilter[]{new QFilter("formid", "=", formId)})) {
            tips.computeIfAbsent(row.getString("fieldkey"), key -> new LinkedHashSet<>(4)).add(row.getString("content"));
        }
        return tips;
    }
}
