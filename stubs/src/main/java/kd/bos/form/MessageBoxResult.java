/*
 * Stand-in, written from this project's calls, for the host platform's enum of this name: the
 * button that answered a confirm (getValue keys custom button names).
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
