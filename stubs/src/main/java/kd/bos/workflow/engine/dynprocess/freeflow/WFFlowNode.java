/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a node
 * of a process definition with its type, name and the flows that link it.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class WFFlowNode extends WFFlowElement {

    private final String type;
    private final LocaleString name;
    private final List<WFFlowNode> nextNodes = new ArrayList<>();
    private final Map<String, WFSequenceFlow> incomings = new LinkedHashMap<>();

    public WFFlowNode(String number, String type, LocaleString name) {
        super(number);
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public LocaleString getName() {
        return name;
    }

    public List<WFFlowNode> getNextNodes() {
        return nextNodes;
    }

    public Map<String, WFSequenceFlow> getIncomings() {
        return incomings;
    }
}
