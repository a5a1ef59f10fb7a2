/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a hyperlink in a list row was clicked.
 */
package kd.bos.form.events;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }
}
