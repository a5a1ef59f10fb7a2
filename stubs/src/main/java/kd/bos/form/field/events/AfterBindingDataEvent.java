/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterBindingDataEvent extends EventObject {

    public AfterBindingDataEvent(Object source) {
        super(source);
    }
}
