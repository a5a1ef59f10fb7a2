/*
 * Extension point on the performance file picker of the joined-objects list: an extension may
 * change the picker's list parameter after the standard settings are made.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.list.ListShowParameter;

public interface IPerffileF7Service {

    void afterConsumePerfileF7FormId(ListShowParameter listShowParameter);
}
