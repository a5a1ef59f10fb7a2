/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name.
 */
package kd.bos.form.field.events;

public interface BasedataEditListener {

    default void afterBindingData(AfterBindingDataEvent evt) {
    }
}
