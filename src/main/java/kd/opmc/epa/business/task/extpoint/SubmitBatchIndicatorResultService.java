/*
 * Extension point called after indicators were submitted (one object from its page, or a batch
 * task): it gets the result (msgList, success, fail, total, evaluationObjectIds, taskMap,
 * successObj) and gives back the result to report.
 */
package kd.opmc.epa.business.task.extpoint;

import java.util.HashMap;
import java.util.Map;

public interface SubmitBatchIndicatorResultService {

    Map<String, Object> submitTaskResult(HashMap<String, Object> resultMap);
}
