/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * System users (bos_user) read as plain maps.
 */
package kd.opmc.pbs.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysUserServiceHelper {

    /** One map per user found, holding the asked fields. */
    public static List<Map<String, Object>> getSysUserInfo(List<Long> userIds, String[] fields) {
        List<Map<String, Object>> users = new ArrayList<>(userIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bos_user", String.join(",", fields),
            new QFilter[]{new QFilter("id", "in", userIds)})) {
            Map<String, Object> user = new HashMap<>(fields.length);
            for (String field : fields) {
                user.put(field, row.get(field));
            }
            users.add(user);
        }
        return users;
    }
}
