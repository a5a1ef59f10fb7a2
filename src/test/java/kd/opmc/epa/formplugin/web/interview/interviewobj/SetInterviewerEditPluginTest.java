/*
 * The handler picker of the set-handler list: for one selected role it starts with that role's
 * handlers (for several it starts empty), a person picked becomes the handler as that person's
 * user, and confirm returns the handlers with the selected roles.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class SetInterviewerEditPluginTest {
    @Test
    void picksHandlersAsUsers() {
        ConsoleLauncher start = InterviewSetHandlerListTest.start();
        start.execute("select 0");
        start.execute("op sethandler");
        FormView picker = start.getCurrent();
        assertEquals("已选择1条数据，请选择新的处理人：", ((Label) picker.getControl("countlabel")).getText());
        DynamicObjectCollection handlers = (DynamicObjectCollection) picker.getModel().getValue("evaluaties");
        assertEquals(11L, handlers.get(0).getLong("fbasedataid.id"));
        start.execute("click evaluaties");
        assertEquals("hrpi_depemp", start.getCurrent().getFormId());
        start.execute("select 0");
        start.execute("op returndata");
        handlers = (DynamicObjectCollection) picker.getModel().getValue("evaluaties");
        assertEquals(12L, handlers.get(0).getLong("fbasedataid.id"));
        start.execute("op confirm");
        assertEquals(Arrays.asList(12L), ((java.util.Map<?, ?>) picker.getReturnData()).get("handlers"));
    }

    @Test
    void startsEmptyForSeveralRoles() {
        ConsoleLauncher start = InterviewSetHandlerListTest.start();
        start.execute("select 0 1");
        start.execute("op sethandler");
        FormView picker = start.getCurrent();
        assertEquals("已选择2条数据，请选择新的处理人：", ((Label) picker.getControl("countlabel")).getText());
        // the selected roles' ids travel as the "evaluaties" parameter; they fill no field
        assertTrue(((DynamicObjectCollection) picker.getModel().getValue("evaluaties")).isEmpty());
        start.execute("click evaluaties");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("op confirm");
        assertEquals(Arrays.asList(12L), ((java.util.Map<?, ?>) picker.getReturnData()).get("handlers"));
        assertEquals(Arrays.asList(3000000933L, 3000000934L), ((java.util.Map<?, ?>) picker.getReturnData()).get("selectIds"));
    }
}
