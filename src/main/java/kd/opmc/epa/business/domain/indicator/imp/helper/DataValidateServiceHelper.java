/*
 * Data checks of the pages: the business app an entity belongs to and the data rule that limits
 * an entity to the organisations the current user holds a permission item for.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DataValidateServiceHelper {

    private DataValidateServiceHelper() {
    }

    /** The id of the app an entity belongs to, by the app number its number starts with ("epa_activity"). */
    public static String getBizAppId(String entityNumber) {
        int end = entityNumber.indexOf('_');
        return BizAppServiceHelp.getAppIdByAppNumber(end > 0 ? entityNumber.substring(0, end) : entityNumber);
    }

    /**
     * The rows of the entity whose organisation (the "orgfield" parameter, "org" by default) the
     * current user holds the permission item for; all rows with the permission for all.
     */
    public static QFilter getDataRule(String entityNumber, String permItemId, HashMap<Object, Object> params) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                getBizAppId(entityNumber), entityNumber, permItemId);
        if (orgs.hasAllOrgPerm()) {
            return new QFilter("id", "is not null", null);
        }
        return new QFilter(String.valueOf(params.getOrDefault("orgfield", "org")), "in", orgs.getHasPermOrgs());
    }
}
