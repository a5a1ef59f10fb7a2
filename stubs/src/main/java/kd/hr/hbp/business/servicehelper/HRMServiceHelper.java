/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * runs the HR micro-services this project calls by name in the same process.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.openservicehelper.permission.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRMServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        String service = serviceName + "." + methodName;
        switch (service) {
            case "IHRCSBizDataPermissionService.getAuthorizedAdminOrgSet":
                return HRPermissionServiceHelper.getAuthorizedAdminOrgSet(((Number) params[0]).longValue(),
                        (String) params[1], (String) params[2], (String) params[3], (String) params[4]);
            case "IHRCSDataPermissionService.getDataRule":
                // The data rule limits the entity's admin org to the orgs granted; none with a grant on all orgs.
                AuthorizedOrgResult orgs = HRPermissionServiceHelper.getAuthorizedAdminOrgSet(
                        ((Number) params[0]).longValue(), (String) params[1], (String) params[2], (String) params[3],
                        "adminorg");
                return orgs.isHasAllOrgPerm() ? null : new QFilter("adminorg", "in", orgs.getHasPermOrgs());
            case "IHRPIPersonService.getUserIdByPersonInfo":
                List<Long> personIds = ((Map<String, List<Long>>) params[0]).get("person");
                Map<Long, Map<String, Object>> data = new HashMap<>(16);
                for (DynamicObject person : QueryServiceHelper.query("hrpi_person", "id,user",
                        new QFilter[]{new QFilter("id", "in", personIds)})) {
                    Map<String, Object> user = new HashMap<>(1);
                    user.put("user", person.getLong("user"));
                    data.put(person.getLong("id"), user);
                }
                Map<String, Object> result = new HashMap<>(2);
                result.put("success", Boolean.TRUE);
                result.put("data", data);
                return result;
            default:
                throw new IllegalArgumentException("No HR service " + appId + "." + service);
        }
    }
}
