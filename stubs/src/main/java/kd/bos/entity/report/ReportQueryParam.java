/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The parameters of a report query.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private final Map<String, Object> customParam = new HashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
