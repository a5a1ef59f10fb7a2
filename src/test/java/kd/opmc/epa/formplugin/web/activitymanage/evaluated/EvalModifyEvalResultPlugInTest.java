/*
 * Modifying the evaluation results of evaluated objects: one row per object with its score and
 * level, a score out of range refused, a score rounded up to the form's precision; confirming
 * writes the evaluated object's new result and reports the object no longer evaluated.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EvalModifyEvalResultPlugInTest {
    @Test
    void modifiesResultsOfEvaluatedObjects() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = getClass().getResourceAsStream("/data/evaluated/tobeevaluated.json");
        // The data has to be loaded into the console before any command, because the user, the
        // grant and every page below read from it.
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 72");
        // User 72 needs the activity permission code, or opening the activity page would fail.
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_activity pkid=3000001001");
        // The activity page is kept because the confirm result message is posted to it and not to
        // the dialog.
        FormView parent = start.getCurrent();
        // Two evaluated object ids are passed, and each becomes one row of
        // assessobjectentryentity, hence the row count of 2.
        start.execute("child epa_modifyeval activity=3000001001 evalObjectIds=[3000000604,3000000605]");
        FormView dialog = start.getCurrent();
        assertEquals(2, dialog.getModel().getEntryRowCount("assessobjectentryentity"));
        assertEquals("3000000912", dialog.getModel().getValue("levelfield", 0));
        // The trailing 0 is the entry row index; 191.0 lies outside 0~100, so the set is refused
        // with an error.
        assertTrue(start.execute("set scorefield 191.0 0").contains("error: “绩效评估得分”已超出评估表评分限制范围：0~100。"));
        start.execute("set scorefield 91.234 0");
        // 91.234 is rounded up to the form's two decimals, giving 91.24 and not 91.23.
        assertEquals(new BigDecimal("91.24"), dialog.getModel().getValue("scorefield", 0));
        start.execute("set levelfield \"3000000911\" 0");
        // The operation key is spelled comfirm.
        start.execute("op comfirm");
        // Of the 2 objects, 1 is written and 1 fails, because Eve's process is no longer at the
        // completed evaluation step.
        assertEquals("message: 总数：2，启动成功：1，失败：1。 / Eve (P55) ：绩效流程进度已不在“绩效评估-已完成”。",
                parent.getMessages().get(parent.getMessages().size() - 1));
        DynamicObject dan = BusinessDataServiceHelper.loadSingle(3000000604L, "epa_actevalobj");
        assertEquals(new BigDecimal("91.24"), dan.getBigDecimal("fsop"));
        assertEquals("1", dan.getString("flop"));
        // The second object's sop still reads 70.0 after confirm.
        assertEquals(new BigDecimal("70.0"), BusinessDataServiceHelper.loadSingle(3000000605L, "epa_actevalobj").getBigDecimal("sop"));
    }
}
