/*
 * Drives the import of performance results across the import framework's steps. afterLoadStartPage
 * copies the activity, node index and selected ids from the start page into JSON extension
 * parameters. beforeInitValidator reads those back and queries the objects awaiting summary for
 * that activity and node. It keys them by performance file number and installs
 * MpResultScoreValidator with that map. afterCallOperation writes a modify log for the imported
 * objects tagged as a result import. beforeQueryRefBd limits which fields of referenced records
 * are loaded. The extension parameters are the only thing carrying values from the first step to
 * the validator step.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

/**
 * 描述：绩效结果导入
 * 
 */
public class MpResultImportPlugin extends HRDataBaseList implements HRImportPlugin {
    /**
     * Used only to record how long the query and logging steps take.
     */
    private static final Log LOG = LogFactory.getLog(MpResultImportPlugin.class);

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        FormShowParameter formShowParameter = viewNoPlugin.getFormShowParameter();
        Long activityId = (Long)formShowParameter.getCustomParam("activity");
        Integer nodeIndex = (Integer)formShowParameter.getCustomParam("nodeindex");
        Object selectIds = formShowParameter.getCustomParam("selectIds");
        // A JSON round trip turns whatever list type the selectIds parameter holds into a List of
        // Long.
        List<Long> selectIdList = JSONObject.parseArray(JSONObject.toJSONString(selectIds), Long.class);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("activity", activityId);
        customParams.put("nodeindex", nodeIndex);
        customParams.put("selectIds", selectIdList);
        args.setExtParams(JSONObject.toJSONString(customParams));
    }

    /**
     * 初始化校验器
     * 
     * @param args
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // This string is the JSON built in afterLoadStartPage.
        String extParams = args.getExtParams();
        Map extParamMap = JSONObject.parseObject(extParams, Map.class);
        Long activityId = (Long)extParamMap.get("activity");
        Integer nodeIndex = (Integer)extParamMap.get("nodeindex");
        String selectIds = String.valueOf(extParamMap.get("selectIds"));
        List<Long> selectIdList = JSONArray.parseArray(selectIds, Long.class);
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        long startTime1 = System.currentTimeMillis();
        // Loads the objects for this activity and node that the imported rows may match.
        DynamicObject[] evaObjArr = PERF_SUM_RESULT_DOMAIN_SERVICE.queryToBePerfSumObj4Import(activityId, nodeIndex);
        long startTime1_1 = System.currentTimeMillis();
        // Logs elapsed milliseconds for the query, for example 1200 - 1000 gives 200 ms.
        LOG.info(MessageFormat.format("#1#MpResultImportPlugin#beforeInitValidator#queryToBePerfSumObj cost:{0} ms",
                (startTime1_1 - startTime1)));
        if (selectIdList != null && !selectIdList.isEmpty()) {
            Set<Long> selectIdSet = new HashSet<>(selectIdList);
            evaObjArr = Arrays.stream(evaObjArr).filter(dy -> selectIdSet.contains(dy.getLong("id")))
                .toArray(DynamicObject[]::new);
        }
        // Collectors.toMap throws IllegalStateException if two objects share a performance file
        // number, so such data fails this step.
        Map<String, DynamicObject> evaObjMap = Arrays.stream(evaObjArr)
            .collect(Collectors.toMap(dy -> dy.getString("perffile.number"), Function.identity()));
        // The validator receives the activity and the file-number map so it can match each row to
        // an object.
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new MpResultScoreValidator(activityId, evaObjMap));
    }

    @Override
    public void afterCallOperation(AfterCallOperationEventArgs args) {
        long startTime3 = System.currentTimeMillis();
        // These are the objects the import operation processed.
        DynamicObject[] evaObjArr = args.getDynamicObjects();
        long startTime3_1 = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#3-1#MpResultImportPlugin#afterCallOperation#getDynamicObjects cost:{0} ms",
                (startTime3_1 - startTime3)));
        // Nothing was imported, so no modify log is written.
        if (evaObjArr == null || evaObjArr.length <= 0) {
            return;
        }
        // 绩效待汇总数据
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        // Wrapped in a collection because the logging service takes a collection.
        dyColl.addAll(Arrays.asList(evaObjArr));

        long startTime4 = System.currentTimeMillis();
        PERF_SUM_RESULT_DOMAIN_SERVICE_CALL:
        {
            PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
            // The second argument is left null; the enum marks the log entries as produced by
            // result import.
            PERF_SUM_RESULT_DOMAIN_SERVICE.addMpResultModifyLog(dyColl, null, MpSopGenWayEnum.RESULT_IMPORT);
        }
        long startTime4_1 = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#3-2#MpResultImportPlugin#afterCallOperation#addMpResultModifyLog cost:{0} ms",
                (startTime4_1 - startTime4)));
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Only these three reference fields get a reduced field set; any other field keeps the
        // framework's default selection.
        String fieldId = args.getFieldId();
        // 集合对象 field key
        if (StringUtils.equals(fieldId, "perffile")) {
            Set<String> fields = new HashSet<>(4);
            fields.add("id");
            fields.add("number");
            fields.add("name");
            fields.add("billno");
            args.setSelectFields(fields);
        } else if (StringUtils.equals(fieldId, "activity") || StringUtils.equals(fieldId, "affiliateadminorg")) {
            Set<String> fields = new HashSet<>(4);
            fields.add("id");
            fields.add("number");
            fields.add("name");
            args.setSelectFields(fields);
        }
    }

}
