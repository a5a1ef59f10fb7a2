/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.orm;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        return kd.bos.db.DB.genGlobalLongIds(count);
    }
}
