/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a client callback asked for with addClientCallBack comes back.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
