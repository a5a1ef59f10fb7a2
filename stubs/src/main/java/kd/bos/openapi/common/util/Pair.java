/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.openapi.common.util;

public class Pair<T, U> {
    private final T key;
    private final U value;

    public Pair(T key, U value) {
        this.key = key;
        this.value = value;
    }

    public T getKey() {
        return key;
    }

    public U getValue() {
        return value;
    }
}
