/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name.
 */
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent evt);
}
