/*
 * Drives the full confirmation-result detail page. After binding, it fills the activity and person
 * header, embeds every area form, fills the summary area, sets whether the approval-record panel
 * is visible and titles the page with the person's name. Clicking either of two controls opens the
 * summary template in a modal window.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

/**
 * 确认结果详情页面
 */
public class ConfirmEvalRecordEdit extends ConfirmEvalRecordBaseEdit {

    private static final String VECTORAP3 = "vectorap3";
    private static final String LABELAP2 = "labelap2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls are registered for clicks, and click treats them the same.
        this.addClickListeners(new String[]{VECTORAP3});
        this.addClickListeners(new String[]{LABELAP2});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only these two keys open the modal; clicks on other controls pass through to the
        // superclass handler alone.
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(VECTORAP3, key) || HRStringUtils.equals(LABELAP2, key)) {
            // The modal receives the assessment form id of the activity, the evaluation object id,
            // the forwarded permMap and the flow instance id as a string.
            long assessFormId = this.getModel().getDataEntity().getDynamicObject("activity").getLong("assessform.id");
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_confirm_sumareatpl");
            showParameter.setCustomParam("assessformId", assessFormId);
            showParameter.setCustomParam("actevalobj", this.getModel().getDataEntity().getLong("id"));
            showParameter.setCustomParam("permMap", this.getView().getFormShowParameter().getCustomParam("permMap"));
            showParameter.setCustomParam("evalflowins", String.valueOf(this.getModel().getDataEntity().getLong("evalflowins.id")));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置活动信息
        this.setActivityInfo();
        // 设置个人信息
        this.setPersonInfo();


        DynamicObject evalObj = this.getModel().getDataEntity();
        long assessFormId = this.getModel().getDataEntity().getDynamicObject("activity").getLong("assessform.id");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // The assessment form loaded here is the one passed to both the area and summary methods.
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        // 区域信息展示
        this.showAreaEvaluationView(assessformDy);

        // 设置综合区域信息
        this.showSumAreaView(assessformDy);

        // 是否显示审批记录
        this.getView().setVisible(this.isShowApprovalRecord(evalObj), new String[]{"flowinfoap"});

        // 页面Title，人员名称+确认结果详情页
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-确认结果详情页", "ConfirmEvalRecordEdit_0",
            "opmc-epa-formplugin", this.getModel().getDataEntity().getString("perffile.name"))));
    }

}
