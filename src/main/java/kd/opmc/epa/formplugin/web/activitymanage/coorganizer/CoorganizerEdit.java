/*
 * Runs the edit form of a coorganizer record. The coorganizer and authorized fields are never
 * picked directly: their pickers are cancelled and redirected to the depemp and authdepemp
 * pickers. After a pick, the chosen depemp ids are turned into user ids, checked for validity and
 * written back into the user fields together with the depemp fields. A new record takes its
 * activity from the parent view's page cache, and a successful save refreshes the parent list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.coorganizer;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * @Description:  协办人单据编辑插件
 */
public class CoorganizerEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Keys of the four form fields the listeners tell apart.
     */
    private static final String DEPEMP = "depemp";
    private static final String COORGANIZER = "coorganizer";
    private static final String AUTHORIZED = "authorized";
    private static final String AUTHDEPEMP = "authdepemp";
    /**
     * A single tip service instance is shared by all plugin instances.
     */
    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        // Before and after listeners go on all four pickers. The redirect needs the user fields'
        // before events, and the write-back needs the depemp fields' after events.
        super.registerListener(e);
        BasedataEdit coorganizerEdit = this.getView().getControl(COORGANIZER);
        BasedataEdit authorizedEdit = this.getView().getControl(AUTHORIZED);
        coorganizerEdit.addBeforeF7SelectListener(this);
        coorganizerEdit.addAfterF7SelectListener(this);
        authorizedEdit.addBeforeF7SelectListener(this);
        authorizedEdit.addAfterF7SelectListener(this);
        //协办人员部门
        BasedataEdit depempF7 = this.getView().getControl(DEPEMP);
        BasedataEdit authDepempF7 = this.getView().getControl(AUTHDEPEMP);
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        authDepempF7.addBeforeF7SelectListener(this);
        authDepempF7.addAfterF7SelectListener(this);
    }
    /**
     * @Description:  初始化所属活动
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form must be opened from a parent whose page cache holds "activity.id", because
        // Long.parseLong throws on null or non-numeric text.
        String activityIdStr = this.getView().getParentView().getPageCache().get("activity.id");
        Long activityId = Long.parseLong(activityIdStr);
        this.getModel().setValue("activity", activityId);
    }
    /**
     * @Description 初始化页面校验提示文字
     */
    @Override
    public  void afterBindData(EventObject e){
        super.afterBindData(e);
        // 初始化页面校验提示文字
        initTips();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Only the save operation triggers any action, and other keys fall through to the
            // default.
            case "save":
                IFormView parentView = this.getView().getParentView();

                // 判断上级页面（即列表）是否为空，为空则不执行刷新
                if (!ObjectUtils.isEmpty(parentView)) {
                    // 刷新数据
                    parentView.invokeOperation("refresh");
                    // 将上级页面的动作推送到前端
                    this.getView().sendFormAction(parentView);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @Description 初始化页面校验提示文字
     */
    private void initTips() {
        setTips("period", this.getModel().getDataEntity());
    }

    /**
     * @Description 根据字段类型设置对应的提示文本
     * @param key 字段标识
     * @param dynamicObject 实体对象
     */
    private void setTips(String key, DynamicObject dynamicObject) {
        // Only the first returned tip is shown, and a blank tip leaves the field's metadata
        // unchanged.
        List<String> limitTips = IHRCS_TIP_SERVICE.getTips("epa_cooporganizer", key, dynamicObject);
        String tipContent = "";
        if (!ObjectUtils.isEmpty(limitTips)) {
            // 获取提示信息
            tipContent = limitTips.get(0);

            if (StringUtils.isNotBlank(tipContent)) {
                //展示限制提示
                Map<String, Object> props = new HashMap<>(16);
                Tips tips = new Tips();
                tips.setType("text");
                tips.setContent(new LocaleString(tipContent));
                props.put("tips", tips);
                this.getView().updateControlMetadata(key, props);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        int size = evt.getListSelectedRowCollection().size();
        String fieldKey = ((Control)evt.getSource()).getKey();
        if(DEPEMP.equals(fieldKey)){
            //部门属性
            if(size>100){
                String errorNotificationTxt = ResManager.loadKDString("协办人个数最多为100，请重试选择。", "CoorganizerEdit_0", "opmc-epa-formplugin", new Object[0]);
                CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = new CustomTerminologyDomainService();
                String errorNotification = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorNotificationTxt);
                this.getView().showErrorNotification(errorNotification);
                BasedataEdit basedataEdit = (BasedataEdit) getControl(COORGANIZER);
                basedataEdit.click();
            }else {
                // The picked rows are read back from the multi-valued depemp field, each row's
                // "fbasedataid.id" being the referenced depemp id.
                DynamicObjectCollection depemp = (DynamicObjectCollection) getModel().getValue(DEPEMP);
                ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
                List<Long> depempIdList = depemp.stream().map(obj -> obj.getLong("fbasedataid.id")).collect(Collectors.toList());
                List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(depempIdList);
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    // The first result with code "-1" shows its message, clears both fields and
                    // stops further checks.
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        getModel().setValue(COORGANIZER, null);
                        getModel().setValue(DEPEMP, null);
                        return;
                    }
                }
                // Values are written only when every user id got a result. Example: 3 user ids
                // with 2 results, or no user ids at all, show the disabled-account error and leave
                // the fields as they are.
                if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                    // Depemp is rewritten together with coorganizer, so both multi-valued fields
                    // hold the same selection.
                    getModel().setValue(COORGANIZER,userIds.toArray());
                    getModel().setValue(DEPEMP, depempIdList.toArray());
                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "CoorganizerEdit_1", "opmc-epa-formplugin", new Object[0]));
                }
            }
        }else if(AUTHDEPEMP.equals(fieldKey)){
            //授权人的数量只能为1
            DynamicObject depemp = (DynamicObject) getModel().getValue(AUTHDEPEMP);
            ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
            long depempId= depemp.getLong("id");
            List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(Collections.singletonList(depempId));
            List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    getModel().setValue(AUTHORIZED, null);
                    getModel().setValue(AUTHDEPEMP, null);
                    return;
                }
            }
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                // Only the first user id is kept, even if the depemp maps to several.
                getModel().setValue(AUTHORIZED,userIds.get(0));
                getModel().setValue(AUTHDEPEMP,depempId);
            }else {
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。", "CoorganizerEdit_1", "opmc-epa-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if(COORGANIZER.equals(fieldKey)){
            // Cancelling and opening the depemp picker means the user field is only ever filled by
            // afterF7Select.
            evt.setCancel(true);
            BasedataEdit control = (BasedataEdit) this.getView().getControl(DEPEMP);
            control.click();
        }else if(AUTHORIZED.equals(fieldKey)){
            evt.setCancel(true);
            BasedataEdit control = (BasedataEdit) this.getView().getControl(AUTHDEPEMP);
            control.click();
        }else if ("depempf7".equals(fieldKey) || DEPEMP.equals(fieldKey) || AUTHDEPEMP.equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            // Every depemp-style picker, including a "depempf7" field not registered in this
            // class, is opened with showeffect set to "0".
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }
}
