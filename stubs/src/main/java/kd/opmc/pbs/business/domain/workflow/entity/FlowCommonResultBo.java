/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Result of a flow operation: code "1" on success, "-1" on failure with the message.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

public class FlowCommonResultBo {

    private String code;

    private String message;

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
}
