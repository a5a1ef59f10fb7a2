/*
 * Opens the set-evaluator list as the start does: loads data/evaluate/evaluating.json, becomes user
 * 10 with the activity's process management permission and opens the list from the process page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.mvc.console.ConsoleLauncher;

final class EvaluatorStart {
    private EvaluatorStart() {
    }

    static ConsoleLauncher start() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = EvaluatorStart.class.getResourceAsStream("/data/evaluate/evaluating.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_evaluatingprocess");
        start.execute("child epa_evallisttemplate activity=3000001001 nodeindex=(int)2");
        start.execute("child epa_setevaluatorcorsslist activity=3000001001 flowDefId=3000000901 nodeindex=(int)2 flownode=3000000801");
        return start;
    }
}
