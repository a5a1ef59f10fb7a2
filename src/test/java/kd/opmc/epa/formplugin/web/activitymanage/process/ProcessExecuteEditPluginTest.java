/*
 * The process page of an assessment activity, opened from the activity list's name link: one card
 * per node of the time plan with its object count, the current node's tabs and list, the header
 * panels switching the tabs, and the execute-process permission checked on each click.
 */
package kd.opmc.epa.formplugin.web.activitymanage.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

/**
 * Each step goes through the console launcher on a data set read from JSON, and the checks read
 * the page's model, controls and messages, not rendered output.
 */
class ProcessExecuteEditPluginTest {
    @Test
    void showsNodeCardsAndSwitchesLabs() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        // The try-with-resources closes the resource stream, and the \A delimiter makes next()
        // return the whole file as one token.
        try (InputStream in = getClass().getResourceAsStream("/data/activity/process.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_assessactivityconflist");
        start.execute("link name 0");
        // After the name link, the current view is the embedded list of the current node, not the
        // process page; the page command below moves to the process page.
        assertEquals("epa_tobeevaluated", ((ListShowParameter) start.getCurrent().getFormShowParameter()).getBillFormId());
        start.execute("page epa_processmanage");
        FormView view = start.getCurrent();
        // Card rows count from 0: row 1 is the Evaluation node and the selected card, with 2
        // objects against 1 on row 0.
        assertEquals("Evaluation", view.getModel().getValue("nodename", 1));
        assertEquals(1, view.getModel().getValue("nodecount", 0));
        assertEquals(2, view.getModel().getValue("nodecount", 1));
        assertEquals(true, view.getModel().getValue("isselected", 1));
        assertTrue(view.isVisible("tobeevaluatedap"));
        assertFalse(view.isVisible("joinedap"));
        assertEquals("1", ((Label) view.getControl("finishcount")).getText());
        assertEquals("4", ((Label) view.getControl("addcount")).getText());

        // Clicking the finish panel sets selectlab to "-1" and swaps which tab is visible.
        start.execute("click finishflex");
        assertEquals("-1", view.getModel().getValue("selectlab"));
        assertTrue(view.isVisible("joinedap"));
        assertFalse(view.isVisible("tobeevaluatedap"));

        // No grant is given to user 11, so this click ends in the permission error as the last
        // message, and selectlab is still "-1".
        start.execute("user 11");
        start.execute("click notjoinflex");
        assertEquals("-1", view.getModel().getValue("selectlab"));
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", view.getMessages().get(view.getMessages().size() - 1));
    }
}
