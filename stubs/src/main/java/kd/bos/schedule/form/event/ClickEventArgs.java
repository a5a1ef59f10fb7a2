/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a click
 * on a job's task in the task centre; the handler may ask for the task to be cleared.
 */
package kd.bos.schedule.form.event;

public class ClickEventArgs {

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
