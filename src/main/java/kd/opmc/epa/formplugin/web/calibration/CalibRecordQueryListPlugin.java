/*
 * Lists calibration records and swaps in a list data provider that rewrites level fields for
 * display. When the provider is created, the performance level data is loaded once into a map
 * keyed by level system id. Every page the list fetches is then changed row by row: the stored
 * level values oclop and clop become level names, and ocsop and csop are blanked when their null
 * flags are set. Custom summing is turned off for this list.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;

public class CalibRecordQueryListPlugin extends HRDataBaseList {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // The service and the level map are captured by the anonymous provider and reused for
        // every page it fetches.
        final PerfCalibrationDomainService PERF_CALIBRATION_DOMAIN_SERVICE = new PerfCalibrationDomainService();

        final Map<Long, DynamicObject> perfLevelMap = PERF_CALIBRATION_DOMAIN_SERVICE.requirePerfLevel();


        //重写dataprovider用于转化字段值
        args.setListDataProvider(new ListDataProvider() {
            /***
             * 用于转化校准评级字段值
             */
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned unchanged.
                if (rows.isEmpty()) return rows;
                for (DynamicObject row : rows) {
                    //本轮考核结果
                    long ocsoplevel = row.getLong("ocsoplevel.id");
                    // An id of 0 means the row references no level system, so oclop keeps its raw
                    // value; for example, ocsoplevel.id 0 leaves oclop as stored.
                    if (0L != ocsoplevel) {
                        //按等级序号转换为等级名称
                        String oclop = row.getString("oclop");
                        // The row's level value is turned into a level name using the level data
                        // of that row's level system.
                        DynamicObject perfLevelDy = perfLevelMap.get(ocsoplevel);
                        String levelName = PERF_CALIBRATION_DOMAIN_SERVICE.requireLevelNameBySeq(perfLevelDy, oclop);
                        row.set("oclop", levelName);
                    }

                    //校准结果
                    long csoplevel = row.getLong("csoplevel.id");
                    if (0L != csoplevel) {
                        String clop = row.getString("clop");
                        DynamicObject csopLevelDy = perfLevelMap.get(csoplevel);
                        String levelName = PERF_CALIBRATION_DOMAIN_SERVICE.requireLevelNameBySeq(csopLevelDy, clop);
                        row.set("clop", levelName);
                    }

                    //本轮考核结果为空时清空显示
                    if (row.getBoolean("ocsopisnull")) {
                        row.set("ocsop", null);
                    }
                    //校准结果为空时清空显示
                    if (row.getBoolean("csopisnull")) {
                        row.set("csop", null);
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // The flag is set before super is called.
        args.setEnableCustomSum(false);
        super.setEnableCustomSum(args);
    }

}
