/*
 * Prints the indicators of evaluation objects: one printable page listing, per object, the
 * indicators of each area of its assessment table, written to a file whose address is returned.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * The page is built as HTML text and written to a new temporary file on each call.
 */
public class ActEvalObjPrintPaintDomainService {

    /**
     * Logged only when the page cannot be written.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjPrintPaintDomainService.class);

    /** The address of the printed page, or null when it could not be written. */
    public String buildIndicatorPrintPdf(Object[] evalObjIds) {
        // The charset declared here matches the UTF-8 bytes written at the end, so localized
        // labels display correctly.
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
        // The localized column heading is loaded once and reused for every table.
        String title = ResManager.loadKDString("指标", "ActEvalObjPrintPaintDomainService_0", "opmc-epa-business", new Object[0]);
        for (DynamicObject evalObj : new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(evalObjIds)) {
            // Each object gets a heading with its performance file name and bill number, both
            // escaped; a null value prints as empty.
            html.append("<h2>").append(escape(evalObj.getString("perffile.name"))).append(" (")
                    .append(escape(evalObj.getString("perffile.billno"))).append(")</h2>");
            for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
                // Maps the area's registration id to an area kind; unknown ids give null.
                AreaRegEnum areaReg = AreaRegEnum.get(area.getLong("areareg.id"));
                // Custom areas and unknown kinds have no instance service, so they stay null.
                // Otherwise the area instance is read by its "areains" id through the service for
                // that kind.
                DynamicObject instance = areaReg == null || areaReg == AreaRegEnum.CUSTOM_AREA ? null
                        : ActivityEvaluationObjectDomainService.instanceService(areaReg).queryOne(area.getLong("areains"));
                // Areas without an instance are skipped, so an object with no printable areas
                // shows only its heading.
                if (instance == null) {
                    continue;
                }
                html.append("<table border=\"1\"><tr><th>").append(title).append("</th><th>%</th></tr>");
                for (DynamicObject indicator : instance.getDynamicObjectCollection("entryentity")) {
                    // Attached areas keep the indicator name in "keyactname"; all other kinds keep
                    // it in "indctrname".
                    String name = areaReg == AreaRegEnum.ATTACH_AREA ? indicator.getString("keyactname") : indicator.getString("indctrname");
                    // A null weight prints as an empty cell, and a weight that is present is
                    // appended as it is.
                    html.append("<tr><td>").append(escape(name)).append("</td><td>")
                            .append(indicator.get("weight") == null ? "" : indicator.get("weight")).append("</td></tr>");
                }
                html.append("</table>");
            }
        }
        try {
            // The file gets a generated name in the default temporary directory and is not deleted
            // here.
            File file = File.createTempFile("indicatorprint", ".html");
            Files.write(file.toPath(), html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            // The file's address is returned as a URI string, for example
            // "file:/tmp/indicatorprint123.html".
            return file.toURI().toString();
        } catch (IOException e) {
            // On a write failure the error is logged and null is returned, so callers must handle
            // null.
            LOG.error(e);
            return null;
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first so that the "&lt;" and "&gt;" produced afterwards are
        // not escaped again; for example, "a<b&c" becomes "a&lt;b&amp;c".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
