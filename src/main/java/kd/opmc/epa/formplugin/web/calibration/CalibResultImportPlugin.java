/*
 * Hooks into the HR import framework for calibration results. When the start page loads,
 * afterLoadStartPage reads the activity, node index and selected ids from the embedded list's show
 * parameters. It adds the calibration data set's level and score-system ids and serialises
 * everything into the import's ext-params JSON. beforeInitValidator later parses that JSON back,
 * loads the objects awaiting calibration for the activity and node, and installs
 * CalibResultScoreValidator as the custom validator. beforeCallOperation redirects the default
 * group's submit operation.
 */
package kd.opmc.epa.formplugin.web.calibration;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;

public class CalibResultImportPlugin extends HRDataBaseList implements HRImportPlugin {
    private static final Log log = LogFactory.getLog(CalibResultImportPlugin.class);
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        long startTimes = System.currentTimeMillis();
        log.error("~~~~~~CalibResultImportPlugin afterLoadStartPage~~~~~~");
        // The view is fetched without plugins by the start page's id, only to read the custom
        // parameters set by CalibResultImportPagePlugin when it showed the list.
        IFormView viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());

        FormShowParameter formShowParameter = viewNoPlugin.getFormShowParameter();

        Long activityId = (Long)formShowParameter.getCustomParam("activity");
        Integer nodeIndex = (Integer)formShowParameter.getCustomParam("nodeindex");
        Object selectIds = formShowParameter.getCustomParam("selectIds");
        // The JSON round trip turns whatever collection type the parameter holds into a
        // List<Long>; a null parameter gives a null list.
        List<Long> selectIdList = JSONObject.parseArray(JSONObject.toJSONString(selectIds), Long.class);

        Map<String, Object> customParams = new HashMap<>(16);
        CalibEvalObjApplicationService calibEvalObjApplicationService = new CalibEvalObjApplicationService();
        // The data set supplies perfLevelId and scoreSystemId, which go into the ext params as
        // well.
        PerfSumResultSetBo calibDataSet = calibEvalObjApplicationService.getCalibDataSet(activityId, false);

        customParams.put("activity", activityId);
        customParams.put("nodeindex", nodeIndex);
        customParams.put("selectIds", selectIdList);
        customParams.put("perfLevelId", calibDataSet.getPerfLevelId());
        customParams.put("scoreSystemId", calibDataSet.getScoreSystemId());

        // The ext params are the only state carried from the start page to beforeInitValidator.
        args.setExtParams(JSONObject.toJSONString(customParams));
        long endTimes = System.currentTimeMillis();
        log.error("~~~~~~CalibResultImportPlugin afterLoadStartPage~~~~~~Time Cost:{}", (endTimes-startTimes));
    }

    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        long startTimes = System.currentTimeMillis();
        log.error("~~~~~~CalibResultImportPlugin beforeInitValidator~~~~~~");
        String extParams = args.getExtParams();

        // The map keys are the ones written in afterLoadStartPage.
        Map extParamMap = JSONObject.parseObject(extParams, Map.class);
        Long activityId = (Long) extParamMap.get("activity");
        Integer nodeIndex = (Integer) extParamMap.get("nodeindex");

        CalibEvalObjApplicationService calibEvalObjApplicationService = new CalibEvalObjApplicationService();
        DynamicObject[] evaObjArr = calibEvalObjApplicationService.queryToBeCcalibObj(activityId, nodeIndex);
        // Objects are indexed by performance-file number so the validator can match each imported
        // row in one lookup. Two objects with the same number make Collectors.toMap throw
        // IllegalStateException.
        Map<String, DynamicObject> evaObjMap = Arrays.stream(evaObjArr).collect(Collectors.toMap(dy->dy.getString("perffile.number"), Function.identity()));

        // The data set is loaded again here rather than read from the ext params, because the
        // validator needs the whole object: level names, number precision and both ids.
        PerfSumResultSetBo calibDataSet = calibEvalObjApplicationService.getCalibDataSet(activityId, false);

        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new CalibResultScoreValidator(nodeIndex, activityId, evaObjMap, calibDataSet));
        long endTimes = System.currentTimeMillis();
        log.error("~~~~~~CalibResultImportPlugin beforeInitValidator~~~~~~Time Cost:{}", (endTimes-startTimes));
    }

    //修改数据提交方法
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args){
        Map<String, String> submitOPs = args.getSubmitOPs();
        switch (args.getGroupName()){
            case "default":
                // Only the first key of the submit-operation map is remapped to
                // "donothing_importsave"; an empty map makes get() throw NoSuchElementException.
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(),"donothing_importsave");
                break;
            default:
                break;
        }
    }

}
