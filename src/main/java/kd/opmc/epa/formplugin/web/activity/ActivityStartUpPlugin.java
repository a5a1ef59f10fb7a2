/*
 * Drives the start-up dialog for an assessment activity. Two clickable panels act as options and
 * set radiogroupfield to 2 or 1. The OK button first checks the current user's start permission on
 * epa_activity, then returns the activity id and chosen option to the parent and closes. Binding
 * shows the default message panel, and afterBindData fills in the period dates, switching to the
 * alternate panel when confirmupdate is true.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 启动弹窗中插件
 *
 */
public class ActivityStartUpPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener
{
    /**
     * The STARTUP_ONLY panel selects option 2 and STARTUP_AND_ADD selects option 1 in
     * radiogroupfield.
     */
    private static final String STARTUP_ONLY="flexpanelap31";
    private static final String STARTUP_AND_ADD="flexpanelap3";

    public static final String BTNOK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The panels are registered as click targets so that clicking a whole panel works like
        // picking its option.
        this.addClickListeners(new String[]{BTNOK,STARTUP_ONLY,STARTUP_AND_ADD});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Default panel visibility; setDateTips runs after binding and may reverse it.
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source=(Control)evt.getSource();
        // Keys are compared ignoring case.
        if (HRStringUtils.equalsIgnoreCase(STARTUP_ONLY, source.getKey())) {
            this.getModel().setValue("radiogroupfield", 2);
            this.getView().updateView("radiogroupfield");
        }else if(HRStringUtils.equalsIgnoreCase(STARTUP_AND_ADD, source.getKey())){
            this.getModel().setValue("radiogroupfield",1);
            this.getView().updateView("radiogroupfield");
        }else if(HRStringUtils.equalsIgnoreCase(BTNOK, source.getKey())){
            String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
            long currUserId = RequestContext.get().getCurrUserId();
            // Without the permission, an error naming the form caption is shown and the dialog
            // stays open, with nothing returned.
            boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "1//K7E3YE3D6");
            if (!hasPermission) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“启动”权限，请联系管理员。", "ActivityStartUpPlugin_0", "opmc-epa-formplugin", new Object[0]), caption));
                return;
            }
            Map<String, Object> result = new HashMap();
            // The caller's activity_id parameter is passed back as activityId, next to the radio
            // value currently chosen.
            result.put("activityId", this.getView().getFormShowParameter().getCustomParam("activity_id"));
            result.put("data",this.getModel().getValue("radiogroupfield"));
            //弹窗页面返回参数
            this.getView().returnDataToParent(result);
            //关闭弹框
            this.getView().close();
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setDateTips();
    }

    private void setDateTips() {
        String startDate = (String)this.getView().getFormShowParameter().getCustomParam("periodstartdate");
        String endDate = (String)this.getView().getFormShowParameter().getCustomParam("periodenddate");
        Boolean confirmUpdate = (Boolean)this.getView().getFormShowParameter().getCustomParam("confirmupdate");
        String content;
        // A missing confirmupdate parameter counts as false and keeps the default panel.
        if (confirmUpdate != null && confirmUpdate) {
            content = ResManager.loadKDString("启动后“考核周期起止日期”将不支持修改（起止日期：“{0}至{1}”），确定启动？", "ActivityStartUpPlugin_2", "opmc-epa-formplugin", new Object[]{startDate, endDate});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap11"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            // The alternate panel has its own label, datemessagenewline, separate from
            // datemessage.
            Label resultLab = (Label)this.getControl("datemessagenewline");
            resultLab.setText(content);
        } else {
            content = ResManager.loadKDString("启动后考核周期的起止日期“{0} 至 {1}”不支持修改。", "ActivityStartUpPlugin_1", "opmc-epa-formplugin", new Object[]{startDate, endDate});
            Label resultLab = (Label)this.getControl("datemessage");
            resultLab.setText(content);
        }

    }
}
