/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
