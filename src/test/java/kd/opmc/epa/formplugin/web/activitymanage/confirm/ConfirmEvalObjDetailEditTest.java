/*
 * The result confirmation detail of an object: refused when opened without a page (a typed link),
 * opened from the workflow task with agree and disagree, embedding the result page that fits the
 * activity's nodes. Agree confirms the result, recorded at the confirm node; at the activity's last
 * node the object has completed, and its confirm task is no longer valid. Disagree asks for a reason
 * and, with it, leaves the result disagreed. Opened from the confirmed list it shows the result page
 * without those buttons. An object whose confirmation the to-be-confirmed list started opens too, and
 * so does one opened by the id its confirm message's link passes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ConfirmEvalObjDetailEditTest {
    @Test
    void confirmsOrShowsResult() {
        ConsoleLauncher start = ConfirmStart.open();
        assertTrue(start.execute("open epa_actevalobj_confirm pkid=3000000704").contains("cancelled: 禁止直接链接访问。"));
        assertTrue(start.execute("open epa_actevalobj_confirm pkid=3000000704 skipValidate=\"true\"").contains("opened: epa_confirmmsg_info"));
        start.execute("close");
        FormView detail = start.getCurrent();
        assertEquals("Dan的结果确认详情", detail.getTitle());
        assertTrue(detail.isVisible("agree"));
        assertTrue(start.execute("op confirm_complete").contains("success: 结果确认已完成"));
        assertFalse(detail.isVisible("agree"));
        assertEquals("30", evalObj().getString("assessstaus"));
        DynamicObjectCollection records = QueryServiceHelper.query("epa_activityobjrecord", "ose,ole", new QFilter[]{
            new QFilter("actevalobj", "=", 3000000704L), new QFilter("assessnode", "=", 8L), new QFilter("nodestatus", "=", "30")});
        assertEquals(75.0, records.get(0).getBigDecimal("ose").doubleValue());
        assertTrue(start.execute("op disagree").contains("error: 该确认任务已失效"));
        assertTrue(start.execute("open epa_actevalobj_confirm pkid=3000000711 skipValidate=\"true\"").contains("opened: epa_confirmmsg_mpinfo"));
        assertEquals("Kim-确认结果详情页", start.getCurrent().getTitle());

        start = ConfirmStart.open();
        start.execute("close");
        start.execute("click righttabap confirmedap");
        String shown = start.execute("link perffile_name 0");
        assertTrue(shown.contains("opened: epa_actevalobj_confirm"));
        assertTrue(shown.contains("opened: epa_confirmmsg_info"));
        FormView fromList = (FormView) start.getCurrent().getParentView();
        assertFalse(fromList.isVisible("agree"));
        assertFalse(fromList.isVisible("disagree"));
    }

    @Test
    void opensAnObjectWhoseConfirmationWasStarted() {
        // starting confirmation saves the object's node as a bare id; reopened it is the node
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("select 1 2");
        start.execute("op confirm_startup");
        String shown = start.execute("open epa_actevalobj_confirm pkid=3000000701 skipValidate=\"true\"");
        assertFalse(shown.contains("failed"), shown);
        assertTrue(shown.contains("opened: epa_confirmmsg_info"));
        start.execute("close");
        assertEquals("Ann的结果确认详情", start.getCurrent().getTitle());
    }

    @Test
    void opensByThePkIdOfTheMessageLink() {
        // the confirm message's link passes the object's id as the "pkId" parameter
        ConsoleLauncher start = ConfirmStart.open();
        String shown = start.execute("open epa_actevalobj_confirm pkId=\"3000000704\" skipValidate=\"true\"");
        assertTrue(shown.contains("opened: epa_confirmmsg_info"), shown);
    }

    @Test
    void disagreesWithReason() {
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("open epa_actevalobj_confirm pkid=3000000704 skipValidate=\"true\"");
        start.execute("close");
        FormView detail = start.getCurrent();
        assertTrue(start.execute("op disagree").contains("opened: epa_confirmtpl_disagree"));
        assertEquals("不认同原因", start.getCurrent().getTitle());
        start.execute("set reason Late");
        assertTrue(start.execute("op btnok").contains("success: 结果不认同，已反馈。"));
        assertFalse(detail.isVisible("disagree"));
        assertEquals("40", evalObj().getString("nodestatus"));
        assertEquals("Late", evalObj().getString("description"));
    }

    private static DynamicObject evalObj() {
        return QueryServiceHelper.query("epa_actevalobj", "assessstaus,nodestatus,description",
                new QFilter[]{new QFilter("id", "=", 3000000704L)}).get(0);
    }
}
