/*
 * Drives a dialog for choosing interview-task handlers. At bind time it shows either the
 * multi-select handlers field or the single formulator field, and fills the tip and count labels
 * from custom parameters. On a successful confirm it hands the chosen user and the task ids back
 * to the parent view. The formulator field is never picked directly: its selector is cancelled and
 * redirected to the simdepempf7 person selector, whose pick is mapped to a system user account and
 * validated before being written into formulator. Every operation and selector first passes the
 * interview-process permission check.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

public class InterviewAdjHandlerPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Custom parameter key holding the number of selected tasks; its value is inserted into the
     * label text.
     */
    private static final String SELECTED_ROW = "SELECTED_ROW";

    /**
     * 注册事件
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        //处理人
        BasedataEdit handlerEdit = (BasedataEdit) this.getView().getControl("handlers");
        //处理人（用户）
        BasedataEdit formulatorEdit = (BasedataEdit) this.getView().getControl("formulator");
        //人员选择
        BasedataEdit depempF7 = (BasedataEdit) this.getView().getControl("simdepempf7");
        //事件监听
        depempF7.addAfterF7SelectListener(this);
        depempF7.addBeforeF7SelectListener(this);
        handlerEdit.addBeforeF7SelectListener(this);
        formulatorEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 触发绑定前
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operateKey = formShowParameter.getCustomParam("operateKey");
        // The branch uses the form id that opened the parent view, not the parent's own id, so the
        // dialog's layout depends on where its caller was launched from.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        if ("epa_interprocess".equals(parentFormId)) {
            // With "addhandler" formulator is hidden and handlers stays visible; any other operate
            // key hides handlers and leaves formulator for a single replacement handler.
            this.getView().setVisible(false, HRStringUtils.equals((String) operateKey, "addhandler")
                    ? "formulator" : "handlers");
            if (HRStringUtils.equals((String) operateKey, "addhandler")) {
                Label tips = this.getView().getControl("tips");
                String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("新增“角色”下的处理人。", "InterviewAdjHandlerPlugin_0", "opmc-epa-formplugin", new Object[0]));
                tips.setText(msg);
            }
            // Both texts are built before one is chosen, so SELECTED_ROW must be present, since
            // toString is called on it twice; a value of 3 gives the text for three selected
            // tasks.
            String addLabel = ResManager.loadKDString("已选择{0}个面谈任务，选择新增的处理人：", "InterviewAdjHandlerPlugin_6", "opmc-epa-formplugin", new Object[]{formShowParameter.getCustomParam(SELECTED_ROW).toString()});
            String adjustLabel = ResManager.loadKDString("已选择{0}个面谈任务，请选择修改后的处理人。", "InterviewAdjHandlerPlugin_7", "opmc-epa-formplugin", new Object[]{formShowParameter.getCustomParam(SELECTED_ROW).toString()});
            Label labelAp = this.getView().getControl("labelap");
            labelAp.setText(HRStringUtils.equals((String) operateKey, "addhandler") ? addLabel : adjustLabel);
        } else {
            Label tips = this.getView().getControl("tips");
            String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("处理人将以设置后的为准。", "InterviewAdjHandlerPlugin_3", "opmc-epa-formplugin", new Object[0]));
            tips.setText(msg);
            // Outside the interview-process context only the handlers field is left visible.
            this.getView().setVisible(false, new String[]{"formulator"});
        }
    }

    /**
     * 操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The permission check comes first, so a failing user cancels every operation before any
        // count check runs.
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            args.setCancel(true);
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            // More than 100 handlers cancels confirm with a message; a null value or up to 100
            // entries passes, while 101 entries is rejected.
            MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");
            if (mulBasedata != null && mulBasedata.size() > 100) {
                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                this.getView().showErrorNotification(customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("处理人个数最多为100，请重新选择。", "InterviewAdjHandlerPlugin_4", "opmc-epa-formplugin", new Object[0])));
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // Only a successful confirm returns data; a failed one sends nothing to the parent.
        if ("confirm".equals(source.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                DynamicObject cols = this.getModel().getDataEntity().getDynamicObject("formulator");
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
                // ROW_DATA must be a JSON array of numbers; for example "[101,102]" becomes the
                // list 101, 102.
                List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
                Map<String, Object> returnData = new HashMap<String, Object>(16);
                // The returned handler is a one-element list taken from formulator when it is
                // filled, otherwise the ids from the multi-select handlers field.
                List<Long> handlerIds = new ArrayList<Long>();
                if (cols != null) {
                    handlerIds.add(cols.getLong("id"));
                } else {
                    MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");
                    if (mulBasedata != null) {
                        for (DynamicObject handler : mulBasedata) {
                            handlerIds.add(handler.getLong("fbasedataid_id"));
                        }
                    }
                }
                returnData.put("handlers", handlerIds);
                returnData.put("selectIds", selectIds);
                this.getView().returnDataToParent(returnData);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            // Without permission the pick is ignored and formulator keeps its previous value.
            return;
        }
        // The number of rows picked in the selector; more than 100 is rejected before any user
        // lookup.
        int size = evt.getListSelectedRowCollection().size();
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("simdepempf7".equals(fieldKey)) {
            // The single person now bound to simdepempf7, whose id drives the account lookup.
            DynamicObject depemps = this.getModel().getDataEntity().getDynamicObject("simdepempf7");
            if (size > 100) {
                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                this.getView().showErrorNotification(customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("处理人个数最多为100，请重新选择。", "InterviewAdjHandlerPlugin_4", "opmc-epa-formplugin", new Object[0])));
                this.getModel().setValue("formulator", null);
            } else {
                //根据员工信息获取账号id
                long fbasedataid = depemps.getLong("id");
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // Maps the chosen person to the ids of their system user accounts.
                List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByDepempIds(Collections.singletonList(fbasedataid));
                //系统账号是否有效校验
                List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    //存在状态为异常的情况
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("formulator", null);
                        return;
                    }
                }
                // formulator is set only when at least one user id was found and every id got a
                // validation result; two ids with one result fall to the error branch. Only the
                // first user id is loaded.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    //根据账号id获取账号对象
                    DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(userIds.get(0), "bos_user");
                    this.getModel().setValue("formulator", bosUser);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "InterviewAdjHandlerPlugin_5", "opmc-epa-formplugin", new Object[0]));
                    this.getModel().setValue("formulator", null);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!InterViewObjUtils.checkInterViewProcessPermission(this.getView())) {
            // Without permission the selector never opens.
            evt.setCancel(true);
            return;
        }
        String fieldKey = evt.getProperty().getName();
        if ("formulator".equals(fieldKey)) {
            // The formulator selector is cancelled, simdepempf7 is cleared so the next pick starts
            // empty, and the person selector is opened by a click; that pick then fills formulator
            // through afterF7Select.
            evt.setCancel(true);
            this.getModel().setValue("simdepempf7", null);
            BasedataEdit control = this.getView().getControl("simdepempf7");
            control.click();
        } else if ("simdepempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Sets the showeffect custom parameter to "0" on the person selector's show parameters
            // before it opens.
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
