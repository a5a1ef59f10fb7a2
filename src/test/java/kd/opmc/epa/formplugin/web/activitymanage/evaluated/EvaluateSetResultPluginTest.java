/*
 * "Not taking part in evaluation" from the to-be-evaluated list: the dialog rounds the score to
 * the form's precision, refuses a score out of range and a missing level, and hands the result
 * back; the object then has that result and, evaluation being the last node, is completed.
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
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EvaluateSetResultPluginTest {
    @Test
    void setsResultOfObjectNotTakingPart() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = getClass().getResourceAsStream("/data/evaluated/tobeevaluated.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 72");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("select 2");
        assertTrue(start.execute("op donothing_noparteval").contains("opened: epa_notparticipateeval"));
        FormView dialog = start.getCurrent();
        assertEquals("不参与评估", dialog.getTitle());
        assertEquals("1", ((Label) dialog.getControl("totalnumlab")).getText());
        start.execute("set scorefield 120.0");
        start.execute("set levelfield \"3000000911\"");
        assertTrue(start.execute("op donothing_comfire").contains("error: 已超出评估表评分限制范围：0~100。"));
        start.execute("set levelfield null");
        start.execute("set scorefield 86.456");
        assertEquals(new BigDecimal("86.46"), dialog.getModel().getValue("scorefield"));
        assertTrue(start.execute("op donothing_comfire").contains("error: 请填写“绩效评估等级”。"));
        start.execute("set levelfield \"3000000911\"");
        assertTrue(start.execute("op donothing_comfire").contains("success: 不参与评估设置成功"));
        DynamicObject cid = BusinessDataServiceHelper.loadSingle(3000000603L, "epa_actevalobj");
        assertEquals("30", cid.getString("assessstaus"));
        assertEquals(new BigDecimal("86.46"), cid.getBigDecimal("fsop"));
        assertEquals("1", cid.getString("flop"));
    }
}
