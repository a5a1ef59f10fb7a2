/*
 * Opens the evaluation pages as the start does: loads
 * data/evaluate/evaluating.json, opens the process page and the record page from it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

public final class RecordStart {
    private RecordStart() {
    }

    /** The start with the process page open (with those params). */
    public static ConsoleLauncher process(String processParams) throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = RecordStart.class.getResourceAsStream("/data/evaluate/evaluating.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open epa_evaluatingprocess " + processParams);
        return start;
    }

    /** The start with the record page of the object open from the process page. */
    public static ConsoleLauncher start(long evalObjId) throws IOException {
        ConsoleLauncher start = process("");
        start.execute("child epa_actevalobj_evalres pkid=" + evalObjId);
        return start;
    }

    /** The open page of that form number, made current. */
    public static FormView page(ConsoleLauncher start, String formId) {
        start.execute("page " + formId);
        return start.getCurrent();
    }
}
