/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: records
 * the actions a form sends to its client, readable through getActions.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<String> actions = new ArrayList<>();

    @Override
    public void addAction(String action, Object param) {
        actions.add(action + " " + param);
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        actions.add(key + "." + method + Arrays.deepToString(args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        actions.add(key + "." + property + "=" + value);
    }

    public List<String> getActions() {
        return actions;
    }
}
