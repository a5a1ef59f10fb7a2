/*
 * Default implementation: true when the area's entry has rows and each row is flagged isimport
 * (a Boolean, or the string "1").
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IisAllImportIndicatorsService;

public class IisAllImportIndicatorsServiceImpl implements IisAllImportIndicatorsService {

    @Override
    public Boolean isAllImportIndicators(IFormView view) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return Boolean.FALSE;
        }
        for (DynamicObject row : entryEntity) {
            Object isImport = row.get("isimport");
            if (!Boolean.TRUE.equals(isImport) && !"1".equals(isImport)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
