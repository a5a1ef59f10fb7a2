/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name: the
 * actions a form sends to its client.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);
}
