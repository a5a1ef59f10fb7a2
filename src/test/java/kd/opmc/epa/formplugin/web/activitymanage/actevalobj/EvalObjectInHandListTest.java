/*
 * The list of an activity's objects in hand: the activity's objects that have not exited, each
 * node status shown as its text; "exit" makes the object leave the activity and the list reads its
 * rows again; from the exited list "readd" brings it back in hand, as it had reached a node.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class EvalObjectInHandListTest {
    @Test
    void listsObjectsInHandAndRefreshesAfterExit() {
        ConsoleLauncher start = EvalObjectJoinedListTest.start("3000001001", "epa_evalobjectinhandlist");
        ListView list = (ListView) start.getCurrent();
        assertEquals(1, list.getShownRows().size());
        assertEquals("Bob", list.getShownRows().get(0).get("perffile.name"));
        assertEquals("评估中", list.getShownRows().get(0).get("nodestatus"));
        start.execute("select 0");
        assertTrue(start.execute("op assessexit").contains("operation assessexit: success"));
        assertTrue(list.getSelectedRows().isEmpty());
        assertTrue(list.getShownRows().isEmpty());
        assertEquals("40", assessStatus(3000000502L));

        start.execute("page epa_activity");
        start.execute("child epa_actevalobjexited activity=3000001001");
        start.execute("select 1");
        start.execute("op readd");
        assertEquals("20", assessStatus(3000000502L));
    }

    static String assessStatus(long evalObjId) {
        return QueryServiceHelper.query("epa_actevalobj", "assessstaus", new QFilter[]{new QFilter("id", "=", evalObjId)})
                .get(0).getString("assessstaus");
    }
}
