/*
 * Starts a realtime background job for the epa app and opens ActivityJobForm to show its progress.
 * The job runs with the current user and language and gets a fresh random id. A close callback
 * routes the result back to the calling plugin under the given action id. The short overload
 * disallows background execution and uses the action id unifieddist.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.opmc.epa.formplugin.web.activitymanage.process.ActivityJobForm;

public class ActivityDispatchUtils {
	public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassname,
			String caption) {
		dispatch(plugin, params, taskClassname, caption, false, "unifieddist");
	}
	
	/**
     * 
     * @param plugin 
     * @param params 传参
     * @param taskClassname  执行任务服务端类
     * @param caption  表头名称
     * @param canBackground  是否允许后台执行
     * @param actionId  关闭回调的actionId
     */
	public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassname,
        			String caption, boolean canBackground, String actionId) {
        		JobInfo jobInfo = new JobInfo();
        		jobInfo.setAppId("epa");
        		jobInfo.setJobType(JobType.REALTIME);
        		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        
        		// A new random id is made for each dispatch, so repeated calls never share a job.
        		jobInfo.setId(UUID.randomUUID().toString());
        		jobInfo.setParams(params);
        		// 执行任务的服务端类
        		jobInfo.setTaskClassname(taskClassname);
        		jobInfo.setRunByLang(Lang.get());
        
        		// 前端返回时使用
        		CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        
        		// 发起处理页面显示的的头信息
        		jobFormInfo.setCaption(caption);
        		jobFormInfo.setCloseCallBack(closeCallBack);
        		// 是否允许后台执行
        		jobFormInfo.setCanBackground(canBackground);
        		// 是否允许停止
        		jobFormInfo.setCanStop(false);
        		// 打开发起处理页面
        		ActivityJobForm.dispatch(jobFormInfo, plugin.getView());
        	}
}
