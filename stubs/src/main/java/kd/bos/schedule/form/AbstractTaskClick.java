/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the
 * handler a job names for clicks on its task in the task centre (JobForm.clickTask). It sees the
 * job, its task, the page that clicked (main view) and the page that dispatched the job.
 */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public abstract class AbstractTaskClick {

    JobForm.Job job;
    IFormView mainView;

    public abstract void click(ClickEventArgs e);

    public abstract void itemClick(ItemClickEventArgs e);

    public abstract boolean release();

    public TaskInfo queryTask() {
        return job.task;
    }

    public String getTaskId() {
        return job.task.getId();
    }

    public JobFormInfo getJobFormInfo() {
        return job.info;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The page that dispatched the job, or null once it is closed. */
    public IFormView getParentView() {
        return mainView.getView(job.parentPageId);
    }

    public boolean isExistProgressForm() {
        return job.progressPageId != null && mainView.getView(job.progressPageId) != null;
    }

    public void setProgressPageId(String pageId) {
        job.progressPageId = pageId;
    }
}
