/*
 * The flow change dialogs: the formulate change form lists the indicator-setting flows of the
 * performance workflow, the interview change form its interview flows; confirm returns the
 * selected flow with its version.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ChangeFormulateFlowPluginTest {
    @Test
    void returnsSelectedFlowOfTheFormsType() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/flows.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open epa_changeassgroupflow perfWorkFlowId=3000005001");
        FormView view = start.getCurrent();
        start.execute("select flowentry 0");
        start.execute("op confirm");
        assertEquals(Collections.singletonMap(3000000601L, 3000007001L), view.getReturnData());

        start.execute("open epa_changeinterview perfWorkFlowId=3000005001");
        FormView interview = start.getCurrent();
        start.execute("select flowentry 0");
        start.execute("op confirm");
        assertEquals(Collections.singletonMap(3000000605L, 3000007005L), interview.getReturnData());
        assertTrue(interview.isClosed());
    }
}
