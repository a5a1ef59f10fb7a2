/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * One problem found when a flow is checked before publishing.
 */
package kd.opmc.pbs.business.domain.workflow.model;

public class CheckFlowBo {

    private final String flowName;

    private final String message;

    public CheckFlowBo(String flowName, String message) {
        this.flowName = flowName;
        this.message = message;
    }

    public String getFlowName() {
        return flowName;
    }

    public String getMessage() {
        return message;
    }
}
