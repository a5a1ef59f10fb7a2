/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.inte.api;

public class EnabledLang {
    private final Object id;

    public EnabledLang(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
