/*
 * Configures a list of calculation items for one activity and shows readable level names in it.
 * Before the columns are built, it reads the summary settings for the activity passed in the
 * "activity" custom parameter. It stores their number accuracy in the page cache and applies
 * decimal formatting to the sop column. Before the data provider is built, it loads a map from
 * level sequence to level name. It then wraps the default provider so each fetched page has its
 * lop codes replaced with names from that map.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;

public class MpCalcItemList extends HRDataBaseList {


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        // The second argument is passed as false. The returned settings object is used directly,
        // so this assumes the service always returns one for the activity.
        PerfSumResultSetBo perfSumResultSetBo = PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId, false);
        String numAccuracy = perfSumResultSetBo.getNumAccuracy();
        // The accuracy is stored in the page cache before the decimal formatter runs, so it is
        // already there for anything that later reads it from this view.
        this.getView().getPageCache().put("numAccuracy", numAccuracy);
        //系统精度格式化
        ListUtils.decimalDisplayeFormatHandle(args, this.getView(), "sop");
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Long evaObjId = (Long) this.getView().getFormShowParameter().getCustomParam("evaobj");
        final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        Map<String, String> levelNameMap;
        // Without an evaluated-object id, level names come from the whole activity. With one, they
        // come from that single evaluated object.
        if (evaObjId == null) {
            levelNameMap = PERF_SUM_RESULT_DOMAIN_SERVICE.getLevelSeq2NameMapByActivityId(activityId);
        } else {
            // 3.1计算结果入口需要处理级次统计项
            levelNameMap = PERF_SUM_RESULT_DOMAIN_SERVICE.getLevelSeq2NameMapByEvaObjId(evaObjId);
        }
        // The map is built once, when the provider is created. Every page fetched later reuses it
        // through the anonymous class.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // 统计项需要将编号替换成级次名称, 所以需要判断关联级次是否不为空
                    if (row.containsProperty("perfleve")) {
                        long perfLevelId = row.getLong("perfleve.id");
                        if (perfLevelId != 0L) {
                            String lopSeq = row.getString("lop");
                            if (HRStringUtils.isNotEmpty(lopSeq)) {
                                // The lookup key is the level id joined to the sequence with an
                                // underscore. For example, level 1001 with lop "2" looks up
                                // "1001_2". When the map has no such key, lop becomes null.
                                row.set("lop", levelNameMap.get(perfLevelId + "_" + lopSeq));
                            }
                        }
                    }
                }
                return rows;
            }
        });


    }


}
