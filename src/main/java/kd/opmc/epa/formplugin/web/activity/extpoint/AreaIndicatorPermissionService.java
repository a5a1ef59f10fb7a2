/*
 * Extension point that lets the area and indicator forms skip their activity permission check.
 * True skips it; the forms check the permission themselves otherwise.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint;

import kd.bos.form.IFormView;

public interface AreaIndicatorPermissionService {

    /**
     * 是否跳过领域、指标的考核活动权限校验
     * @param view 当前表单
     * @return true--跳过校验 false--执行原有校验
     */
    Boolean skipAreaIndicatorPermission(IFormView view);
}
