/*
 * Declaration of the task click plugin service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint;

public interface TaskClickPluginService {
}
