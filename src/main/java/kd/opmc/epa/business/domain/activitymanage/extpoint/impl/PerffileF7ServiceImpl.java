/*
 * Default implementation of the performance file picker extension point: the picker keeps the
 * standard settings the list made, so nothing is added here.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.list.ListShowParameter;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IPerffileF7Service;

public class PerffileF7ServiceImpl implements IPerffileF7Service {

    @Override
    public void afterConsumePerfileF7FormId(ListShowParameter listShowParameter) {
        // the standard picker settings stay as the list made them
    }
}
