/*
 * Drives a confirmation-result detail page that shows only the summary area. After binding, it
 * fills the activity and person header, loads the activity's assessment form, fills the summary
 * area, sets whether the approval-record panel is visible and titles the page with the person's
 * name. Unlike the full page, it embeds no area forms and handles no clicks.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

/**
 * 确认结果详情页面（仅综合区域）
 */
public class ConfirmEvalRecordSumEdit extends ConfirmEvalRecordBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.setActivityInfo();
        this.setPersonInfo();

        DynamicObject evalObj = this.getModel().getDataEntity();
        long assessFormId = evalObj.getDynamicObject("activity").getLong("assessform.id");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // This query result is used only by the summary area view.
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        // 设置综合区域信息
        this.showSumAreaView(assessformDy);
        // 是否显示审批记录
        this.getView().setVisible(this.isShowApprovalRecord(evalObj), new String[]{"flowinfoap"});
        // 页面Title，人员名称+确认结果详情页
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-确认结果详情页", "ConfirmEvalRecordSumEdit_0",
            "opmc-epa-formplugin", this.getModel().getDataEntity().getString("perffile.name"))));
    }
}
