/*
 * Shows a calibration group's details in a read-only popup and offers an edit button that opens
 * the full group bill. Both afterBindData and beforeDoOperation read the group id from the parent
 * view's page cache under "cache_calibgroup_id", so the parent must store it as a numeric string
 * before this form binds or runs an operation. afterBindData loads the group, hides the edit
 * button for groups that are calibrating or completed, and then points the calibgroup field at the
 * group so the listed fields can be redrawn. beforeDoOperation reloads the group to get its
 * activity id and passes that id to the editing form.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;

public class CalibGroupTipsEdit extends HRDataBaseEdit {


    /**
     * Field keys of this form; the ones used in afterBindData are redrawn after the calibgroup
     * reference is set.
     */
    private static final String NAME = "name"; //校准组名称
    private static final String NUMBER = "number"; //编码
    private static final String DATERANGE = "daterange"; //周期范围
    private static final String DESCRIPTION = "description"; //备注
    private static final String CALIBWAY = "calibway"; //启动方式
    private static final String PERFLEVEL = "perflevel"; //绩效等级体系
    private static final String STARTDATE = "startdate"; //校准开始时间
    private static final String ENDDATE = "enddate"; //校准结束时间

    private static final String EMPTY = "-";

    /***
     * 组按钮：编辑
     */
    private static final String EDIT = "edit";


    private static final String TILDE = "~";

    /***
     * 组
     */
    private static final String CALIBGROUP = "calibgroup";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button key "edit" is also the operate key that beforeDoOperation checks.
        addClickListeners(EDIT);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The show parameter is forced to VIEW on every bind, so this popup never becomes editable
        // itself; editing happens in the separate form opened by beforeDoOperation.
        this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW); //设置弹窗单据为查看状态

        IFormView parentView = this.getView().getParentView();
        String calibGroupIdStr = (String) parentView.getPageCache().get("cache_calibgroup_id");
        // With no cached id nothing is loaded, and the fields and edit button stay as first bound.
        if (!HRStringUtils.isEmpty(calibGroupIdStr)){
            // A non-numeric cached value makes parseLong throw.
            Long calibGroupId = Long.parseLong(calibGroupIdStr);
            CalibGroupObjApplicationService APP_SERVICE = new CalibGroupObjApplicationService();
            DynamicObject calibGroup = APP_SERVICE.loadCalibGroup(calibGroupId);

            //数据状态
            String dataStatus = calibGroup == null ? null : calibGroup.getString("datastatus");
            // Only CALIBING and COMPLETED hide the button; every other status, including an
            // unknown one, leaves it shown.
            if (HRStringUtils.equals(dataStatus, CalibGroupDataStatusEnum.CALIBING.getValue()) ||
                    HRStringUtils.equals(dataStatus, CalibGroupDataStatusEnum.COMPLETED.getValue())) {
                //待校准可以编辑，其它状态隐藏
                this.getView().setVisible(Boolean.FALSE, EDIT);
            }

            if (calibGroup != null) {
                // Setting the reference first means the updateView calls below push the values
                // that follow from the newly set group to the client.
                this.getModel().setValue(CALIBGROUP, calibGroupId);

                this.getView().updateView(NAME);
                this.getView().updateView(NUMBER);
                this.getView().updateView(STARTDATE);
                this.getView().updateView(ENDDATE);
                this.getView().updateView(DESCRIPTION);
                this.getView().updateView(CALIBWAY);
                this.getView().updateView(PERFLEVEL);
            }

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView parentView = this.getView().getParentView();
        String calibGroupIdStr = (String) parentView.getPageCache().get("cache_calibgroup_id");
        Long calibGroupId = Long.parseLong(calibGroupIdStr);

        CalibGroupObjApplicationService APP_SERVICE = new CalibGroupObjApplicationService();
        // The group is loaded before the operate key is checked, so every operation on this form
        // reads the cache and queries the group.
        DynamicObject calibGroup = APP_SERVICE.loadCalibGroup(calibGroupId);

        // The activity id comes through the group's calibactivity reference and is passed on as a
        // string custom parameter.
        long calibActivityId = calibGroup.getLong("calibactivity.id");

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals(operateKey, EDIT)) { //点击编辑，进入编辑状态
            BillShowParameter showParameter = new BillShowParameter();

            //组单据标识
            showParameter.setFormId("epa_calibgroup");
            //组单据id
            showParameter.setPkId(calibGroupId);
            //在主页面新页签打开
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //单据显示状态
            showParameter.setStatus(OperationStatus.EDIT);
            //设置校准任务id自定义参数
            showParameter.setCustomParam("calibActivityId",String.valueOf(calibActivityId));
            // The bill opens on a new main tab in EDIT status with the group id as its primary
            // key.
            this.getView().showForm(showParameter); //展示组管理单据
        }
    }
}
