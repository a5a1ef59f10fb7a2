/*
 * Plain stand-in of the HR base platform's import page, written from this project's calls (the
 * platform has no class of this name): its "download template" button (btndowntpl) writes the
 * import template of the entity the page's formId parameter names, a sheet with the template's
 * columns (the entity metadata's "importfields", comma separated) and no data rows, through
 * HRExportRunner and sends it to the client as a download.
 */
package kd.hr.expt.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class HRImportTemplatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btndowntpl");
    }

    @Override
    public void click(EventObject evt) {
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("formId");
        String fields = FormMetadataCache.getFormMeta(entityNumber).getString("importfields");
        try {
            String path = HRExportRunner.write(entityNumber, Collections.emptyList(), Arrays.asList(fields.split(",")),
                    new HRExportPlugin() {
                    });
            ((FormView) getView()).getClientViewProxy().addAction("download", path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
