/*
 * One group to create by copying: its name and the handler of each flow node (node id to user id).
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.util.Map;

public class CalibGroupCopyEntryBO {

    private String groupName;
    private Map<Long, Long> nodeUserIdMap;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Map<Long, Long> getNodeUserIdMap() {
        return nodeUserIdMap;
    }

    public void setNodeUserIdMap(Map<Long, Long> nodeUserIdMap) {
        this.nodeUserIdMap = nodeUserIdMap;
    }
}
