/*
 * Starts a realtime background job of the epa app for a plug-in and shows its progress. The job
 * runs with the current user and language under a fresh random id, and its result comes back to
 * the plug-in's closedCallBack under the given action id.
 */
package kd.opmc.epa.common.utils;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class DispatchUtil {

    /**
     * @param plugin        发起任务的插件
     * @param params        任务参数
     * @param taskClassname 执行任务的服务端类
     * @param caption       进度页面标题
     * @param canBackground 是否允许后台执行
     * @param actionId      关闭回调的actionId
     */
    public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassname,
            String caption, boolean canBackground, String actionId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epa");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setParams(params);
        jobInfo.setTaskClassname(taskClassname);
        jobInfo.setRunByLang(Lang.get());

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, actionId));
        jobFormInfo.setCanBackground(canBackground);
        jobFormInfo.setCanStop(false);
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }
}
