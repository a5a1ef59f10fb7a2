/*
 * Default implementation of the area permission extension point: nothing is skipped, so the
 * calling form runs its own permission check.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint.impl;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;

public class AreaIndicatorPermissionServiceImpl implements AreaIndicatorPermissionService {

    @Override
    public Boolean skipAreaIndicatorPermission(IFormView view) {
        // 默认不跳过，执行原有权限校验
        return Boolean.FALSE;
    }
}
