/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the
 * state of a business object's process ("1" running, "2" ended).
 */
package kd.bos.workflow.api;

public class BizProcessStatus {

    private final String processStatus;

    public BizProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getProcessStatus() {
        return processStatus;
    }
}
