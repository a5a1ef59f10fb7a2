/*
 * The list of evaluated objects of an activity: it lists the objects that finished evaluation with
 * their score at the form's precision, their flow and their end time, opens an object's evaluation
 * details from its name, and opens the result entry while the activity executes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class EvaluateEvaluatedListTest {
    @Test
    void listsTheEvaluatedObjects() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_evaluated activity=3000001002 nodeindex=(int)2");
        ListView list = (ListView) start.getCurrent();
        assertEquals(1, list.getShownRows().size());
        Map<String, Object> row = list.getShownRows().get(0);
        assertEquals("Zhao Liu", row.get("person.name"));
        assertEquals("85.46", String.valueOf(row.get("sop")));
        assertEquals("2024-06-03 17:00", row.get("assessendtime"));
        assertTrue(start.execute("link person.name 0").contains("opened: epa_actevalobj_evalres"));
        start.execute("page " + list.getFormId());
        start.execute("op donothing_inputevalresult");
        FormView entry = start.getCurrent();
        assertEquals("epa_enterevalresult", entry.getFormId());
        assertEquals("录入评估结果", entry.getTitle());
        assertEquals(Integer.valueOf(2), entry.getFormShowParameter().getCustomParam("nodeindex"));
        start.execute("op btnok");
        assertTrue(entry.isClosed());
        assertEquals(list, start.getCurrent());
    }
}
