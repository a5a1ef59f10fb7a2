/*
 * Import-plugin hooks for uploaded result rows. When the start page loads, afterLoadStartPage
 * copies activity, nodeindex and selectIds from that page's show parameters into the extParams
 * JSON. beforeInitValidator parses that JSON back, loads the activity's evaluation objects for the
 * node and registers MpCalcItemImportValidator with them keyed by perffile number. The default
 * submit group's operation is replaced with donothing_importsave. Reference lookups for
 * scoresystem, perfleve and perffile select only id, number and name.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

/**
 * 导入插件
 */
public class MpCalcItemImportPlugin extends HRDataBaseList implements HRImportPlugin {

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        // The start page is found by the page id in the event, without its plugins, only to read
        // its show parameters.
        IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        FormShowParameter formShowParameter = viewNoPlugin.getFormShowParameter();
        Long activityId = (Long)formShowParameter.getCustomParam("activity");
        Integer nodeIndex = (Integer)formShowParameter.getCustomParam("nodeindex");
        Object selectIds = formShowParameter.getCustomParam("selectIds");
        // Serialising and reparsing turns whatever array type the parameter holds into a List of
        // Long values.
        List<Long> selectIdList = JSONObject.parseArray(JSONObject.toJSONString(selectIds), Long.class);
        Map<String, Object> customParams = new HashMap<>(16);
        // 场景中固定传参
        customParams.put("activity", activityId);
        customParams.put("nodeindex", nodeIndex);
        customParams.put("selectIds", selectIdList);
        // These keys must match the ones beforeInitValidator reads back from extParams.
        args.setExtParams(JSONObject.toJSONString(customParams));
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        String extParams = args.getExtParams();
        Map extParamMap = JSONObject.parseObject(extParams, Map.class);
        Long activityId = (Long)extParamMap.get("activity");
        Integer nodeIndex = (Integer)extParamMap.get("nodeindex");
        DynamicObject[] evaObjArr = (new PerfSumResultDomainService()).queryCalcItemImportEvaObj(activityId, nodeIndex);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two evaluation
        // objects with the same perffile number stop validator setup here.
        Map<String, DynamicObject> evaObjMap = Arrays.stream(evaObjArr).collect(Collectors.toMap((dy) -> {
            return dy.getString("perffile.number");
        }, Function.identity()));
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR,
            new MpCalcItemImportValidator(activityId, evaObjMap));
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {

        // 获取前端prop为import的数据提交操作标识
        Map<String, String> submitOPs = args.getSubmitOPs();
        // Only the "default" group is changed; every other group keeps its submit operations.
        switch (args.getGroupName()) {
            case "default":
                // 替换为不执行保存的操作
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "donothing_importsave");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        String fieldId = args.getFieldId();
        if (StringUtils.equals(fieldId, "scoresystem") || StringUtils.equals(fieldId, "perfleve")
            || StringUtils.equals(fieldId, "perffile")) {
            // 库查询字段设置
            Set<String> fields = new HashSet<>(4);
            fields.add("id");
            fields.add("number");
            fields.add("name");
            args.setSelectFields(fields);
        }
    }
}
