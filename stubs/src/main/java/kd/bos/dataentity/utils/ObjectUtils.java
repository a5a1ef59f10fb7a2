/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class ObjectUtils {
    /** Null, or an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value == null || value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
