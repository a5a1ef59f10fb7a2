/*
 * Pages opened from a task of the platform's task list (custom parameter isFromPlatformTask "1")
 * have the right to open, and so have the pages they open in turn.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class CommonUtils {

    private static final String FROM_PLATFORM_TASK = "isFromPlatformTask";

    public static void setHasRightForPlatformTask(PreOpenFormEventArgs e) {
        if (isFromPlatformTask(e.getFormShowParameter())) {
            e.getFormShowParameter().setHasRight(true);
        }
    }

    /**
     * 来自平台待办时，子页面同样有权限并传递来源标识
     */
    public static void setHasRightForPlatformTask(FormShowParameter current, FormShowParameter child) {
        if (isFromPlatformTask(current)) {
            child.setHasRight(true);
            child.setCustomParam(FROM_PLATFORM_TASK, "1");
        }
    }

    private static boolean isFromPlatformTask(FormShowParameter parameter) {
        return "1".equals(parameter.getCustomParam(FROM_PLATFORM_TASK));
    }
}
