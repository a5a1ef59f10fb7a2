/*
 * Finds the configuration check box of an assessment node (see NodeToCheckBoxEnum).
 */
package kd.opmc.epa.formplugin.web.utils;

import kd.opmc.epa.formplugin.web.activitymanage.activity.NodeToCheckBoxEnum;

public class NodeCheckBoxMapUtils {

    /**
     * @return 节点对应的复选框标识，节点无复选框时为空串
     */
    public static String getCheckBoxKeyByNodeId(long nodeId) {
        for (NodeToCheckBoxEnum item : NodeToCheckBoxEnum.values()) {
            if (item.getNodeId() == nodeId) {
                return item.getCheckBoxKey();
            }
        }
        return "";
    }
}
