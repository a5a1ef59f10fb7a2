/*
 * Progress form of the app's realtime background jobs: the host's JobForm, whose dispatch runs the
 * job and returns its task info to the dispatching page's close callback.
 */
package kd.opmc.epa.formplugin.web.activitymanage.process;

import kd.bos.schedule.form.JobForm;

public class ActivityJobForm extends JobForm {
}
