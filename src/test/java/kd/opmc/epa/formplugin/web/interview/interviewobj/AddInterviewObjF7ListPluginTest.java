/*
 * Adding interview objects from the waiting list: the look-up lists the evaluation objects of the
 * linked assessment activity not yet taken and not exited that the user may see, a row click names
 * the row by its person, and the picked object joins the activity as waiting.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class AddInterviewObjF7ListPluginTest {
    @Test
    void namesPickedRowsAndAddsThem() {
        ConsoleLauncher start = ToBeInterviewObjListTest.start("epa_tobeinterviewobj");
        ListView waiting = (ListView) start.getCurrent();
        start.execute("grant epa_actevalobj 47150e89000000ac");
        start.execute("op addinterobj");
        ListView lookup = (ListView) start.getCurrent();
        assertEquals(1, lookup.getShownRows().size());
        start.execute("click billlistap 0");
        assertEquals("Dan", lookup.getSelectedRows().get(0).getName());
        start.execute("op returndata");
        assertEquals("success: 全部成功。", ToBeInterviewObjListTest.last(waiting.getMessages()));
        assertEquals("Dan", waiting.getShownRows().get(2).get("perffile.name"));
    }
}
