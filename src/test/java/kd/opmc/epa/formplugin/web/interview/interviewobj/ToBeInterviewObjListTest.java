/*
 * The interview objects waiting for their interview, opened from the process page of an activity:
 * starting one runs its interview flow (it moves to the interviews in progress), switching the flow
 * of another gives it a run process of the chosen flow, and deleting asks first.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ToBeInterviewObjListTest {
    /** The interview data loaded, as user 10 with the process permission on interview activities. */
    public static ConsoleLauncher load() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = ToBeInterviewObjListTest.class.getResourceAsStream("/data/interview/interview.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("grant epa_intactivity 37LTQSOQE94P");
        return start;
    }

    /** That list opened from the process page of activity 702. */
    static ConsoleLauncher start(String list) {
        ConsoleLauncher start = load();
        start.execute("open epa_interviewprocess");
        start.execute("child " + list + " interact=3000000702");
        return start;
    }

    @Test
    void startsSwitchesAndDeletes() {
        ConsoleLauncher start = start("epa_tobeinterviewobj");
        ListView list = (ListView) start.getCurrent();
        assertEquals(2, list.getShownRows().size());
        start.execute("select 0");
        start.execute("op startup");
        assertEquals("success: 全部启动成功。", last(list.getMessages()));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000000801L, "epa_interobj").getString("interstatus"));
        assertEquals("Cid", list.getShownRows().get(0).get("perffile.name"));

        start.execute("select 0");
        start.execute("op changeprocess");
        start.execute("select flowentry 0");
        start.execute("op confirm");
        assertEquals(list, start.getCurrent());
        assertEquals("success: 切换成功", last(list.getMessages()));
        DynamicObject switched = BusinessDataServiceHelper.loadSingle(3000000803L, "epa_interobj");
        assertEquals(3000000601L, switched.getLong("interflow"));
        assertEquals(3000000803L, BusinessDataServiceHelper.loadSingle(switched.getLong("interflowins"), "pbs_flowruproc").getLong("actevalobj"));

        start.execute("select 0");
        start.execute("op delinerobj");
        start.execute("confirm yes");
        assertEquals("success: 删除成功。", last(list.getMessages()));
        assertNull(BusinessDataServiceHelper.loadSingle(3000000803L, "epa_interobj"));
    }

    static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }
}
