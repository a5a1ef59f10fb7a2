/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity;

public class Tuple<T, U> {
    public T item1;
    public U item2;

    public Tuple(T item1, U item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <T, U> Tuple<T, U> create(T item1, U item2) {
        return new Tuple<>(item1, item2);
    }
}
