/*
 * Starts the evaluation pages as the start does: loads a data file of data/evaluatedetail, becomes
 * the evaluator (user 10) and opens the task entry page on batch task 3000009001.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.mvc.console.ConsoleLauncher;

public final class EvalDetailStart {
    private EvalDetailStart() {
    }

    public static ConsoleLauncher start(String dataFile, String... commands) {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = EvalDetailStart.class.getResourceAsStream("/data/evaluatedetail/" + dataFile);
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 10");
        for (String command : commands) {
            start.execute(command);
        }
        return start;
    }
}
