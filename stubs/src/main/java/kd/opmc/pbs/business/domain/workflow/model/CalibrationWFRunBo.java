/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * A running calibration process and its nodes.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class CalibrationWFRunBo {

    private final List<CalibrationRuNodeBo> calibrationRuNodeBoList;

    public CalibrationWFRunBo(List<CalibrationRuNodeBo> calibrationRuNodeBoList) {
        this.calibrationRuNodeBoList = calibrationRuNodeBoList;
    }

    public List<CalibrationRuNodeBo> getCalibrationRuNodeBoList() {
        return calibrationRuNodeBoList;
    }
}
