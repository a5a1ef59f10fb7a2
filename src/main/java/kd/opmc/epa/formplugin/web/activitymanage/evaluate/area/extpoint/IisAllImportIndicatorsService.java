/*
 * Extension point that tells whether every indicator of the plus/minus area being evaluated is an
 * imported one.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

import kd.bos.form.IFormView;

public interface IisAllImportIndicatorsService {

    Boolean isAllImportIndicators(IFormView view);
}
