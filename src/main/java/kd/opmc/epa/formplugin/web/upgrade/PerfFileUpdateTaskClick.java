/*
 * Reacts when the user clicks the running performance-file upgrade task in the task centre. It
 * asks the scheduler for the task's state and then clears an ended task, warns when the page that
 * launched the job is gone, or reopens the modal progress form on that page. The progress form's
 * page id is cached after each show, so repeated clicks never open a second form.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.bos.util.StringUtils;

/**
 * Click handler of the performance file upgrade task: reopens the task progress form.
 */
public class PerfFileUpdateTaskClick extends AbstractTaskClick {
    /**
     * Form id of the scheduler progress form that showProgressForm opens on the launching page.
     */
    public static final String SCH_TASKPROGRESS = "sch_taskprogress";

    @Override
    public void click(final ClickEventArgs e) {
        final TaskInfo taskInfo = queryTask();
        final IFormView parentView = getParentView();
        // The ended check comes first, so a finished task is cleared even when the launching page
        // has also been closed.
        if (taskInfo.isTaskEnd()) {
            // the task has ended, clear it
            e.setClearTask(true);

            this.getMainView().showTipNotification(ResManager.loadKDString("\u4efb\u52a1\u5df2\u7ed3\u675f\u3002", "PerfFileUpdateTaskClick_0", "opmc-epa-formplugin", new Object[0]));
        } else if (parentView == null) {
            // the page which started the job has been closed.
            this.getMainView().showMessage(
                    ResManager.loadKDString("\u542f\u52a8\u4efb\u52a1\u7684\u9875\u9762\u5df2\u7ecf\u5173\u95ed\uff0c\u4e0d\u652f\u6301\u518d\u6253\u5f00\u8fdb\u5ea6\u754c\u9762\u3002", "PerfFileUpdateTaskClick_1", "opmc-epa-formplugin", new Object[0]));
        } else {
            // The form opens on the parent view, the page that dispatched the job, not on the main
            // view that received the click.
            this.showProgressForm(parentView);
        }
    }

    @Override
    public void itemClick(final ItemClickEventArgs e) {
    }

    @Override
    public boolean release() {
        return true;
    }

    private void showProgressForm(final IFormView view) {
        // The guard relies on the page id stored at the end of this method, so it stays in effect
        // only while that cached id is set.
        if (this.isExistProgressForm()) {
            return;
        }

        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PerfFileUpdateTaskClick.SCH_TASKPROGRESS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }

        // 任务中心区分应用
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());

        // The serialized job info and the task id let the progress form reattach to the same
        // running job. Passing the job's close callback makes the launching list's closedCallBack
        // fire when this form closes.
        final String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);

        // This pushes the parent view's queued showForm action out through the main view's
        // response.
        this.getMainView().sendFormAction(view);

        // cache the page id after show form.
        this.setProgressPageId(showParameter.getPageId());
    }

}
