/*
 * Supports the indicator-assignment forms in three ways: it opens the activity summary inside the
 * current view, reads the display name of the indicator-group entity, and checks required fields
 * on the entry rows after an operation. The required-field check builds a page-cache key from the
 * area entity and the confid parameter. It then reads the field list that the parent view cached
 * under that key and skips rows that notValidate exempts by node type. Each remaining field is
 * tested with isEmpty, and warnings are written into the operation result. It must therefore run
 * in an after-operation handler whose parent view holds the expected cache entries.
 */
package kd.opmc.epa.formplugin.web.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class AssignIndicatorPageUtils {
    private static final String CHANGE_DATE = "changeDate";


    /**
     * 展示活动单据（查看模式）
     */
    public static void showActivityCardInfo(IFormView view, Long activityId) {
        // Opens epa_activityabstract read-only in the activityinfoflex container of the given
        // view, passing the activity id as a custom parameter and marking the form as permitted.
        FormShowParameter showParameter =  new FormShowParameter();
        showParameter.setFormId("epa_activityabstract");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("activityId", activityId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("activityinfoflex");
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }


    /**
     * 获取指标组的名称
     */
    public static String getIndicatorGroupMetaName() {
        // Resolves the form id from the number epa_indicatorgroup_base, loads its runtime entity
        // metadata, and returns the localized entity name through toString.
        EntityMetadata entityMetadata = (EntityMetadata)
                MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("epa_indicatorgroup_base", MetaCategory.Form),
                        MetaCategory.Entity);
        LocaleString name = entityMetadata.getName();
        return name.toString();
    }


    /**
     * 校验指标区，必填项是否具备值
     */
    public static void validateAreaMustEnterField(IFormView view, AfterDoOperationEventArgs args) {
        String formId = view.getFormShowParameter().getFormId();
        List<OperateErrorInfo> errorInfoList = new ArrayList<>();
        OperationResult operationResult = args.getOperationResult();

        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        String entityId = view.getEntityId();
        // Example: for epa_genareains_assign with confid 100 the key is "indicatorMustInput_" +
        // NORM_INDCTR_AREA_PK + "_100"; any other entity id leaves the area part out, giving
        // "indicatorMustInput__100".
        StringBuilder cacheKay = new StringBuilder("indicatorMustInput_");
        Long confid;
        if ("epa_genareains_assign".equals(entityId)) {
            cacheKay.append(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        } else if ("epa_addsubareains_assign".equals(entityId)) {
            cacheKay.append(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        } else if ("epa_attachareains_assign".equals(entityId)) {
            cacheKay.append(AssessRuleConstants.ATTACH_AREA_PK);
        }
        cacheKay.append('_');
        confid = (Long) view.getFormShowParameter().getCustomParam("confid");
        cacheKay.append(confid);
        // The required-field list lives in the parent view's page cache; with no entry, no row is
        // checked and the result below is set to success.
        String cacheValue = view.getParentView().getPageCache().get(cacheKay.toString());
        if (!HRStringUtils.isEmpty(cacheValue)) {
            // The cached value is a JSON array of entry field keys, read per row with insDy.get.
            List<String> mustInputFieldList = JSON.parseObject(cacheValue, List.class);
            for (DynamicObject insDy : entryEntity) {
                if (notValidate(view, insDy)) {
                    // 不必验证
                    continue;
                }

                // The first empty field marks the row and the break stops the field loop, so each
                // row yields at most one warning.
                boolean validate = true;
                for (String field : mustInputFieldList) {
                    Object value = insDy.get(field);
                    // 空值判断
                    if (isEmpty(value)) {
                        validate = false;
                    }
                    if (!validate) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Warning);
                        String indctrName;
                        // Attach-area rows are named by keyactname, other areas by indctrname.
                        if (HRStringUtils.equals(formId, "epa_attachareains_assign")) {
                            indctrName = insDy.getString("keyactname");
                        } else {
                            indctrName = insDy.getString("indctrname");
                        }
                        // Warnings are numbered by their order in the list; for example, the third
                        // failing row gets the prefix "3.".
                        operateErrorInfo.setMessage(ResManager.loadKDString("{0}.指标“{1}”存在必填项未填写。", "AssignIndicatorPageUtils_2", "opmc-epa-formplugin", errorInfoList.size() + 1, indctrName));
                        errorInfoList.add(operateErrorInfo);
                        break;
                    }
                }
            }
            // The summary message comes from this view's own page cache, not the parent's, and is
            // set only when a field list was found.
            operationResult.setMessage(view.getPageCache().get("validate_areacustname"));
        }

        // Success is true only when no row failed, so a single warning makes the operation report
        // failure.
        operationResult.setSuccess(HRCollUtil.isEmpty(errorInfoList)); // 操作是否要回滚
        operationResult.setAllErrorInfo(errorInfoList); // 所有的错误提示信息
    }

    /**
     * Decides by the node type cached in the parent view whether a row is exempt; the three checks
     * run in order: formulate-node rules, audit without reviewer edit, then the confirm node.
     */
    private static boolean notValidate(IFormView view, DynamicObject instance) {
        String entityId = view.getEntityId();
        boolean isGen = "epa_addsubareains_assign".equals(entityId) || "epa_genareains_assign".equals(entityId);
        instance.getLong("flowrunode");
        // The parent page cache must hold numeric currentNodeId and nodeTypeId values, otherwise
        // parsing throws before any rule is applied.
        Long.parseLong(view.getParentView().getPageCache().get("currentNodeId"));
        Long typeId = Long.valueOf(view.getParentView().getPageCache().get("nodeTypeId"));
        // 1.	制定指标进来
        if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)) {
            // 1.1	附加绩效指标区域，进来状态是制定
            if ("epa_attachareains_assign".equals(entityId) && instance.getBoolean("ispreinstall")) {
                // （1）预制，不验证
                return true;
            }
            // 1.2	普通指标区域、加减分指标区域 全部预制指标，不验证
            if (isGen && instance.getBoolean("ispreinstall") && !instance.getBoolean("iseditable")) {
                // （1）预制，不验证
                return true;
            }
            // 1.3	普通指标区域、加减分指标区域，动态增加，不验证
            if (isGen) {
                // Under the formulate node, an editable preset row is still validated, while a row
                // with flowrunode 0 that is not editable is treated as newly added and skipped.
                boolean isEdiTable = instance.getBoolean("iseditable");
                Long flowRuNodeId = instance.getLong("flowrunode");
                if (HRObjectUtils.equals(0L, flowRuNodeId) && !isEdiTable) {
                    // （1）只是新增，不验证
                    return true;
                }
            }
        }
        //审核指标进来并且审核者不可编辑
        boolean canEdit = Boolean.parseBoolean(view.getParentView().getPageCache().get("reviewercanedit"));
        if (NodeTypeConstants.INDICATOR_AUDIT.equals(typeId) && !canEdit) {
            return true;
        }
        //确认节点不验证
        return NodeTypeConstants.INDICATOR_CONFIRM.equals(typeId);
    }

    /**
     * A DynamicObject counts as empty when its id is 0, and strings and locale values count as
     * empty when blank after trim; numbers, booleans and every other type are never empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        } else if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id") == 0L;
        } else if (obj instanceof String) {
            return ((String) obj).trim().equals("");
        } else if (obj instanceof OrmLocaleValue) {
            return  obj.toString() == null || obj.toString().trim().equals("");
        } else {
            return false;
        }
    }
}
