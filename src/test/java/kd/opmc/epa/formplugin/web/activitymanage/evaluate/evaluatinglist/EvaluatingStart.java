/*
 * Starts the evaluating pages as the start does: loads data/evaluate/evaluating.json, becomes user
 * 10 with the activity's process management permission (or user 11 without it) and opens the
 * process page that holds the evaluating lists.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.mvc.console.ConsoleLauncher;

final class EvaluatingStart {
    static final String PERSON_LIST = "child epa_evalpersonlist nodeseq=(int)2 activity=3000001001 evalflow=3000000901 nodeId=3000000801";

    private EvaluatingStart() {
    }

    static ConsoleLauncher start(boolean permitted) throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = EvaluatingStart.class.getResourceAsStream("/data/evaluate/evaluating.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute(permitted ? "user 10" : "user 11");
        if (permitted) {
            start.execute("grant epa_activity 37LTQSOQE94P");
        }
        start.execute("open epa_evaluatingprocess");
        start.execute("child epa_evallisttemplate activity=3000001001 nodeindex=(int)2");
        return start;
    }
}
