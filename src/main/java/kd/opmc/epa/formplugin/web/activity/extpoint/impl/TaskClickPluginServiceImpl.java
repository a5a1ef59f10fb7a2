/*
 * Default implementation of the task click extension point: the task parameters stay as the list
 * built them.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint.impl;

import java.util.Map;

import kd.opmc.epa.formplugin.web.activity.extpoint.TaskClickPluginService;

public class TaskClickPluginServiceImpl implements TaskClickPluginService {

    @Override
    public void setCustomTaskClick(Map<String, Object> params) {
        // 标准产品无自定义任务点击处理，参数保持不变
    }
}
