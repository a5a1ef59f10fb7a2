/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: an
 * element (node or flow) of a process definition.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement {

    private final String number;

    public WFFlowElement(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
