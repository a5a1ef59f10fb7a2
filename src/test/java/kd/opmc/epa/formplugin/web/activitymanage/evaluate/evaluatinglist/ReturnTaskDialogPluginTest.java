/*
 * The return dialog opened from the evaluation task list: it tells how many tasks go back to
 * evaluation, refuses a reason over 255 characters, and returns the reason and closes; with no
 * reason typed it returns an empty one.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ReturnTaskDialogPluginTest {
    @Test
    void returnsReasonOfAtMost255() throws IOException {
        ConsoleLauncher start = EvaluatingStart.start(true);
        start.execute(EvaluatingStart.PERSON_LIST);
        start.execute("select 0");
        start.execute("op returneval");
        FormView dialog = start.getCurrent();
        assertEquals("已选择数据条数： 1，退回评估后，已完成的节点和角色将按原顺序依次重新评估，确定退回？",
                ((Label) dialog.getControl("tipslab")).getText());
        char[] tooLong = new char[256];
        Arrays.fill(tooLong, 'x');
        start.execute("set reason " + new String(tooLong));
        start.execute("op confirm");
        assertFalse(dialog.isClosed());
        assertEquals("error: “原因”的输入长度已超出限定范围：0~255。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        start.execute("set reason \"Two days late\"");
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        assertEquals("Two days late", dialog.getReturnData());

        start = EvaluatingStart.start(true);
        start.execute(EvaluatingStart.PERSON_LIST);
        start.execute("select 0");
        start.execute("op returneval");
        FormView empty = start.getCurrent();
        start.execute("op confirm");
        assertTrue(empty.isClosed());
        assertEquals("", empty.getReturnData());
    }
}
