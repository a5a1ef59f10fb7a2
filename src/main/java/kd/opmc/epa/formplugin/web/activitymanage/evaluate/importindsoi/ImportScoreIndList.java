/*
 * Customises an HR export of indicator scores. Before the user confirms, it counts the indicators
 * of the selected objects and shows that count in the prompt. Rows are ordered by org, person,
 * area and indicator sequence, and queried reference base data is dropped. Before writing, every
 * cell in column 8 is rounded to the precision and rounding mode of the assessment form. That form
 * is found through the activity number in column 0 of the first template row, so the rounding
 * depends on that column layout.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;

import org.apache.poi.ss.usermodel.CellStyle;

public class ImportScoreIndList extends HRDataBaseList implements HRExportPlugin {
    /**
     * Used only in beforeWriteData, to trace each score value before and after it is parsed.
     */
    private static final Log LOG = LogFactory.getLog(ImportScoreIndList.class);

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        HRExportPlugin.super.beforeShowConfirmMessage(args);

        // The view is fetched without plugins, by the page id carried in args. Round-tripping
        // selectIds through JSON turns whatever list type it was stored as into a List<Long>.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        Object customParam = view.getFormShowParameter().getCustomParam("selectIds");
        List<Long> selectIds = JSONObject.parseArray(JSONObject.toJSONString(customParam), Long.class);
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // The count fills placeholder {0} of the tip, and the entity description fills {1}.
        int count= actEvalObjManageApplicationService.queryIndicatorCount(selectIds);
        String tip  = ResManager.loadKDString("将导出“{1}”的数量：{0}，确定导出？", "ImportScoreIndList_0", "opmc-epa-formplugin",
            new Object[]{count, args.getEntityNameDesc()});
        args.setTips(tip);


    }
    @Override
    public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
        HRExportPlugin.super.beforeQueryPrimaryKeys(args);
        // This ordering keeps each org and person together, with their indicators in entry
        // sequence.
        args.setOrderby("affiliateadminorg.id, person.id, areaname, indicator.entryseq");
    }

    /**
     * 清空查询到的引用基础数据
     */
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // Setting the data to null discards the referenced base data queried for the export.
        args.setDatas(null);
    }
    /**
     * 在数据导出时调整数据精度
     */
    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // With no rows, nothing is done, so the assessment form is never queried.
        if (!tplDataRows.isEmpty()) { //获取任务编号
            // Column 0 of the first row must hold the activity number; a null value throws here.
            String number = tplDataRows.get(0).get(0).get("val").toString();
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            DynamicObject  assessForm =    actEvalObjManageApplicationService.queryAssessFormByActivityNumber(number);
            String numAccuracy = assessForm.getString("numaccuracy");
            String scaleType = assessForm.getString("scaletype");
            Map<Integer, Map<String, Object>> firstRowDataMap = tplDataRows.get(0);
            // The style of column 8 in the first row is the template for one decimal style with
            // numaccuracy places, which all rows then share.
            Map<String, Object> colDataMap = firstRowDataMap.get(8);
            CellStyle oriStyle = (CellStyle) colDataMap.get("style");
            CellStyle newStyle =
                args.getSheetStyle().buildNewStyle4DecimalFormat(oriStyle, true, Integer.parseInt(numAccuracy));
            //  遍历取值，处理
            for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
                for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()) {
                    Map<String, Object> map = integerMapEntry.getValue();
                    // Every cell map must carry its column index under "col"; a missing one throws
                    // on equals.
                    Integer seq = (Integer) map.get("col");
                    if (seq.equals(8)) {
                        // 按精度和舍入方式调整分值
                        LOG.info("beforeWriteData iecsValue :{}", map.get("val"));
                        BigDecimal iecs = new BigDecimal(map.get("val").toString());
                        LOG.info("beforeWriteData iecsValue BigDecimal:{}", iecs);
                        // The value must be numeric text. For example, with numaccuracy "2" and a
                        // mode that rounds down, 87.456 becomes 87.45.
                        iecs = iecs.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                        map.put("style", newStyle);
                        // The rounded value is written back as a string, together with the shared
                        // decimal style.
                        map.put("val", iecs.toString());
                    }
                }
            }
        }
    }


}
