/*
 * Drives a dialog for picking the people who formulate targets, either one person in the
 * "formulator" field or up to 100 in the "handlers" field, and sends the result back to the parent
 * form on confirm. Clicking either field never opens its own picker; beforeF7Select opens the
 * hidden depemp picker instead, and afterF7Select turns the chosen depemp records into platform
 * users, checks them and writes them back into the visible field. Every change to either field is
 * stored as a Base64-serialized list of user ids under the page cache key "allHandler".
 * afterDoOperation reads that cache entry together with the incoming ROW_DATA ids and returns both
 * to the parent.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * @Description 目标评估 - 设置制定人插件
 **/
public class TargetFormulateSetFormulatorPlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * 传递进来的目标制定个数
     */
    private static final String SELECTED_ROW = "SELECTED_ROW";


    /**
     * The two depemp pickers get both listeners, since their selections must be turned into users.
     * The visible "handlers" and "formulator" fields get only the before-select listener, so their
     * own picker can be cancelled and sent to a depemp picker.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        BasedataEdit handlerEdit = this.getView().getControl("handlers");
        BasedataEdit formulatorEdit = this.getView().getControl("formulator");

        BasedataEdit depempF7 = this.getView().getControl("depempf7");
        BasedataEdit mDepempF7 = this.getView().getControl("mdepempf7");

        depempF7.addAfterF7SelectListener(this);
        depempF7.addBeforeF7SelectListener(this);

        mDepempF7.addAfterF7SelectListener(this);
        mDepempF7.addBeforeF7SelectListener(this);

        handlerEdit.addBeforeF7SelectListener(this);
        formulatorEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Sets labels and field visibility, pre-fills the people of a single passed-in row, seeds the
     * "allHandler" cache and copies the row count into "count".
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 页面操作传递过来的key
        Object operateKey = formShowParameter.getCustomParam("operateKey");

        // The id is read from the parent view's own show parameter, so this tests the form that
        // opened the parent, not the parent itself.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();

        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();

        // Opened from "epa_formulateprocess": operateKey "addhandler" keeps the single
        // "formulator" field and hides "handlers", and any other key does the reverse. From
        // anywhere else only "handlers" stays visible.
        if ("epa_formulateprocess".equals(parentFormId)) {

            // 设置变更 - 是否可见
            this.getView().setVisible(false, HRStringUtils.equals((String) operateKey, "addhandler") ? "formulator" : "handlers");

            // 设置新增提示 - 增加“角色”名称
            if(HRStringUtils.equals((String) operateKey, "addhandler")){
                Label tips = this.getView().getControl("tips");

                String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("新增“角色”下的制定人。", "TargetFormulateSetFormulatorPlugin_4", "opmc-epa-formplugin"));

                tips.setText(msg);
            }


            String addLabel = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("选择新增的制定人", "TargetFormulateSetFormulatorPlugin_2", "opmc-epa-formplugin"));
            String adjustLabel = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("请选择修改后的制定人 。", "TargetFormulateSetFormulatorPlugin_3", "opmc-epa-formplugin"));

            // 初始化控件文案设置
            Label labelap = this.getView().getControl("labelap");
            labelap.setText(HRStringUtils.equals((String) operateKey, "addhandler") ? addLabel : adjustLabel);
        } else {

            Label tips = this.getView().getControl("tips");

            String msg = customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("“制定人”将以设置后的为准。", "TargetFormulateSetFormulatorPlugin_9", "opmc-epa-formplugin"));

            tips.setText(msg);


            // 隐藏单选制定人字段
            this.getView().setVisible(false, "formulator");
        }

        // 传入的选中行数据
        Object rowData = formShowParameter.getCustomParam("ROW_DATA");

        // ROW_DATA is read as a JSON array of ids, e.g. [1001] gives a one-element list.
        // Pre-filling only happens when exactly one row was passed, because several rows have no
        // common set of people to show.
        List<Long> formulateRoleIds = JSONObject.parseArray(JSONObject.toJSONString(rowData), Long.class);

        if (formulateRoleIds.size() == 1) {
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();

            List<DynamicObject> formulateList = actEvalObjManageApplicationService.getEvaluatoies(formulateRoleIds.get(0));

            if (CollectionUtils.isNotEmpty(formulateList)) {
                // 设置到页面中的处理人列表中
                // 设置到多选处理人字段
                DynamicObjectCollection cols = getModel().getDataEntity().getDynamicObjectCollection("handlers");

                DynamicObjectCollection handerCols = new DynamicObjectCollection();

                formulateList.forEach(eval -> {
                    // Each row is built on the field's own collection type and gets both the base
                    // data object and its id, which a multi base data value needs.
                    DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                    hander.set("fbasedataid", eval);
                    hander.set("fbasedataid_id", eval.getPkValue());
                    handerCols.add(hander);
                });

                getModel().setValue("handlers", handerCols);

                List<Long> allHandler = formulateList.stream().map(handler -> (Long) handler.getPkValue()).collect(Collectors.toList());

                // The cache is written here directly because it holds the pk values of the
                // pre-filled people, the same ids afterDoOperation will return if the user
                // confirms without changing anything.
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
            }
        }

        getModel().setValue("count", formShowParameter.getCustomParam(SELECTED_ROW));
    }

    /**
     * Confirm is refused when more than 100 handlers are set. Only "handlers" is checked;
     * "formulator" holds at most one person.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();

        if ("confirm".equals(source.getOperateKey())) {

            MulBasedataDynamicObjectCollection mulBasedata = (MulBasedataDynamicObjectCollection) this.getModel().getValue("handlers");

            if (mulBasedata != null && mulBasedata.size() > 100) {

                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();

                this.getView().showErrorNotification(customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("制定人个数最多为100，请重新选择。", "TargetFormulateSetFormulatorPlugin_5", "opmc-epa-formplugin")));

                args.setCancel(true);
            }
        }
    }

    /**
     * Keeps the "allHandler" cache equal to the current field value, as a list of user ids.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);

        String fieldKey = changedArgs.getProperty().getName();

        if (HRStringUtils.equals("handlers", fieldKey)) {
            MulBasedataDynamicObjectCollection handlers = (MulBasedataDynamicObjectCollection) changedArgs.getChangeSet()[0].getNewValue();
            // Ids come from "fbasedataid.id" of each multi base data row, e.g. two rows with users
            // 11 and 12 cache [11, 12].
            List<Long> allHandler = handlers.stream().map(handler -> handler.getLong("fbasedataid.id")).collect(Collectors.toList());
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(allHandler));
        } else if (HRStringUtils.equals("formulator", fieldKey)) {
            DynamicObject handler = (DynamicObject) changedArgs.getChangeSet()[0].getNewValue();

            // A cleared formulator stores an empty id list, so no earlier id is returned on confirm.
            if (ObjectUtils.isEmpty(handler)) {
                this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(Collections.emptyList()));
                return;
            }

            long handlerId = handler.getLong("id");
            this.getView().getPageCache().put("allHandler", SerializationUtils.serializeToBase64(Collections.singletonList(handlerId)));
        }
    }

    /**
     * Only a successful confirm returns data. The parent gets "handlers", the deserialized cached
     * id list, and "selectIds", the ids passed in as ROW_DATA.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();

        if ("confirm".equals(source.getOperateKey())) {

            if (args.getOperationResult().isSuccess()) {

                FormShowParameter formShowParameter = this.getView().getFormShowParameter();

                // 返回评估下选中数据id
                Object selectedRow = formShowParameter.getCustomParam("ROW_DATA");
                // Here ROW_DATA is parsed from its toString text, so the value must print as a
                // JSON array of numbers.
                List<Long> selectIds = JSONArray.parseArray(selectedRow.toString(), Long.class);

                Map<String, Object> returnData = new HashMap<>(16);
                String allHandler = this.getView().getPageCache().get("allHandler");
                returnData.put("handlers", SerializationUtils.deSerializeFromBase64(allHandler));
                returnData.put("selectIds", selectIds);

                this.getView().returnDataToParent(returnData);
            }
        }
    }

    /**
     * 处理人改变逻辑
     *
     * @param evt
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Converts the depemp records chosen in the hidden picker into platform users and writes
        // them into "handlers" (multi) or "formulator" (single). A failed check clears the target
        // field.
        String fieldKey = ((Control) evt.getSource()).getKey();

        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();

        if ("mdepempf7".equals(fieldKey)) {
            DynamicObjectCollection depemps = getModel().getDataEntity().getDynamicObjectCollection("mdepempf7");

            // More than 100 selections clear "handlers" instead of truncating the list.
            if (depemps.size() > 100) {
                // 处理人个数最多不可超过100人，请重新选择。
                this.getView().showTipNotification(ResManager.loadKDString("处理人个数最多为100，请重新选择。", "SetInterviewerEditPlugin_0", "opmc-epa-formplugin"));
                getModel().setValue("handlers", null);
            } else {
                List<Long> depempIds = depemps.stream().map(dy -> dy.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByDepempIds(depempIds);
                List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);

                // The first result with code "-1" shows its message, clears the field and stops,
                // so no partial list is ever written.
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        this.getModel().setValue("handlers", null);
                        return;
                    }
                }

                // Every user must have its own check result. E.g. 3 depemps resolved to 3 user ids
                // with 3 results fill the field, but 2 results for 3 ids, or no user ids at all,
                // show the invalid-account error.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    DynamicObjectCollection cols = getModel().getDataEntity().getDynamicObjectCollection("handlers");

                    DynamicObjectCollection handerCols = new DynamicObjectCollection();
                    userIds.forEach(eval -> {
                        DynamicObject hander = new DynamicObject(cols.getDynamicObjectType());
                        // Each user is loaded one by one as a "bos_user" record, so the field
                        // holds full user objects and not just ids.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(eval, "bos_user");
                        hander.set("fbasedataid", dynamicObject);
                        hander.set("fbasedataid_id", eval);
                        handerCols.add(hander);
                    });

                    getModel().setValue("handlers", handerCols);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("存在系统账号已失效的处理人，请重新选择。", "SetInterviewerEditPlugin_1", "opmc-epa-formplugin"));
                    getModel().setValue("handlers", null);
                }
            }
        } else if ("depempf7".equals(fieldKey)) {
            // Single pick: one depemp id is resolved, and only the first user id returned is used.
            DynamicObject depemps = getModel().getDataEntity().getDynamicObject("depempf7");
            long fbasedataid = depemps.getLong("id");

            List<Long> userIds = actEvalObjManageApplicationService.getUserIdsByDepempIds(Collections.singletonList(fbasedataid));
            List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);

            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue("formulator", null);
                    return;
                }
            }
            // The same count check as in the multi branch applies; an empty or partly checked
            // result clears "formulator".
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {

                DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(userIds.get(0), "bos_user");
                getModel().setValue("formulator", bosUser);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，请联系系统管理员。", "InterviewAdjHandlerPlugin_1", "opmc-epa-formplugin"));
                getModel().setValue("formulator", null);
            }
        }
    }

    /**
     * The real pickers of "handlers" and "formulator" are cancelled. The matching depemp field is
     * cleared first, so a new selection always reaches afterF7Select as a fresh value, and its
     * picker is opened by a programmatic click.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String fieldKey = evt.getProperty().getName();

        if ("handlers".equals(fieldKey)) {
            evt.setCancel(true);

            getModel().setValue("mdepempf7", null);

            BasedataEdit control = this.getView().getControl("mdepempf7");
            control.click();
        } else if ("formulator".equals(fieldKey)) {
            evt.setCancel(true);

            getModel().setValue("depempf7", null);

            BasedataEdit control = this.getView().getControl("depempf7");
            control.click();
        } else if ("depempf7".equals(fieldKey) || "mdepempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Both depemp pickers open with the custom parameter "showeffect" set to "0".
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
