/*
 * Validates evaluation objects entered for an assessment activity and saves the ones that pass.
 * checkEvalObjectWithInput loads the activity, collects the perffile ids already joined to it,
 * rejects the whole batch if any row lacks a group, and separates rows whose perffile is already
 * joined. Passing rows are saved first to the activity and then to the activity's scheme. When any
 * row fails, a per-person message is built, shown on the parent view, and the parent is refreshed.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

public class EvalObjectVaildatorUtil {
    /**
     * A private constructor keeps this static-only helper from being instantiated.
     */
    private EvalObjectVaildatorUtil() {
    }

    /*
    错误消息拼接
    * */
    private static void recordNotExistValidateMessage(DynamicObject object, StringBuilder message) {
        // Entries are separated by a newline, so the first entry has none before it.
        if (StringUtils.isNotBlank(message)) {
            message.append("\n");
        }
        // Each failed row is identified by its person's name and number.
        message.append(ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。", "EvalObjectVaildatorUtil_0", "opmc-epa-formplugin",
                object.getDynamicObject("person").getString("name"), object.getDynamicObject("person").getString("number")));
    }

    /*
    获取考核活动中已经加入的考核对象
    * */
    private static Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
        DynamicObject[] evaluationObject = EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluationObjectByActId(activity.getLong("id"));
        // Joined objects are matched by perffile id, so the same perffile entered again counts as
        // already joined.
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }
    private static DynamicObject getCurActivity(Long activityId) {
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        return  ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
    }

    /*
       *
       * 校验考核对象数据和录入，参与对比
       */
    public static boolean checkEvalObjectWithInput(IFormView view, DynamicObjectCollection col, Long activityId) {
        List<Long> perffileIds = col.stream().map(obj -> obj.getLong("perffile.id")).collect(Collectors.toList());
        DynamicObject curActivity = getCurActivity(activityId);
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);

        curActivity.getDate("periodstartdate");
        curActivity.getDate("periodenddate");

        StringBuilder message = new StringBuilder();
        int fail = 0;
        DynamicObjectCollection successList = new DynamicObjectCollection();
        for (DynamicObject object : col) {
            // 考核组必录
            if (object.getDynamicObject("group") == null) {
                view.showErrorNotification(ResManager.loadKDString("存在评估对象未设置“考核组”。", "EvalObjectVaildatorUtil_2", "opmc-epa-formplugin"));
                return false;
            }
            // 已加入当前活动的数据记为失败
            long perffileId = object.getLong("perffile.id");
            boolean joinedObj = joinedObjIds.contains(perffileId);
            // Rows already joined are counted as failures and left out of the save.
            if (joinedObj) {
                recordNotExistValidateMessage(object, message);
                fail++;
                continue;
            }
            successList.add(object);
        }
        // Nothing is saved when every row failed.
        if(successList.size()!=0)
        {
            ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
            // Rows are saved to the activity first, then through the scheme service under the
            // activity's scheme id.
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.saveAssessObjectWithInput(view, curActivity, successList);
            Long schemeId = curActivity.getLong("scheme.id");
            AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = new AssessObjectApplicationService();
            ASSESS_OBJECT_APPLICATION_SERVICE.saveAssessObjectWithInput(schemeId, successList, curActivity);
        }
        // Example: 5 rows with 2 already joined give "total 5, success 3, failed 2" on the parent
        // view.
        if(fail>0)
        {
            // The input view is closed, the summary goes to the parent view, and the parent is
            // refreshed; false is returned even though the passing rows were already saved.
            view.close();
            IFormView parentView = view.getParentView();
            String title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "EvalObjectVaildatorUtil_3", "opmc-epa-formplugin", col.size(), successList.size(), fail);
            parentView.showMessage(title, message.toString(), MessageTypes.Default);
            parentView.invokeOperation("refresh");
            view.sendFormAction(parentView);
            return false;
        }
        // True means every row was saved, and the caller keeps control of the view.
        return true;
    }
}
