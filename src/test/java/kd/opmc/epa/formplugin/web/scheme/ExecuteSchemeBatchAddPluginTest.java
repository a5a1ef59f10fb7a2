/*
 * Batch add of a scope's execution plans: one row per quarter without a plan, the workflow and
 * assessment form set on the selected rows, and the rows with a workflow saved as plans.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data file is read through a relative path, so the test must run from the project root.
 */
class ExecuteSchemeBatchAddPluginTest {
    @Test
    void savesRowsWithWorkflow() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/executescheme.json")), StandardCharsets.UTF_8));
        start.execute("user 10");
        start.execute("open epa_scheme pkid=3000000201");
        start.execute("child epa_executeschemedynamic schemeId=3000000201 cycletype=3000000012");
        // child opens the plans page inside the scheme; the current view is then a card, so the
        // page is taken as its parent.
        FormView page = (FormView) start.getCurrent().getParentView();
        start.execute("op donothing_add");
        FormView add = start.getCurrent();
        DynamicObjectCollection rows = add.getModel().getEntryEntity("schemeentry");
        // Three quarters have no plan, so three rows are proposed, the first named 2024
        // scheme-Q2-Managers.
        assertEquals(3, rows.size());
        assertEquals("2024 scheme-Q2-Managers", rows.get(0).getString("name"));
        // Only rows 0 and 1 get the workflow, row 0 of the picker, while the assessment form, row
        // 1 of its picker, goes to all three rows.
        start.execute("select schemeentry 0 1");
        start.execute("op donothing_setworkflow");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("select schemeentry 0 1 2");
        start.execute("op donothing_setassessform");
        start.execute("select 1");
        start.execute("op returndata");
        assertEquals(3000000402L, rows.get(2).getLong("assessform.id"));

        // The first batch save runs before the add right is granted, so it fails with the
        // permission error.
        start.execute("op batchsave");
        List<String> messages = add.getMessages();
        assertEquals("error: 无“考核计划执行方案”的“新增”权限，请联系管理员。", messages.get(messages.size() - 1));
        start.execute("grant epa_executescheme 47156aff000000ac");
        start.execute("op batchsave");
        // Two rows succeed, rows 0 and 1, the only ones with a workflow; row 2 is not saved.
        assertEquals(2, ((Map<?, ?>) add.getReturnData()).get("success"));
        // Sorted by name there are three plans, the one already there plus the two new ones;
        // plans.get(1) is the Q3 plan with form 3000000402 and workflow 3000000601.
        DynamicObjectCollection plans = QueryServiceHelper.query("epa_executescheme", "name,assessform,perfworkflow",
                new QFilter[]{new QFilter("scheme", "=", 3000000201L)}, "name");
        assertEquals(3, plans.size());
        assertEquals("2024 scheme-Q3-Managers", plans.get(1).getString("name"));
        assertEquals(3000000402L, plans.get(1).getLong("assessform"));
        assertEquals(3000000601L, plans.get(1).getLong("perfworkflow"));
        // The count message is posted on the scheme's plans page, not on the add form.
        assertEquals("success: 新增考核执行计划成功，总条数：2。", page.getMessages().get(page.getMessages().size() - 1));
    }
}
