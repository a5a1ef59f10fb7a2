/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
