/*
 * Declaration of the task click plugin service impl; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint.impl;

import kd.opmc.epa.formplugin.web.activity.extpoint.TaskClickPluginService;

public class TaskClickPluginServiceImpl implements TaskClickPluginService {
}
