/*
 * The attachment dialog of the evaluation page: opened from the attachment button on the object,
 * cancel closes it and sends the object's attachment count to the page's attachment button again.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ActEvalDetailAttachmentEditTest {
    @Test
    void cancelRefreshesTheCount() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009001\"",
                "page epa_actevalobj_eval", "click attachmentap");
        FormView dialog = start.getCurrent();
        assertEquals("epa_attachment_add", dialog.getFormId());
        FormView eval = (FormView) dialog.getParentView();
        assertEquals(3000000101L, dialog.getModel().getDataEntity().getLong("id"));
        // the launcher prints the text the dialog set on its parent's panel through the client
        assertTrue(start.execute("op cancel").contains("client: epa_actevalobj_eval attachmentap.text=附件 (0)"));
        assertTrue(dialog.isClosed());
        assertEquals(2, eval.getClientViewProxy().getActions().stream().filter("attachmentap.text=附件 (0)"::equals).count());
    }
}
