/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

/** The operation each entity of a group is submitted with (entity number to operation key). */
public class BeforeCallOperationEventArgs {

    private final String groupName;

    private final Map<String, String> submitOPs;

    public BeforeCallOperationEventArgs(String groupName, Map<String, String> submitOPs) {
        this.groupName = groupName;
        this.submitOPs = submitOPs;
    }

    public String getGroupName() {
        return groupName;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }
}
