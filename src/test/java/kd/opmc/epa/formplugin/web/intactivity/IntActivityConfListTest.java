/*
 * The interview activity list: each activity with the counts of its interview objects; starting a
 * waiting activity linked to assessment activities adds their objects that have not exited, ending
 * refuses an activity with interviews in progress and ends another after the confirm; the name
 * link opens the activity's process page. Where the start asks first, the startup dialog's choice
 * decides whether the objects are added, and an activity linked to none starts without asking.
 */
package kd.opmc.epa.formplugin.web.intactivity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.opmc.epa.formplugin.web.interview.interviewobj.ToBeInterviewObjListTest;

class IntActivityConfListTest {
    @Test
    void startsAndEndsInterviewActivities() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("grant epa_intactivity 1//K7E3YE3D6");
        start.execute("open epa_intactivityconflist");
        ListView list = (ListView) start.getCurrent();
        assertEquals(3, list.getShownRows().get(1).get("all"));
        assertEquals(1, list.getShownRows().get(1).get("haveinhand"));

        start.execute("select 0");
        start.execute("op startupactivity");
        assertEquals("20", list.getShownRows().get(0).get("activitystatus"));
        assertEquals(3, list.getShownRows().get(0).get("joined"));
        assertEquals("success: 添加面谈对象成功：3。", last(list.getMessages()));

        start.execute("select 1");
        start.execute("op endactivity");
        assertEquals("error: 当前活动中存在未完成的面谈任务，不支持结束面谈。", last(list.getMessages()));
        start.execute("select 0");
        start.execute("op endactivity");
        start.execute("confirm yes");
        assertEquals("30", list.getShownRows().get(0).get("activitystatus"));
        assertEquals("success: 结束成功", last(list.getMessages()));

        start.execute("link name 1");
        assertEquals("执行过程管理-2023 interview", start.getCurrent().getTitle());
        assertEquals(Long.valueOf(3000000702L), start.getCurrent().getFormShowParameter().getCustomParam("interact"));
    }

    @Test
    void startsOnlyWhenTheStartupDialogSaysSo() {
        ConsoleLauncher start = loadWithStartupDialog();
        start.execute("grant epa_intactivity 1//K7E3YE3D6");
        start.execute("open epa_intactivityconflist");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op startupactivity");
        assertEquals("epa_intactivitystartup", start.getCurrent().getFormId());
        start.execute("set data 2");
        start.execute("op returndata");
        assertEquals("20", list.getShownRows().get(0).get("activitystatus"));
        assertEquals(0, list.getShownRows().get(0).get("joined"));
        assertEquals("success: 启动成功。", last(list.getMessages()));
    }

    @Test
    void startsActivityLinkedToNoneWhereTheStartAsks() {
        ConsoleLauncher start = loadWithStartupDialog();
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(3000000701L, "epa_intactivity");
        activity.set("isevaluteavtivity", false);
        SaveServiceHelper.save(new DynamicObject[]{activity});
        start.execute("grant epa_intactivity 1//K7E3YE3D6");
        start.execute("open epa_intactivityconflist");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op startupactivity");
        assertEquals("20", list.getShownRows().get(0).get("activitystatus"));
        assertEquals("success: 启动成功。", last(list.getMessages()));
    }

    static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    /** The interview data with the customer parameter that has the start ask whether to add the objects. */
    private static ConsoleLauncher loadWithStartupDialog() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        Map<String, Object> param = new HashMap<>();
        param.put("id", 3000000901L);
        param.put("number", "EPA_INTACTSTARTUPDIALOG");
        param.put("value", "1");
        MemoryStore.load(Collections.singletonMap("pbs_perfparamconfig", Collections.singletonList(param)));
        return start;
    }
}
