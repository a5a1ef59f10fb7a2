/*
 * Drives a dialog that picks cooperators for the selected rows and hands the chosen user IDs back
 * to the opening form. The handlers field is never picked directly. beforeF7Select cancels its
 * lookup, clears depempf7 and opens the depempf7 lookup instead. afterF7Select then maps the
 * depempf7 entries to user IDs, checks them with verifyUserIsValid and writes them into handlers.
 * The handler ID list is Base64-serialized into the page cache under allHandler, both when a
 * single row preloads its handlers and on every handlers change. On a successful confirm,
 * afterDoOperation returns that cached list with the row IDs, and a limit of 100 handlers is
 * enforced both while picking and before confirm.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * Acts as its own F7 listener for two fields, so both F7 callbacks branch on the field key to tell
 * handlers and depempf7 apart.
 */
public class EvalSetCooperatorPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /** 已选行数 */
    private static final String SELECTED_ROW = "SELECTED_ROW";

    /** 部门人员 */
    private static final String DEPEMPF7 = "depempf7";

    /**
     * Registers for both F7 events on both fields, although afterF7Select acts only on depempf7
     * and beforeF7Select handles both keys.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit handlerEdit = (BasedataEdit) this.getView().getControl("handlers");
        handlerEdit.addBeforeF7SelectListener(this);
        handlerEdit.addAfterF7SelectListener(this);
        BasedataEdit depempF7 = (BasedataEdit) this.getView().getControl("depempf7");
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);

    }

    /**
     * 加载数据
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object operateKey = formShowParameter.getCustomParam("operateKey");
        // The formulator control is hidden on every opening, whatever operateKey is.
        getView().setVisible(false, new String[]{"formulator"});
        CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
        // The tips label text is replaced only when the dialog was opened with operateKey
        // setcooperator; any other key leaves the designed text.
        if (HRStringUtils.equals((String) operateKey, "setcooperator")) {
            Label tips = (Label) this.getView().getControl("tips");
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("设置协办人后，将发送评估任务消息给协办人。", "EvalSetCooperatorPlugin_0", "opmc-epa-formplugin"));
            tips.setText(msg);
        }

        // 加载参数
        String adjustLabel = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("请选择设置的协办人：", "TargetFormulateSetCooperatorPlugin_6", "opmc-epa-formplugin"));
        Label labelap = (Label) this.getView().getControl("labelap");
        labelap.setText(adjustLabel);
        Object rowData = formShowParameter.getCustomParam("ROW_DATA");
        // Round-trips ROW_DATA through JSON to get a List<Long> whatever element types the caller
        // stored; for example, a list holding 1001 and 1002 yields [1001L, 1002L].
        List<Long> formulateRoleIds = JSONObject.parseArray(JSONObject.toJSONString(rowData), Long.class);
        // Existing handlers are preloaded only when exactly one row is selected; with several rows
        // the field starts empty and allHandler is not written here.
        if (formulateRoleIds.size() == 1) {
            ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
            List<DynamicObject> formulateList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatoies(formulateRoleIds.get(0));
            if (CollectionUtils.isNotEmpty(formulateList)) {
                // The current collection is read only for its element type, so the new entries
                // built below match the multi-base-data row type.
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection("handlers");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                formulateList.forEach(eval -> {
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    // Each row carries both the base-data object under fbasedataid and its primary
                    // key under fbasedataid_id.
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                this.getModel().setValue("handlers", handerCols);
                List<Long> allHandler = formulateList.stream().map(handler -> (Long) handler.getPkValue()).collect(Collectors.toList());
                // The cache is written directly here so that allHandler already holds the
                // preloaded IDs before the user changes anything.
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
            }
        }

        // 加载已选的行数
        this.getModel().setValue("count", formShowParameter.getCustomParam(SELECTED_ROW));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");
            // Confirm is cancelled only when more than 100 handlers are set; exactly 100 passes.
            if (mulBasedata != null && mulBasedata.size() > 100) {

                String errorNotificationTxt = ResManager.loadKDString("协办人个数最多为100，请重试选择。", "EvalSetCooperatorPlugin_2", "opmc-epa-formplugin");
                CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
                String errorNotification = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorNotificationTxt);
                getView().showErrorNotification(errorNotification);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String fieldKey = changedArgs.getProperty().getName();

        if (HRStringUtils.equals("handlers", fieldKey)) {
            // The new value of the first change-set entry is cast to the multi-base-data
            // collection, and the cached list is rebuilt from it, overwriting the previous
            // allHandler.
            MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection) changedArgs.getChangeSet()[0].getNewValue();
            List<Long> allHandler = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
        }
    }

    /**
     * 成功后返回所选协办人和行数据
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
                // ROW_DATA is parsed again from its string form, so the returned selectIds are the
                // rows the dialog was opened with.
                List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
                Map<String, Object> returnData = new HashMap<>(16);
                String allHandler = getView().getPageCache().get("allHandler");
                // If allHandler was never cached (no single-row preload and no handlers change),
                // nothing is returned to the parent.
                if (HRStringUtils.isEmpty(allHandler)) {
                    return;
                }
                // The parent receives the deserialized handler ID list under handlers and the row
                // IDs under selectIds.
                returnData.put("handlers", SerializationUtils.deSerializeFromBase64(allHandler));
                returnData.put("selectIds", selectIds);
                getView().returnDataToParent(returnData);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        int size = evt.getListSelectedRowCollection().size();
        String fieldKey = ((Control) evt.getSource()).getKey();

        if (DEPEMPF7.equals(fieldKey)) {
            // With more than 100 picks the error is shown and handlers is clicked, which
            // beforeF7Select turns into a freshly cleared depempf7 lookup so the user picks again.
            if (size > 100) {

                String errorNotificationTxt = ResManager.loadKDString("协办人个数最多为100，请重试选择。", "EvalSetCooperatorPlugin_2", "opmc-epa-formplugin");
                CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
                String errorNotification = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorNotificationTxt);
                getView().showErrorNotification(errorNotification);
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl("handlers");
                basedataEdit.click();

            } else {
                // Reads the model value of depempf7, not the event rows, so the IDs come from what
                // the lookup wrote into the field.
                DynamicObjectCollection depemp = (DynamicObjectCollection) this.getModel().getValue("depempf7");

                ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
                List<Long> depempIdList = (List<Long>) depemp.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());
                // 根据部门人员取操作人员
                List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(depempIdList);
                // The first result with code "-1" shows its message, clears handlers and ends the
                // method, leaving any later results unchecked.
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("handlers", null);
                        return;
                    }
                }
                // Handlers are set only when there is at least one user and the result count
                // equals the user count. For example, 2 users with 2 results sets 2 handlers,
                // while 3 users with 2 results, or no users at all, shows the disabled-account
                // error and leaves handlers unchanged.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    // 赋值给协办人
                    this.getModel().setValue("handlers", userIds.toArray());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。",
                            "EvalSetCooperatorPlugin_3", "opmc-epa-formplugin"));
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Opening the handlers lookup is always cancelled, and depempf7 is cleared before its own
        // lookup opens so that afterF7Select reads only the new pick.
        if ("handlers".equals(fieldKey)) {
            evt.setCancel(true);
            getModel().setValue("depempf7", null);
            BasedataEdit control = (BasedataEdit) this.getView().getControl("depempf7");
            control.click();
        } else if (DEPEMPF7.equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Every depempf7 lookup is opened with the custom parameter showeffect set to "0".
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
