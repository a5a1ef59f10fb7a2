/*
 * Default of the extension point after indicators were submitted: logs the counts and the objects
 * submitted and reports the result as it is.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;

public class SubmitBatchIndicatorResultServiceImpl implements SubmitBatchIndicatorResultService {

    private static final Log LOG = LogFactory.getLog(SubmitBatchIndicatorResultServiceImpl.class);

    @Override
    public Map<String, Object> submitTaskResult(HashMap<String, Object> resultMap) {
        LOG.info("indicator submit: total " + resultMap.get("total") + ", success " + resultMap.get("success")
                + ", objects " + resultMap.get("successObj"));
        return resultMap;
    }
}
