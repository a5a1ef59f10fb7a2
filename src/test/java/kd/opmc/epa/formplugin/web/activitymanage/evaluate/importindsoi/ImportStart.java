/*
 * Starts the indicator score pages as the start does: loads data/evaluate/evaluating.json and opens
 * the process page the score list and the import start page are opened from.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.mvc.console.ConsoleLauncher;

final class ImportStart {
    static final String IMPORT_PAGE = "child epa_importindsoistart activity=3000001001 selectIds=[3000000101] formId=epa_objimportscoreind";

    private ImportStart() {
    }

    static ConsoleLauncher start() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = ImportStart.class.getResourceAsStream("/data/evaluate/evaluating.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open epa_evaluatingprocess");
        return start;
    }
}
