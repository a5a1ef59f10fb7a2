/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The same serialization as the data layer's SerializationUtils, which it hands each call to.
 */
package kd.bos.portal.util;

import java.util.List;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        return (T) kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return (List<T>) kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(json, type);
    }

    public static String serializeToBase64(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }

    public static Object deSerializeFromBase64(String base64) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(base64);
    }
}
