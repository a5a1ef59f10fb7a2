/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A custom control keeps the data set on it.
 */
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private Map<String, Object> data;

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
