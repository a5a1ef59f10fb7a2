/*
 * Calibration records (epa_calibrecord): one made from a row of a calibration task's grid, with
 * the object's original, previous and current calibration result and the remark.
 */
package kd.opmc.epa.business.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CalibrationBusinessUtils {

    private static final String[] RECORD_FIELDS = {"calibgroupobj", "actevalobj", "person", "perffile", "empposorgrel",
        "ocsop", "ocsopisnull", "oclop", "ocsopscoresystem", "ocsoplevel", "csop", "clop", "csopscoresystem", "csoplevel",
        "bcsop", "bcsopisnull", "bclop", "bcsopscoresystem", "bcsoplevel", "remark"};

    private CalibrationBusinessUtils() {
    }

    /** A new, unsaved record of the task for the grid row; an empty score is marked as such. */
    public static DynamicObject generateCalibRecord(DynamicObject entry, DynamicObject ruTask, DynamicObject calibActivity) {
        DynamicObject record = new HRBaseServiceHelper("epa_calibrecord").generateEmptyDynamicObject();
        for (String field : RECORD_FIELDS) {
            record.set(field, entry.get(field));
        }
        record.set("csopisnull", entry.get("csop") == null);
        record.set("flowrutask", ruTask);
        record.set("calibactivity", calibActivity);
        record.set("modifier", RequestContext.get().getCurrUserId());
        record.set("modifytime", new Date());
        return record;
    }
}
