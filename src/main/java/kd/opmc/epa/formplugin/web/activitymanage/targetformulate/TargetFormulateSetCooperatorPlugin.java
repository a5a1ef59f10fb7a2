/*
 * Runs a dialog where the user picks cooperators (the multi-value "handlers" field or the single
 * "formulator" field) for one or more selected tasks, then sends the chosen person ids back to the
 * page that opened it. beforeBindData sets the labels and field visibility from the parent view's
 * parent form id and the "operateKey" parameter. When exactly one task id arrives in ROW_DATA, it
 * also prefills "handlers". Picks on the person fields are sent to the matching "depemp" fields,
 * and afterF7Select turns those picks into checked user ids and writes both fields. The page cache
 * key "allHandler" holds a Base64-serialized list of person ids. beforeBindData and
 * propertyChanged keep it current, and afterDoOperation returns it with the task ids after a
 * successful "confirm".
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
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
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * One instance of this plugin serves as both the before- and after-F7 listener for four fields,
 * and each callback branches on the field key.
 */
public class TargetFormulateSetCooperatorPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener,
        AfterF7SelectListener {

    /**
     * Keys of the companion pickers that back "handlers" and "formulator"; getTargetField maps
     * each one to its person field.
     */
    private static final String HANDLERS_DEPEMP = "handlersdepemp";
    private static final String FORMULATOR_DEPEMP = "formulatordepemp";
    /**
     * Custom parameter that carries the number of selected tasks, shown in the "count" field.
     */
    private static final String SELECTED_ROW = "SELECTED_ROW";

    /**
     * The depemp fields need both listeners: the before hook sets a parameter on their picker, and
     * the after hook resolves the selection. The person fields also need both because their own
     * picker is always cancelled.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit handlerEdit = this.getView().getControl("handlers");
        BasedataEdit formulatorEdit = this.getView().getControl("formulator");
        handlerEdit.addAfterF7SelectListener(this);
        formulatorEdit.addAfterF7SelectListener(this);
        handlerEdit.addBeforeF7SelectListener(this);
        formulatorEdit.addBeforeF7SelectListener(this);
        BasedataEdit handlersDempEdit = this.getView().getControl(HANDLERS_DEPEMP);
        BasedataEdit formulatorDempEdit = this.getView().getControl(FORMULATOR_DEPEMP);
        handlersDempEdit.addBeforeF7SelectListener(this);
        handlersDempEdit.addAfterF7SelectListener(this);
        formulatorDempEdit.addBeforeF7SelectListener(this);
        formulatorDempEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operateKey = formShowParameter.getCustomParam("operateKey");
        // The form id checked here belongs to the parent view's parent, not to this dialog's
        // direct opener.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        // Under the formulation-process page, the tips text is set only for "setcooperator", and
        // labelap switches between the add and adjust prompts. From any other page, tips is always
        // set and labelap keeps its design-time text.
        if ("epa_formulateprocess".equals(parentFormId)) {
            this.getView().setVisible(false, "formulator");// 制定人看不见
            if (HRStringUtils.equals((String) operateKey, "setcooperator")) {
                Label tips = (Label) this.getView().getControl("tips");
                String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("设置协办人后，将发送任务消息给新的协办人。",
                        "TargetFormulateSetCooperatorPlugin_0", "opmc-epa-formplugin", new Object[0]));
                tips.setText(msg);
            }
            String addLabel = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("选择设置的协办人",
                    "TargetFormulateSetCooperatorPlugin_1", "opmc-epa-formplugin", new Object[0]));

            String adjustLabel = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("请选择协办人。",
                    "TargetFormulateSetCooperatorPlugin_2", "opmc-epa-formplugin", new Object[0]));
            Label labelap = (Label) this.getView().getControl("labelap");
            // With operateKey "setcooperator", labelap shows the "select cooperator to set" text;
            // any other key shows the "please select cooperator" text.
            labelap.setText(HRStringUtils.equals((String) operateKey, "setcooperator") ? addLabel : adjustLabel);
        } else {
            Label tips = (Label) this.getView().getControl("tips");
            String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("设置协办人后，将发送任务消息给新的协办人。",
                    "TargetFormulateSetCooperatorPlugin_0", "opmc-epa-formplugin", new Object[0]));
            tips.setText(msg);
            this.getView().setVisible(false, "formulator");// 制定人看不见
        }

        // 已经选择的数据
        Object rowData = formShowParameter.getCustomParam("ROW_DATA");
        // ROW_DATA is converted to JSON and parsed back, so the list of Long ids comes out the
        // same however the parameter was stored. For example, [101, 102] gives two ids and skips
        // the prefill, while [101] loads that task's evaluators.
        List<Long> formulateRoleIds = JSONObject.parseArray(JSONObject.toJSONString(rowData), Long.class);
        if (formulateRoleIds.size() == 1) {
            ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                    new ActEvalObjManageApplicationService();
            List<DynamicObject> formulateList = actEvalObjManageApplicationService.getEvaluatoies(formulateRoleIds.get(0));
            if (CollectionUtils.isNotEmpty(formulateList)) {
                // cols is used only to supply the row type for the new entries; that type comes
                // from "handlers". The built
                // collection is always written to "handlers".
                DynamicObjectCollection cols = this.getModel().getDataEntity().getDynamicObjectCollection(
                        "handlers");
                DynamicObjectCollection handerCols = new DynamicObjectCollection();
                formulateList.forEach(eval -> {
                    // Each row wraps the evaluator object in fbasedataid and also stores its
                    // primary key in fbasedataid_id, matching the shape of a multi-basedata row.
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });
                this.getModel().setValue("handlers", handerCols);
                // 存储所有处理人
                List<Long> allHandler =
                        formulateList.stream().map(handler -> (Long) handler.getPkValue()).collect(Collectors.toList());
                // The cache is seeded here so that a confirm without any edit still returns the
                // prefilled person ids.
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
            }
        }
        // 选择了多少个任务
        this.getModel().setValue("count", formShowParameter.getCustomParam(SELECTED_ROW));
    }

    /**
     * Returns the result of the permission check and shows an error notification when it fails.
     * Only the "confirm" branch of beforeDoOperation calls it.
     */
    private boolean checkActivityPermission() {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (isPass == false) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                            "TargetFormulateSetCooperatorPlugin_5", "opmc-epa-formplugin", new Object[0]));
        }
        return isPass;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // Only "confirm" is gated here. The permission check runs first, so the size limit is
        // never checked for a user who fails it.
        if ("confirm".equals(source.getOperateKey())) {
            // 先校验权限
            if (!checkActivityPermission()) {
                args.setCancel(true);
                return;
            }
            MulBasedataDynamicObjectCollection mulBasedata =
                    (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");
            if (mulBasedata != null) {
                // A limit of 100: 100 handlers pass, 101 cancel the operation. A null field value
                // skips the check.
                if (mulBasedata.size() > 100) {
                    CustomTerminologyDomainService customTerminologyDomainService =
                            new CustomTerminologyDomainService();
                    this.getView()
                            .showErrorNotification(customTerminologyDomainService
                                    .getCusTerminology(ResManager.loadKDString("协办人个数最多为100，请重试选择。",
                                            "TargetFormulateSetCooperatorPlugin_3", "opmc-epa-formplugin", new Object[0])));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 属性改变事件
     *
     * @param changedArgs 属性参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);

        // For "handlers", the cache is rebuilt from each row's fbasedataid.id; only the first
        // entry of the change set is read. For "formulator", the cache becomes a one-element list
        // holding that person's id.
        String fieldKey = changedArgs.getProperty().getName();
        if (HRStringUtils.equals("handlers", fieldKey)) {
            MulBasedataDynamicObjectCollection handlers =
                    (MulBasedataDynamicObjectCollection) changedArgs.getChangeSet()[0].getNewValue();
            List<Long> allHandler = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
        } else if (HRStringUtils.equals("formulator", fieldKey)) {
            DynamicObject handler = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();
            if (ObjectUtils.isEmpty(handler)) {
                // Clearing the formulator leaves the earlier cache value in place, so a confirm
                // would still return the previous ids.
                return;
            }
            long handlerId = handler.getLong("id");
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(Collections.singletonList(handlerId)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if ("confirm".equals(source.getOperateKey())) {
            // Nothing is returned unless the operation succeeded. ROW_DATA is parsed again here
            // through toString() rather than the JSON conversion used in beforeBindData.
            if (args.getOperationResult().isSuccess()) {
                // 选中的行
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
                List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);
                Map<String, Object> returnData = new HashMap<>(16);
                // 返回所有handler
                String allHandler = (String) this.getView().getPageCache().get("allHandler");
                returnData.put("handlers", SerializationUtils.deSerializeFromBase64(allHandler));
                returnData.put("selectIds", selectIds);
                this.getView().returnDataToParent(returnData);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // This is the number of rows picked in the list dialog, checked against the limit in
        // setDepemps.
        int size = evt.getListSelectedRowCollection().size();
        String fieldKey = ((Control) evt.getSource()).getKey();
        // Only the depemp pickers reach this point, because beforeF7Select cancels the person
        // fields' own pickers.
        if (HANDLERS_DEPEMP.equals(fieldKey) || FORMULATOR_DEPEMP.equals(fieldKey)) {
            setDepemps(size, fieldKey);
        }
    }

    /**
     * If more than 100 rows are picked, it shows an error and clicks the matching person field so
     * the user can choose again. Otherwise it reads the depemp values already in the model, maps
     * them to user ids, verifies those ids, and writes the results.
     */
    private void setDepemps(int size, String fieldKey) {
        if (size > 100) {
            CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
            this.getView().showErrorNotification(customTerminologyDomainService
                    .getCusTerminology(ResManager.loadKDString("协办人个数最多为100，请重试选择。",
                            "TargetFormulateSetCooperatorPlugin_3", "opmc-epa-formplugin", new Object[0])));
            BasedataEdit basedataEdit = this.getControl(getTargetField(fieldKey));
            basedataEdit.click();
        } else {
            DynamicObjectCollection depemp = (DynamicObjectCollection) this.getModel().getValue(fieldKey);
            ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                    new ActEvalObjManageApplicationService();
            List<Long> depempIdList = depemp.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByDepempIds(depempIdList);
            List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
            // The first result with code "-1" stops processing. Its message is shown, and both the
            // depemp field and its person field are cleared.
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue(fieldKey, null);
                    this.getModel().setValue(getTargetField(fieldKey), null);
                    return;
                }
            }
            // Values are written only when there is at least one user id and one verification
            // result per id. For example, 3 ids with 3 results fills the person field with the
            // user ids and rewrites the depemp field with the same depemp ids. 3 ids with 2
            // results shows the disabled-account error and leaves both fields unchanged.
            if (CollectionUtils.isNotEmpty(userIds)
                    && userIds.size() == flowCommonResultBos.size()) {
                this.getModel().setValue(getTargetField(fieldKey), userIds.toArray());
                this.getModel().setValue(fieldKey, depempIdList.toArray());
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "TargetFormulateSetCooperatorPlugin_4", "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * "handlersdepemp" maps to "handlers"; any other key, including "formulatordepemp", maps to
     * "formulator".
     */
    private String getTargetField(String fieldKey) {
        String optField = "formulator";
        if (HANDLERS_DEPEMP.equals(fieldKey)) {
            optField = "handlers";
        }
        return optField;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Choosing a person is always routed through a depemp picker: the person field's own
        // picker is cancelled and its depemp control is clicked. The depemp pickers receive a
        // "showeffect" parameter of "0".
        String fieldKey = evt.getProperty().getName();
        if ("handlers".equals(fieldKey)) {
            evt.setCancel(true);
            BasedataEdit control = this.getView().getControl("handlersdepemp");
            control.click();
        } else if ("formulator".equals(fieldKey)) {
            evt.setCancel(true);
            BasedataEdit control = this.getView().getControl("formulatordepemp");
            control.click();
        } else if (HANDLERS_DEPEMP.equals(fieldKey) || FORMULATOR_DEPEMP.equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
