/*
 * Extension point called before the formulate process task is dispatched: an extension may add
 * its own entries (e.g. a task click class) to the task's parameters.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint;

import java.util.Map;

public interface TaskClickPluginService {

    /**
     * @param params 后台任务参数，可追加自定义内容
     */
    void setCustomTaskClick(Map<String, Object> params);
}
