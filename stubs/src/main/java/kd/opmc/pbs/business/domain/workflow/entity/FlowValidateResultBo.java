/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Result of a checked flow operation: code "1" when it ran (validateMap then holds the ids that
 * failed, each with its message), "-1" when it could not run at all (message).
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

public class FlowValidateResultBo {

    private String code;

    private String message;

    private Map<Long, String> validateMap;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    public void setValidateMap(Map<Long, String> validateMap) {
        this.validateMap = validateMap;
    }
}
