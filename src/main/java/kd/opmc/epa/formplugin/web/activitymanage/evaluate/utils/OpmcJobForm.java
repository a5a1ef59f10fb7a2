/*
 * Progress form of the evaluation start jobs: the host's JobForm, whose dispatch runs the job and
 * returns its task info to the dispatching page's close callback.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

import kd.bos.schedule.form.JobForm;

public class OpmcJobForm extends JobForm {
}
