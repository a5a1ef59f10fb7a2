/*
 * Declaration of the indicator msg get task list service; its members come with the part that writes it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

public interface IndicatorMsgGetTaskListService {
}
