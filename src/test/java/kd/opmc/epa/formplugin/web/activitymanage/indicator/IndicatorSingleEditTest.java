/*
 * The single indicator page of an evaluation object in a formulation task, opened from the task
 * message: the header, the formulate buttons and one page per indicator area; submitting checks
 * the areas' indicator weights and then submits the task.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * JUnit makes a new instance for each test, so each test starts on a new console with freshly
 * loaded data.
 */
class IndicatorSingleEditTest {
    private final ConsoleLauncher start = new ConsoleLauncher();

    @BeforeEach
    void load() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
    }

    /**
     * Opens the task message for the task and object, then switches to the single page that the
     * message opened; the returned view is that page.
     */
    private FormView open(long taskId, long objId) {
        start.execute("open epa_indicatormsg taskId=" + taskId + " pkId=" + objId);
        start.execute("page epa_indicator_single");
        return start.getCurrent();
    }

    /**
     * Reads the stored flow task status, so a submit can be checked in the data itself.
     */
    private String taskStatus(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "pbs_flowrutask").getString("taskstatus");
    }

    @Test
    void showsAreasAndSubmitsTask() {
        // Task 3000000301 is the formulation task of object 3000000101, so the page opens
        // editable.
        FormView page = open(3000000301L, 3000000101L);
        assertEquals(OperationStatus.EDIT, page.getFormShowParameter().getStatus());
        assertEquals("Wang Wu", ((Label) page.getControl("name")).getText());
        assertEquals("Hundred points", ((Label) page.getControl("scoresystemap")).getText());
        // A formulation task shows the formulate buttons and hides the audit ones.
        assertTrue(page.isVisible("formulateap"));
        assertFalse(page.isVisible("auditap"));
        List<String> areas = page.getOpened();
        // The area page is the last child that the single page opened.
        FormView area = (FormView) page.getView(areas.get(areas.size() - 1));
        assertEquals("epa_genareains_assign", area.getFormId());
        // This area has two indicator rows, whose weights the submit checks.
        assertEquals(2, area.getModel().getEntryRowCount("entryentity"));

        // A valid submit shows success, turns the page to view only and moves the task from 30 to
        // 40.
        start.execute("op assindsubmit");
        assertEquals("success: 提交成功", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals(OperationStatus.VIEW, page.getFormShowParameter().getStatus());
        assertEquals("40", taskStatus(3000000301L));
    }

    @Test
    void refusesSubmitWhenWeightsMissHundred() {
        FormView page = open(3000000301L, 3000000101L);
        // Commands act on the current page, so the area page must be current before its weight can
        // be changed.
        start.execute("page epa_genareains_assign");
        start.execute("set weight 30 1");
        // The area is saved so that the submit check sees the new weight.
        start.execute("op save");
        // The single page must be current again before submitting.
        start.execute("page epa_indicator_single");
        start.execute("op assindsubmit");
        // With row 1 set to 30 the weights add up to 90%, not 100%, so submit is refused with the
        // object's name and number.
        assertEquals("tip: Wang Wu（F001）：指标权重之和（90%）不等于100%。", page.getMessages().get(page.getMessages().size() - 1));
        // A refused submit leaves the task at status 30.
        assertEquals("30", taskStatus(3000000301L));
    }
}
