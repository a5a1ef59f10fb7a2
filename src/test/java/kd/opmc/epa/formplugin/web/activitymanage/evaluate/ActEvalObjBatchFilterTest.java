/*
 * The filter of the batch evaluation page: it offers the persons of the batch, and confirming a
 * person filter leaves only that person in the cart, opened for evaluation.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ActEvalObjBatchFilterTest {
    @Test
    void filtersTheCartByPerson() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009002\"",
                "page epa_evalobj_batchfilter");
        FormView filter = start.getCurrent();
        assertEquals("20,30", filter.getModel().getValue("evalstatus"));
        assertEquals("[id in [502,503]]", String.valueOf(((BasedataEdit) filter.getControl("person")).getQFilters()));
        start.execute("set person [503]");
        start.execute("op save");
        start.execute("page epa_actevalobj_eval_multi");
        DynamicObjectCollection cart = start.getCurrent().getModel().getEntryEntity("personcartentity");
        assertEquals(1, cart.size());
        assertEquals("Sun Qi", cart.get(0).getString("personnamelab"));
        start.execute("page epa_actevalobj_eval");
        assertEquals(3000000103L, start.getCurrent().getModel().getDataEntity().getLong("id"));
    }
}
