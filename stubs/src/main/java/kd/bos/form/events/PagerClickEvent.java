/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a page of a paged grid was asked for.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private final int pageRows;

    public PagerClickEvent(Object source, int pageRows) {
        super(source);
        this.pageRows = pageRows;
    }

    public int getPageRows() {
        return pageRows;
    }
}
