/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.orm.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
