/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class EnableCustomSumEvent extends EventObject {
    private boolean enableCustomSum;

    public EnableCustomSumEvent(Object source) {
        super(source);
    }

    public boolean isEnableCustomSum() {
        return enableCustomSum;
    }

    public void setEnableCustomSum(boolean enableCustomSum) {
        this.enableCustomSum = enableCustomSum;
    }
}
