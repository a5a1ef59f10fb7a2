/*
 * The person card of an interview record: the object's file name and number, and the person fields
 * the assessment form's staff information configuration shows, each with its caption.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class InterviewPersonInfoPluginTest {
    @Test
    void showsConfiguredPersonFields() {
        ConsoleLauncher start = ToBeInterviewObjListTest.load();
        start.execute("user 11");
        start.execute(InterviewTaskProcessPluginTest.OPEN + "3000000921");
        start.execute("child epa_personinfointer");
        FormView card = start.getCurrent();
        assertEquals("PF32", ((Label) card.getControl("number")).getText());
        assertEquals("部门：", ((Label) card.getControl("key1")).getText());
        assertEquals("Sales", ((Label) card.getControl("value1")).getText());
        assertEquals("2020-05-01", ((Label) card.getControl("value2")).getText());
        assertFalse(card.isVisible("ap3"));
    }
}
