/*
 * Confirmation dialog plugin: clicking btnok returns a two-entry-capacity map with "isJumpDetail"
 * set to "1" to the parent, then closes. Clicks on any other control do nothing.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CalibActiviteActConfirmPlgin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is the only listener registered, so click sees no other key unless a parent class
        // adds more.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = ((Control) evt.getSource());
        String key = source.getKey();
        switch (key) {
        case "btnok":
            Map<String, String> result = new HashMap<>(2);
            result.put("isJumpDetail", "1");
            this.getView().returnDataToParent(result);
            this.getView().close();
            break;
        default:
            break;
        }
    }
}
