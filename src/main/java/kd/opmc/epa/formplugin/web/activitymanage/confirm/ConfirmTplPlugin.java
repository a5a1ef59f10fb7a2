/*
 * Shows the outcome of a batch confirmation action (urge, start confirmation or re-initiate) from
 * a JSON result passed in as the custom parameter "resultDate". When the form is created, it fills
 * the total, success and failure count labels and lists up to five failure messages. The
 * "exportexcel" operation re-reads the same parameter and writes every evaluation object,
 * successful or not, to a downloadable Excel sheet. Both paths load the evaluation objects by id
 * in one query, key them by id, and then walk the id array in its original order.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * 确认-模板结果展示页面
 */
public class ConfirmTplPlugin extends AbstractBasePlugIn {
    private final static Log LOG = LogFactory.getLog(ConfirmTplPlugin.class);
    /**
     * 催办
     */
    private final static String CONFIRM_URGE = "confirm_urge";
    /**
     * 启动确认
     */
    private final static String CONFIRM_STARTUP = "confirm_startup";
    /**
     * 再次发起
     */
    private final static String CONFIRM_RECONFIRM = "confirm_reconfirm";
    private static final String EXPORT_EXCEL = "exportexcel";

    private static final String IS_SUCCESS = "isSuccess";
    private static final String LABELAP1 = "labelap1";

    /**
     * Leaves every label at its default unless both the result JSON and the operation type were
     * passed in.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        JSONObject resultData = (JSONObject) parameter.getCustomParam("resultDate");
        if (Objects.isNull(resultData)) {
            return;
        }

        String operationType = (String) parameter.getCustomParam("operationType");
        if (StringUtils.isEmpty(operationType)) {
            return;
        }
        // 有操作类型时根据返回结果更新界面
        setModelContentByStartTask(MapUtils.getMap(resultData, "data"));
    }

    /**
     * The data map is expected to carry "totalcount", "sucesscount", "failcount", an "id" array of
     * evaluation object ids, and "failMessageMap" from id to error text; an id absent from that
     * map counts as a success.
     */
    private void setModelContentByStartTask(Map<String, Object> data) {
        Integer totalcount = MapUtils.getInteger(data, "totalcount");
        Integer sucesscount = MapUtils.getInteger(data, "sucesscount");
        Integer failcount = MapUtils.getInteger(data, "failcount");

        Label totalnumlap = this.getControl("totalnumlap");
        totalnumlap.setText(setNull2Zero(totalcount));
        Label sucessnumlab = this.getControl("sucessnumlab");
        sucessnumlab.setText(setNull2Zero(sucesscount));
        Label failnumlap = this.getControl("failnumlap");
        failnumlap.setText(setNull2Zero(failcount));

        // The id order in this array decides which failures take the five label slots.
        Long[] evaObjIds = ((JSONArray) data.get("id")).toArray(new Long[0]);

        Map<Long, String> validateMap = (Map<Long, String>) data.get("failMessageMap");
        Map<Long, DynamicObject> evaObjMap = new HashMap<>(16);
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaObjs = evaluationObjectDomainService.queryEvaluationObjectById(Arrays.asList(evaObjIds));
        for (DynamicObject evaObj : evaObjs) {
            evaObjMap.put(evaObj.getLong("id"), evaObj);
        }
        // i is the next free slot. Control keys are "labelap1" with i appended, so slots run from
        // "labelap11" to "labelap15".
        int i = 1;
        for (Long evaObjId : evaObjIds) {
            String errMsg = validateMap.get(evaObjId);
            // Only failures use a slot. With failures at the 2nd, 4th, 5th, 6th, 8th and 9th ids,
            // the first five fill slots 1 to 5 and the check after the fifth stops the loop at i =
            // 6.
            if (Objects.nonNull(errMsg)) {
                DynamicObject evaObj = evaObjMap.get(evaObjId);
                String name = evaObj.getString("perffile.name");
                String number = evaObj.getString("perffile.billno");
                Label labelap1 = this.getControl(LABELAP1 + i);
                labelap1.setText(MessageFormat.format("{0}{1}：{2}", name, number, errMsg));
                i++;
            }
            if (i > 5) {
                break;
            }
        }
    }

