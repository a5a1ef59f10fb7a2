/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class EntryGridBindDataEvent extends EventObject {

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
