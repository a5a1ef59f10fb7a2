/*
 * Fills the personcount text column of the calibration group F7 list with member counts. Before a
 * page is packaged, the ids of its rows are gathered and counted in one service call, and the
 * results are kept in groupCountMap. While each cell is packaged, the row's id is looked up in
 * that map, so beforePackageData must run before packageData for the counts to appear.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;

/**
 * <pre>
 *  校准组基础资料f7表单插件
 *  
 * </pre>
 */
public class CalibGroupF7Plugin extends HRDataBaseList {

  /**
   * 校准组id对应的校准组成员数量的map
   */
  private Map<Long, Integer> groupCountMap = new HashMap<>(16);

  @Override
  public void beforePackageData(BeforePackageDataEvent dataEvent) {
    super.beforePackageData(dataEvent);
    DynamicObjectCollection pageData = dataEvent.getPageData();
    // An empty page needs no count query.
    if (pageData == null || pageData.isEmpty()) {
      return;
    }
    List<Long> groupIds = new ArrayList<>(10);
    for (DynamicObject pageDatum : pageData) {
      if (pageDatum == null) {
        continue;
      }
      long groupId = pageDatum.getLong("id");
      groupIds.add(groupId);
    }
    CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
    // A null result from the service is treated as an empty map, so every row on that page later
    // shows 0.
    Map<Long, Integer> groupObjExcludeDel = CALIB_GROUP_OBJ_DOMAIN_SERVICE
        .countGroupObjExcludeDel(groupIds) == null ? new HashMap<>(16)
            : CALIB_GROUP_OBJ_DOMAIN_SERVICE.countGroupObjExcludeDel(groupIds);
    // The map is cleared first, so it holds only the counts of the current page.
    groupCountMap.clear();
    groupCountMap.putAll(groupObjExcludeDel);

  }

  @Override
  public void packageData(PackageDataEvent evt) {
    super.packageData(evt);
    Object source = evt.getSource();
    // Only dynamic text columns are handled; other columns keep the value set by super.
    if (source instanceof DynamicTextColumnDesc) {
      DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
      long pkid = evt.getRowData().getLong("id");
      switch (columnDesc.getKey()) {
        case "personcount":
          evt.setFormatValue(
              groupCountMap.get(pkid) == null ? Integer.valueOf("0") : groupCountMap.get(pkid));
          break;
        default:
      }
    }
  }

}
