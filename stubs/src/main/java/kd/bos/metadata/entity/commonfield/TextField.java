/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {

    public void setMaxLength(int maxLength) {
        set("maxLength", maxLength);
    }

    public void setMinLength(int minLength) {
        set("minLength", minLength);
    }
}
