/*
 * Setting handlers of the roles waiting at one node of an interview flow: each role row shows its
 * object and handlers, "sethandler" opens the picker for the selected roles and runs again with
 * the handlers picked, which then are the role's handlers in place of those it had; on a page no
 * longer under its process page it asks to reopen instead.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InterviewSetHandlerListTest {
    static final String LIST = "child epa_interrolequery interact=3000000702 flowDefId=3000000601 seq=(int)1";

    /** The roles list of node 1 of flow 3000000601, on the handler page of the process page of activity 3000000702. */
    static ConsoleLauncher start() {
        ConsoleLauncher start = ToBeInterviewObjListTest.start("epa_intersethandler");
        start.execute(LIST);
        return start;
    }

    @Test
    void setsHandlersOfSelectedRoles() {
        ConsoleLauncher start = start();
        ListView list = (ListView) start.getCurrent();
        assertEquals("Ann", list.getShownRows().get(0).get("epa_interobj.perffile.name"));
        assertEquals("Lee", list.getShownRows().get(0).get("evalpersonshow"));
        start.execute("select 0");
        start.execute("op sethandler");
        FormView picker = start.getCurrent();
        assertEquals("epa_setinterviewer", picker.getFormId());
        start.execute("click evaluaties");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        Map<String, Object> returned = new HashMap<>();
        returned.put("handlers", Arrays.asList(12L));
        returned.put("selectIds", Arrays.asList(3000000933L));
        assertEquals(returned, picker.getReturnData());
        assertEquals(list, start.getCurrent());

        start.execute("open epa_intersethandler");
        start.execute(LIST);
        start.execute("select 0");
        assertTrue(start.execute("op sethandler").contains("confirm waiting: “面谈活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。"));
    }

    @Test
    void storesHandlersPicked() {
        ConsoleLauncher start = ToBeInterviewObjListTest.start("epa_intersethandler");
        start.execute("child epa_interrolequery interact=3000000703 flowDefId=3000010601 seq=(int)1");
        ListView list = (ListView) start.getCurrent();
        assertEquals("Lee", list.getShownRows().get(0).get("evalpersonshow"));
        start.execute("select 0");
        start.execute("op sethandler");
        start.execute("click evaluaties");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertEquals("Wu", list.getShownRows().get(0).get("evalpersonshow"));
        DynamicObjectCollection tasks = QueryServiceHelper.query("pbs_flowrutask", "handler,taskstatus",
                new QFilter[]{new QFilter("flowrurole", "=", 3000010931L)});
        assertEquals(1, tasks.size());
        assertEquals(12L, tasks.get(0).getLong("handler"));
        assertEquals("10", tasks.get(0).getString("taskstatus"));
    }
}
