/*
 * The indicator task message, opened from a task: one task opens the single indicator page of its
 * object, a batch with several tasks of the user opens the workbench with them, and a batch with
 * none of the user's tasks does not open.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class IndicatorMsgPluginTest {

    @Test
    void opensSingleOrWorkbenchOrRefuses() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("open epa_indicatormsg taskId=3000000301 pkId=3000000101");
        start.execute("page epa_indicator_single");
        FormView single = start.getCurrent();
        assertEquals("epa_indicator_single", single.getFormId());
        assertEquals(3000000101L, ((BaseShowParameter) single.getFormShowParameter()).getPkId());

        start.execute("open epa_indicatormsg batchTaskId=\"3000009001\" mask=3000000101");
        FormView workbench = (FormView) start.getCurrent();
        assertEquals("epa_indicatorworkbench", workbench.getFormId());
        List<Map<String, Object>> tasks = SerializationUtils.deSerializeFromBase64(
                (String) workbench.getFormShowParameter().getCustomParam("maps"));
        assertEquals(2, tasks.size());

        assertTrue(start.execute("open epa_indicatormsg batchTaskId=\"3000009002\"").contains("cancelled: 该任务已失效或不属于当前处理人。"));
    }
}
