/*
 * Extension point that supplies the tasks an indicator message opens.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public interface IndicatorMsgGetTaskListService {

    List<Map<String, Object>> getTaskList(FormShowParameter parameter);
}
