/*
 * The interview activity form: picking assessment activities fills the activity entry, save and
 * start stores the activity running and adds the objects of the picked activities, the prompt after
 * it leads to the activity's process page, and an activity already running is refused a second
 * start; a row of its activity entry is selected and removed, and deleting picked rows keeps the
 * other activities.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each test loads the interview data afresh and grants the same three permissions before opening a
 * new activity form, so the two share no state. The first walks one ordered script: it picks an
 * activity in the look-up, returns it into the entry and runs save-and-start. It then checks the
 * stored status and the created objects, follows the prompt to the process page, and reopens a
 * running activity to see the refused start and the row delete. The second picks two activities
 * and deletes one entry row, checking that the entry and the activityids field change together.
 */
class InterviewAcitivityEditTest {
    @Test
    void savesAndStartsWithTheObjectsOfPickedActivities() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("grant epa_intactivity 47156aff000000ac");
        start.execute("grant epa_activity 47150e89000000ac");
        start.execute("grant epa_scheme 47150e89000000ac");
        start.execute("open epa_intactivity");
        FormView form = start.getCurrent();
        start.execute("set name Q1");
        start.execute("set isevaluteavtivity true");
        // The look-up opened from activityids returns its first row, activity 3000001001, into the
        // first row of activityentry.
        start.execute("click activityids");
        start.execute("select 0");
        start.execute("op returndata");
        assertEquals(3000001001L, form.getModel().getEntryEntity("activityentry").get(0).getLong("activity.id"));
        // After save-and-start, the page in front is the epa_intactsaveandstart prompt, and the
        // form's last message gives the count of objects added.
        start.execute("op donothing_savestartup");
        assertEquals("epa_intactsaveandstart", start.getCurrent().getFormId());
        assertEquals("success: 添加成功条数：3。", ToBeInterviewObjListTest.last(form.getMessages()));
        // The key is read after the save so that it can be used both for the stored checks and for
        // the process page parameter.
        Object id = form.getModel().getDataEntity().getPkValue();
        assertEquals("20", BusinessDataServiceHelper.loadSingle(id, "epa_intactivity").getString("activitystatus"));
        // The objects whose interact points at the new activity number 3, the same count the
        // message reports.
        assertEquals(3, BusinessDataServiceHelper.load("epa_interobj", "id", new QFilter[]{new QFilter("interact", "=", id)}).length);
        // Returning from the prompt opens the process page titled after the name set earlier, with
        // the activity key passed as the interact parameter.
        start.execute("op returndata");
        assertEquals("执行过程管理-Q1", start.getCurrent().getTitle());
        assertEquals(id, start.getCurrent().getFormShowParameter().getCustomParam("interact"));

        // Activity 3000000702 is stored as running, so a second start is refused and the message
        // names its status.
        start.execute("open epa_intactivity pkid=3000000702");
        FormView running = start.getCurrent();
        start.execute("op donothing_savestartup");
        assertEquals("error: 面谈活动状态为“执行中”，不支持重复启动。", ToBeInterviewObjListTest.last(running.getMessages()));
        start.execute("select activityentry 0");
        // Row 0 is the selected grid row that deleteentry then removes.
        assertArrayEquals(new int[]{0}, ((EntryGrid) running.getControl("activityentry")).getSelectRows());
        start.execute("op deleteentry");
        assertEquals("success: 删除成功", ToBeInterviewObjListTest.last(running.getMessages()));
    }

    @Test
    void deletesPickedActivityRowsAndKeepsTheOthers() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("grant epa_intactivity 47156aff000000ac");
        start.execute("grant epa_activity 47150e89000000ac");
        start.execute("grant epa_scheme 47150e89000000ac");
        start.execute("open epa_intactivity");
        FormView form = start.getCurrent();
        start.execute("click activityids");
        // Both look-up rows are returned, so the entry holds two activities before the delete.
        start.execute("select 0 1");
        start.execute("op returndata");
        start.execute("select activityentry 0");
        start.execute("op deleteentry");
        assertEquals("success: 删除成功", ToBeInterviewObjListTest.last(form.getMessages()));
        DynamicObjectCollection rows = form.getModel().getEntryEntity("activityentry");
        // Deleting row 0 removes activity 3000001001, leaving only 3000001002.
        assertEquals(1, rows.size());
        assertEquals(3000001002L, rows.get(0).getLong("activity.id"));
        // Each item of the multi-select field keeps the activity key in fbasedataid.id; it also
        // drops to 3000001002, so the field stays in step with the entry.
        DynamicObjectCollection ids = (DynamicObjectCollection) form.getModel().getValue("activityids");
        assertEquals(1, ids.size());
        assertEquals(3000001002L, ids.get(0).getLong("fbasedataid.id"));
    }
}
