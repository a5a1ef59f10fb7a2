/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A custom control keeps the data set on it.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
