/*
 * Shows the operations on the execution plans of a scheme (edit, delete, permissions) only to
 * users who may modify that scheme: the modify item 4715a0df000000ac of epa_scheme, on all orgs or
 * on the scheme's org.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

public class ExcuterSchemePermissionUtils {

    private static final String[] OPERATORS = {"donothing_modify", "donothing_delete", "setpermission", "permissionset"};

    public static void setOperatorVisble(EntryGrid entryGrid, Long schemeId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "epa",
                "epa_scheme", "4715a0df000000ac");
        boolean visible = permOrgs.hasAllOrgPerm();
        if (!visible && schemeId != null) {
            DynamicObject scheme = new AssessSchemeApplicationService().queryOne("org", schemeId);
            visible = scheme != null && permOrgs.getHasPermOrgs().contains(scheme.getLong("org.id"));
        }
        entryGrid.getView().setVisible(visible, OPERATORS);
    }
}
