/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return DB.genGlobalLongIds(count);
    }
}
