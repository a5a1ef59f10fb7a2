/*
 * Imports indicator scores. When the start page loads, it packs the activity id and the selected
 * object ids from the show parameters into the extParams JSON. beforeInitValidator reads those
 * back, queries the matching indicators and hands them to IndicatorScoreValidator, keyed by file
 * number, area and indicator name. So the start-page hook must run first. Reference orgs and
 * persons are deduplicated by name and by number. Loaded entities whose actevalobj is empty are
 * filtered out before saving.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;

/**
 * 指标评分导入插件
 */
public class IndicatorScoreImportPlugin extends HRDataBaseList implements HRImportPlugin {
    /**
     * 启动导入页面后处理
     */
    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        // The cast assumes the activity parameter is a Long; a null value passes through as null.
        Long activityId = (Long)viewNoPlugin.getFormShowParameter().getCustomParam("activity");
        Object selectIds = viewNoPlugin.getFormShowParameter().getCustomParam("selectIds");
        // The JSON round trip normalises the stored selectIds into a List<Long>.
        List<Long> selectIdList = JSONObject.parseArray(JSONObject.toJSONString(selectIds), Long.class);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("activity",activityId);
        customParams.put("selectIds",selectIdList);
        // extParams is a string, so both values are serialised here to reach the later import
        // hooks.
        args.setExtParams(JSONObject.toJSONString(customParams));
    }

    /**
     * 导入逻辑处理前校验
     * 设置校验器
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {

        String extParams = args.getExtParams();
        Map<String, Object> extParamMap = JSONObject.parseObject(extParams, Map.class);
        Long activityId = (Long)extParamMap.get("activity");
        String selectIds = String.valueOf(extParamMap.get("selectIds"));
        // selectIds was stored as a JSON array, so its string form is parsed back into Long ids.
        List<Long> objIds = JSONArray.parseArray(selectIds, Long.class);
        IndicatorScoreImportApplicationService appService = new IndicatorScoreImportApplicationService();
        DynamicObject[] indicatorDys = appService.queryIndicator(activityId, objIds);
        // The key is a plain concatenation with no separator. For example, "P01", "A" and
        // "Quality" give "P01AQuality". On duplicate keys the first indicator is kept.
        Map<String, DynamicObject> indicatorMap =
            Arrays.stream(indicatorDys).collect(Collectors.toMap(dy-> dy.getString("perffilenumber")
               +dy.getString("areaname")+dy.getString("indicator.indctrname"), Function.identity(), (v1,v2)->v1));
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new IndicatorScoreValidator(activityId,indicatorMap));
    }

    /**
     * 引用基础数据按名称/编号去重
     */
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        String baseDataName = args.getBaseDataName();
        DynamicObject[] datas = args.getDatas();
        // This applies only when more than one org comes back. Orgs sharing a name collapse to the
        // first one, and the resulting order follows HashMap iteration.
        if(HRStringUtils.equals(baseDataName, "haos_adminorghr") && datas != null && datas.length > 1){
            Map<String, DynamicObject> collect = Arrays.stream(datas)
                    .collect(Collectors.toMap(data -> data.getString("name"), Function.identity(), (v1, v2) -> v1));
            args.setDatas(collect.values().toArray(new DynamicObject[0]));
        }

        // Persons are collapsed the same way, but by number, keeping the first of each.
        if(HRStringUtils.equals(baseDataName, "hrpi_person") && datas != null && datas.length > 1){
            Map<String, DynamicObject> collect = Arrays.stream(datas)
                    .collect(Collectors.toMap(data -> data.getString("number"), Function.identity(), (v1, v2) -> v1));
            args.setDatas(collect.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 加载实体导入处理
     * 过滤掉考评对象为空的数据
     */
    @Override
    public void afterLoadEntity(AfterLoadEntityEventArgs args) {
        List<DynamicObject[]> listDys = args.getListDys();
        // One filtered array is kept per original batch, in the same order.
        List<DynamicObject[]> newListDys = new ArrayList<>(listDys.size());

        for (DynamicObject[] dyArr : listDys) {
            // Records with an empty actevalobj are dropped. A batch may end up as an empty array
            // but stays in the list.
            newListDys.add(Arrays.stream(dyArr)
                    .filter(dy -> !ObjectUtils.isEmpty(dy.get("actevalobj")))
                    .toArray(DynamicObject[]::new));
        }

        args.setListDys(newListDys);
    }

}
