/*
 * The list of the roles at a node of a formulation flow, opened from the progress page's node card:
 * only the roles of that activity, flow and node position, each role name with its status.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class FormulatePersonListTest {

    @Test
    void listsRolesOfNodeWithStatus() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("child epa_formulateprocess activity=3000001001 objectscope=3000000003");
        ListView list = (ListView) start.getCurrent();
        assertEquals("epa_formulatepersonview", list.getBillFormId());
        assertEquals(1, list.getShownRows().size());
        assertEquals("Zhou Ba", list.getShownRows().get(0).get("epa_actevalobj.name"));
        assertEquals("Employee（进行中）", String.valueOf(list.getShownRows().get(0).get("flowdefrole.rolename")));
    }
}
