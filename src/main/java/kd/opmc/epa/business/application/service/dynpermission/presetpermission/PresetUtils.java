/*
 * Loads the configurations of selected assessment form areas (areaconfentry rows), with their
 * names and fields, for the content area utilities.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.vo.AreaCollBO;

public class PresetUtils {

    /** Employee information area and summary area. */
    private static final Long EMP_INFO_AREA_PK = 1L;
    private static final Long SUMMARY_AREA_PK = 5L;

    private PresetUtils() {
    }

    /** The loaded configurations of the rows' areas, by configuration id. */
    public static AreaCollBO getAreaCollBo(DynamicObjectCollection areaRows) {
        AreaConfs confs = new AreaConfs();
        for (DynamicObject row : areaRows) {
            String entity = confEntity(row.getLong("areareg.id"));
            DynamicObject conf = entity == null ? null : new HRBaseServiceHelper(entity).queryOne(row.getLong("areaconf"));
            if (conf != null) {
                confs.confs.put(row.getLong("areaconf"), conf);
            }
        }
        return confs;
    }

    /** The configuration loaded for that id, or null. */
    static DynamicObject confOf(AreaCollBO areaCollBO, long confId) {
        return areaCollBO instanceof AreaConfs ? ((AreaConfs) areaCollBO).confs.get(confId) : null;
    }

    /** A value of an object's reference, whether it holds the referenced object or its id. */
    static long refId(DynamicObject object, String reference) {
        Object value = object.get(reference);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    private static String confEntity(long areaRegId) {
        IndAreaRegEnum indArea = IndAreaRegEnum.get(areaRegId);
        if (indArea != null) {
            return indArea.getAreaConfEntity();
        } else if (AssessRuleConstants.CUSTOM_AREA_PK == areaRegId) {
            return "epa_customareaconf";
        } else if (EMP_INFO_AREA_PK == areaRegId) {
            return "epa_empinfoconf";
        } else if (SUMMARY_AREA_PK == areaRegId) {
            return "epa_sumconf";
        }
        return null;
    }

    private static final class AreaConfs extends AreaCollBO {
        private final Map<Long, DynamicObject> confs = new HashMap<>(16);
    }
}
