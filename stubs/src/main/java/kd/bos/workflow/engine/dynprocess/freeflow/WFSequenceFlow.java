/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a flow
 * from one node of a process to the next; making it links the two nodes.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFSequenceFlow extends WFFlowElement {

    public WFSequenceFlow(String number, WFFlowNode source, WFFlowNode target) {
        super(number);
        source.getNextNodes().add(target);
        target.getIncomings().put(number, this);
    }
}
