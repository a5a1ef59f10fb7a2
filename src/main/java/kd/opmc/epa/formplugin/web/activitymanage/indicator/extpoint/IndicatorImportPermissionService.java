/*
 * Extension point that checks the permission to import indicators. An empty answer allows the
 * import, any other text is the message that refuses it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

public interface IndicatorImportPermissionService {

    /**
     * @param from 来源页面
     * @return 无权限提示，空表示有权限
     */
    String checkActivityPermission(String from);
}
