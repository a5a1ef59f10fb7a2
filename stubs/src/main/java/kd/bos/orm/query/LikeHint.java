/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.orm.query;

/** Which wildcards a like filter's value had at its ends. */
public class LikeHint extends QFilterHint {
    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;

    public LikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
        this.appendLeftPercent = appendLeftPercent;
        this.appendRightPercent = appendRightPercent;
    }

    public boolean isAppendLeftPercent() {
        return appendLeftPercent;
    }

    public boolean isAppendRightPercent() {
        return appendRightPercent;
    }
}
