/*
 * Lists calculation results brought in by external import for one activity and opens the import
 * dialog. Most behaviour, including the delete guard and level-name mapping, comes from the parent
 * list plugin. This class replaces the filter so that only rows with the outer-import data source
 * appear. After the "importcalcitem" operation, it opens a modal import form seeded with the
 * activity, node index and current selection. When that form closes, it refreshes the list. It
 * also closes the parent view when the user confirms the "closeView" prompt, and turns off custom
 * sums.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;

public class MpImportResultList extends MpPlaningResultList {

    /**
     * This does not call the parent setFilter. It repeats the activity filter and adds the
     * data-source restriction itself, so changes to the parent filter do not reach this list.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // 1.根据不同的入口处理设置filter参数

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        QFilter activityFilter = new QFilter("epa_actevalobj.activity.id", QCP.equals, activityId)
                .and("datasource", QCP.equals , PerfSumDataSourceEnum.OUTER_IMPORT.getCode());
        event.getQFilters().add(activityFilter);
        // Newest rows appear first.
        event.setOrderBy("createtime desc");

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        switch (source.getOperateKey()) {
            case "importcalcitem":
                //导入计算项
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Long activity = (Long) formShowParameter.getCustomParam("activity");
                // The primary keys of the selected rows are passed on. An empty selection gives
                // "0" for isSelectedRow below, and a non-empty one gives "1".
                Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_mpcalcitemimport");
                // The import form is told which entity to import into and which entity to check
                // permissions against. These are two different form ids.
                showParameter.setCustomParam("formId","epa_mpcalcitem");
                showParameter.setCustomParam("RealPermissionEntityId", "epa_mpcalcitemquery");
                showParameter.setCustomParam("activity", activity);
                showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
                showParameter.setCustomParam("ServiceAppId", "epa");
                showParameter.setCustomParam("selectIds", selectIds);
                showParameter.setCustomParam("isSelectedRow", !ObjectUtils.isEmpty(selectIds) && selectIds.length>0?"1":"0");
                showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getCaption());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setHasRight(true);
                // The callback id "importcalcitem" must match the check in closedCallBack, or the
                // list will not refresh after the import.
                showParameter.setCloseCallBack(new CloseCallBack(this, "importcalcitem"));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            final MessageBoxResult result = messageBoxClosedEvent.getResult();
            // The parent view is closed only on a Yes result. sendFormAction then pushes that
            // close to the parent's client.
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // 设置是否可自定义合计
        args.setEnableCustomSum(Boolean.FALSE);
        super.setEnableCustomSum(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // Any close of the import dialog triggers a refresh, whatever the user did in it.
        if (HRStringUtils.equals(actionId, "importcalcitem")) {
            //导入计算项
            this.getView().invokeOperation("refresh");
        }
    }
}
