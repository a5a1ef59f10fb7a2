/*
 * Finishes the mobile confirmation-result detail page after its data is bound. It adjusts the
 * mobile area, runs the base binding, and shows activity and person details. It then loads the
 * activity's assessment form to decide which form-related areas appear, sets approval-record
 * visibility, and titles the page with the performance file name.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmEvalRecordBaseEdit;

public class ConfirmEvalRecordSumMpEdit extends ConfirmEvalRecordBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        MpInfoHelper.mpAreaHandle(this.getView());

        super.afterBindData(e);

        // 显示活动基本信息页面
        setActivityInfo();
        // 显示人员基本信息面板
        setPersonInfo();

        // 如果评估表存在评估表则显示评估表
        // 如果评估表不存在，则不展示
        long assessFormId = this.getModel().getDataEntity().getDynamicObject("activity").getLong("assessform.id");
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        // The form id comes from the activity's assessform reference on the bound record.
        DynamicObject assessFormDyn = APP_SERVICE.queryAssessForm(assessFormId);

        // This same form lookup result also drives the person-area and SOP/OLE display handling
        // below.
        this.personAreaTplHiddenWhileNoAssessForm(assessFormDyn);


        MpInfoHelper.setSopAndOle(getView(), assessFormDyn);

        DynamicObject evalObj = this.getModel().getDataEntity();

        // The approval panel is shown only when isShowApprovalRecord accepts this record.
        this.getView().setVisible(isShowApprovalRecord(evalObj), "flowinfoap");

        // The {0} placeholder in the localized title is filled with the record's perffile.name.
        this.getView().setFormTitle(new LocaleString(
                ResManager.loadKDString("“{0}”确认结果详情页", "ConfirmEvalRecordSumMpEdit_0", "opmc-epa-formplugin",
                        new Object[] { this.getModel().getDataEntity().getString("perffile.name") })));
    }

}
