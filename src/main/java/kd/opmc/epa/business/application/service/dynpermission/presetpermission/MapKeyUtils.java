/*
 * Keys of the preset area permissions: an assessment node, a flow node, an area and an area
 * instance joined by "_".
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

public class MapKeyUtils {

    private MapKeyUtils() {
    }

    public static String getAreaCombineKey(Long assessNodeId, long flowNodeId, long areaId, long areaInsId) {
        return assessNodeId + "_" + flowNodeId + "_" + areaId + "_" + areaInsId;
    }
}