    /**
     * Missing counts are shown as "0" rather than "null".
     */
    private String setNull2Zero(Integer num) {
        return Objects.isNull(num) ? "0" : num.toString();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (EXPORT_EXCEL.equals(operateKey)) {
            exportExcel();
        }

    }

    /**
     * The file name ends in a yyyyMMddHHmmss timestamp, so repeated exports get distinct names.
     */
    private void exportExcel() {
        String excelName = ResManager.loadKDString("引出列表_操作结果_{0}", "ConfirmTplPlugin_0", "opmc-epa-formplugin", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
        List<HRExportHeadObject> headDataList = getExportHead();
        List<Map<String, Object>> exportDataList = getExportData();
        String exportUrl = null;
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            // If building the workbook fails, the error is only logged; exportUrl stays null and
            // no download starts.
            LOG.error(e);
        }

        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // The client downloads the file from the returned URL.
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * These column keys ("operateKey", IS_SUCCESS, "return_str") must match the keys that
     * getExportData puts in each row, or the column will be empty.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("operateKey", ResManager.loadKDString("操作信息", "ConfirmTplPlugin_1", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject(IS_SUCCESS, ResManager.loadKDString("状态", "ConfirmTplPlugin_2", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("return_str", ResManager.loadKDString("处理结果", "ConfirmTplPlugin_3", "opmc-epa-formplugin")));
        return headDataList;
    }

    private List<Map<String, Object>> getExportData() {
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String operationType = (String) parameter.getCustomParam("operationType");
        // Turns the operation code into its display text. An unknown code is exported as the raw
        // code.
        if (HRStringUtils.equals(operationType, ConfirmTplPlugin.CONFIRM_URGE)) {
            operationType = ResManager.loadKDString("催办", "ConfirmTplPlugin_4", "opmc-epa-formplugin");
        } else if (HRStringUtils.equals(operationType, ConfirmTplPlugin.CONFIRM_STARTUP)) {
            operationType = ResManager.loadKDString("启动确认", "ConfirmTplPlugin_5", "opmc-epa-formplugin");
        } else if (HRStringUtils.equals(operationType, ConfirmTplPlugin.CONFIRM_RECONFIRM)) {
            operationType = ResManager.loadKDString("再次发起", "ConfirmTplPlugin_6", "opmc-epa-formplugin");
        }

        JSONObject resultDate = (JSONObject) parameter.getCustomParam("resultDate");

        Map<String, Object> data = MapUtils.getMap(resultDate, "data");

        Long[] evaObjIds = ((JSONArray) data.get("id")).toArray(new Long[0]);

        Map<Long, String> validateMap = (Map<Long, String>) data.get("failMessageMap");
        Map<Long, DynamicObject> evaObjMap = new HashMap<>(16);
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaObjs = evaluationObjectDomainService.queryEvaluationObjectById(Arrays.asList(evaObjIds));
        for (DynamicObject evaObj : evaObjs) {
            evaObjMap.put(evaObj.getLong("id"), evaObj);
        }

        // Unlike the on-screen list, every id gets a row and there is no limit of five. Each row
        // starts as a success with a generic "operation succeeded" message and is replaced by the
        // failure status and the id's own error text when failMessageMap has an entry for it.
        for (Long evaObjId : evaObjIds) {
            DynamicObject evaObj = evaObjMap.get(evaObjId);
            String name = evaObj.getString("perffile.name");
            String number = evaObj.getString("perffile.billno");
            Map<String, Object> row = new HashMap<>(16);
            row.put("operateKey", operationType);
            String isSuccessStr = ResManager.loadKDString("成功", "ConfirmTplPlugin_7", "opmc-epa-formplugin");
            String isSuccessMsg = MessageFormat.format("{0}{1}：{2}", name, number, ResManager.loadKDString("操作成功", "ConfirmTplPlugin_8", "opmc-epa-formplugin"));
            String errMsg = validateMap.get(evaObjId);
            if (Objects.nonNull(errMsg)) {
                isSuccessStr = ResManager.loadKDString("失败", "ConfirmTplPlugin_9", "opmc-epa-formplugin");
                isSuccessMsg = MessageFormat.format("{0}{1}：{2}", name, number, errMsg);
            }
            row.put(IS_SUCCESS, isSuccessStr);
            row.put("return_str", isSuccessMsg);
            exportDataList.add(row);
        }
        return exportDataList;
    }
}
