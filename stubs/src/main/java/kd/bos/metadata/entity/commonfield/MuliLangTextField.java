/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {

    public void setMutiLine(boolean mutiLine) {
        set("mutiLine", mutiLine);
    }
}
