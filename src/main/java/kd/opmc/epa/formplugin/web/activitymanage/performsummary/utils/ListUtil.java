/*
 * Helpers for the performance summary list that apply the activity's result settings, looked up by
 * activity id on each call. setScoreAndLevel installs a data provider that rewrites each fetched
 * row: the level code in mplop becomes its configured name, and the score in mpsop is rounded to
 * the configured precision. decimalDisplayeFormatHandle sets a matching display pattern on one
 * decimal column.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.DecimalListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;

public class ListUtil {

    public static void setScoreAndLevel(BeforeCreateListDataProviderArgs args, Long activityId) {
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        // Held in a one-element array so the anonymous provider below can replace an empty
        // precision with the default while the captured variable stays effectively final.
        String[] numAccuracy = new String[]{perfSumResultSetBo.getNumAccuracy()};
        final String scaleType = perfSumResultSetBo.getScaleType();
        final Long perfLevelId = perfSumResultSetBo.getPerfLevelId();
        final Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // Level names are translated only when the settings name a performance level.
                    // Otherwise mplop keeps its stored value.
                    if (perfLevelId != null) {
                        // 根据绩效等级设置的级别名称，转换绩效等级
                        String lop = row.getString("mplop");
                        row.set("mplop", levelNameMap.get(lop));
                    }
                    BigDecimal sop = row.getBigDecimal("mpsop");
                    // 根据数值精度，按照显示的数值精度对结果进行四舍五入切按照四舍五入或进刀舍去的方式
                    if (HRStringUtils.isEmpty(numAccuracy[0])) {
                        // An empty precision defaults to two decimals. The array write persists,
                        // so later rows and later pages reuse it.
                        numAccuracy[0] = "2";
                    }
                    // For example, precision "2" turns 85.6789 into 85.68 under half-up rounding.
                    // The rounding mode is the one ScalaTypeEnum gives for the configured scale
                    // type.
                    sop = sop.setScale(Integer.parseInt(numAccuracy[0]), ScalaTypeEnum.get(scaleType).getType());
                    row.set("mpsop", sop);
                }

                return rows;
            }
        });

    }

    public static void decimalDisplayeFormatHandle(BeforeCreateListColumnsArgs args, Long activityId, String columkey) {
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        String numAccuracy = perfSumResultSetBo.getNumAccuracy();
        if (HRStringUtils.isNotEmpty(numAccuracy)) {
            int numAccuracyInt = Integer.parseInt(numAccuracy);
            // Builds one '#' per decimal place after a leading "#.", e.g. precision 3 gives
            // "#.###" and precision 0 gives just "#". An empty precision leaves the column format
            // unchanged.
            StringBuilder displayFormatStr = new StringBuilder("#");
            for (int i = 0; i < numAccuracyInt; i++) {
                if (i == 0) {
                    displayFormatStr.append(".");
                }
                displayFormatStr.append("#");
            }
            DecimalListColumn listColumn = (DecimalListColumn)args.getListColumn(columkey);
            if (listColumn != null) {
                listColumn.setDisplayFormatString(displayFormatStr.toString());
            }

        }
    }
}
