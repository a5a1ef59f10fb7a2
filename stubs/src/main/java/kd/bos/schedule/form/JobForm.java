/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the
 * scheduler's dispatch of a realtime job, run in this process. dispatch makes the task class named
 * in the job, runs its execute(RequestContext, Map) on the calling thread, then opens the progress
 * form (sch_taskprogress) on the dispatching page, which returns {"taskinfo": TaskInfo as JSON} and
 * closes, so the page's close callback gets the task's result. clickTask (launcher, tests) stands
 * for a click on the task in the task centre and runs the job's click class.
 */
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public class JobForm {

    private static final Log LOG = LogFactory.getLog(JobForm.class);

    private static final String PROGRESS_FORM = "sch_taskprogress";

    private static final Map<String, Job> JOBS = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Forgets the dispatched jobs (the launcher's data load starts from none). */
    public static void clearJobs() {
        JOBS.clear();
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        Job job = new Job(jobFormInfo, parentView.getPageId());
        job.task.setId(UUID.randomUUID().toString());
        job.task.setJobId(jobInfo.getId());
        JOBS.put(job.task.getId(), job);
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).newInstance();
            task.setTaskInfo(job.task);
            Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
            task.execute(RequestContext.get(), params);
            job.task.setProgress(100);
            job.task.setStatus(TaskInfo.COMPLETED);
        } catch (Exception e) {
            LOG.error("job " + jobInfo.getId() + " failed", e);
            job.task.setDesc(String.valueOf(e));
            job.task.setStatus(TaskInfo.FAILED);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PROGRESS_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (jobFormInfo.getCaption() != null) {
            showParameter.setCaption(jobFormInfo.getCaption());
        }
        showParameter.getCustomParams().put("sch_taskid", job.task.getId());
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        parentView.showForm(showParameter);
        IFormView progressView = parentView.getView(showParameter.getPageId());
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(job.task));
        progressView.returnDataToParent(returnData);
        progressView.close();
    }

    /** The ids of the tasks in the task centre that the page dispatched, oldest first. */
    public static List<String> getTaskIds(String parentPageId) {
        List<String> ids = new ArrayList<>();
        synchronized (JOBS) {
            JOBS.forEach((id, job) -> {
                if (job.parentPageId.equals(parentPageId)) {
                    ids.add(id);
                }
            });
        }
        return ids;
    }

    /** A click on the task in the task centre from mainView: on the task itself (itemKey null) or a menu item. */
    public static void clickTask(String taskId, String itemKey, IFormView mainView) throws ReflectiveOperationException {
        Job job = JOBS.get(taskId);
        if (job == null) {
            throw new IllegalArgumentException("No task " + taskId + " in the task centre");
        }
        AbstractTaskClick click = (AbstractTaskClick) Class.forName(job.info.getClickClassName()).newInstance();
        click.job = job;
        click.mainView = mainView;
        if (itemKey != null) {
            click.itemClick(new ItemClickEventArgs(itemKey));
            return;
        }
        ClickEventArgs e = new ClickEventArgs();
        click.click(e);
        if (e.isClearTask()) {
            JOBS.remove(taskId);
        }
    }

    static final class Job {
        final JobFormInfo info;
        final String parentPageId;
        final TaskInfo task = new TaskInfo();
        String progressPageId;

        Job(JobFormInfo info, String parentPageId) {
            this.info = info;
            this.parentPageId = parentPageId;
        }
    }
}
