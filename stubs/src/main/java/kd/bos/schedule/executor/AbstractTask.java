/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the
 * base of a job's task class. The scheduler (JobForm) makes the task, hands it its TaskInfo and
 * calls execute; the task feeds progress and its result data back, which reach the dispatching
 * page's close callback as the TaskInfo's "data" (the custom data as JSON text).
 */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(JSON.toJSONString(customData));
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }
}
