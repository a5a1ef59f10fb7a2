/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import and export frameworks): an import or export task
 * run in the background is a row of hies_taskinfo in the store.
 */
package kd.hr.hies.api;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRImExptTaskServiceHelper {

    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper("hies_taskinfo");

    public static void createBallTask(String taskId, String oprType, String fileName, IFormView view) {
        DynamicObject task = TASK_HELPER.generateEmptyDynamicObject();
        task.set("number", taskId);
        task.set("oprtype", oprType);
        task.set("filename", fileName);
        task.set("pageid", view.getPageId());
        task.set("taskstatus", "running");
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        TASK_HELPER.saveOne(task);
    }

    /** Marks the task terminated, with the kind of cache its progress was kept in. */
    public static void terminatorTask(String taskId, String cacheKeyType) {
        DynamicObject task = TASK_HELPER.loadDynamicObject(new QFilter[]{new QFilter("number", "=", taskId)});
        if (task != null) {
            task.set("taskstatus", "terminated");
            task.set("cachekeytype", cacheKeyType);
            TASK_HELPER.updateOne(task);
        }
    }
}
