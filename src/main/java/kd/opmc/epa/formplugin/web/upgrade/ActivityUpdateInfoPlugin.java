/*
 * The upgrade log (epa_activityupdateinfo) that the upgrade page opens with the recordId parameter
 * only: it loads that update record and shows its number, name, activity, status and error.
 */
package kd.opmc.epa.formplugin.web.upgrade;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.domain.activitymanage.entityservice.DynPermUpdateRecordEntityService;

/**
 * 升级日志
 */
public class ActivityUpdateInfoPlugin extends HRDynamicFormBasePlugin {

    private static final String[] FIELDS = new String[] { "number", "name", "activity", "status", "errorinfo" };

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long recordId = (Long) this.getView().getFormShowParameter().getCustomParam("recordId");
        DynamicObject updateRecord = new DynPermUpdateRecordEntityService().loadSingle(recordId);
        for (String field : FIELDS) {
            this.getModel().setValue(field, updateRecord.get(field));
        }
    }
}
