/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A toolbar item's metadata: its operation key.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Control> {

    public void setOperationKey(String operationKey) {
        set("operationKey", operationKey);
    }
}
