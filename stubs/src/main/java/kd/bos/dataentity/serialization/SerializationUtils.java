/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** JSON (fastjson; map keys as strings, as JSON has them) and Base64 (Java serialization) forms of objects, and back. */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString);
    }

    /** A map or list comes back with plain maps and lists inside (no fastjson JSONObject). */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        T value = JSON.parseObject(text, type);
        return value instanceof Map || value instanceof List ? (T) plain(value) : value;
    }

    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = value instanceof JSONObject ? new LinkedHashMap<>() : (Map<Object, Object>) value;
            new ArrayList<>(((Map<Object, Object>) value).entrySet()).forEach(e -> map.put(e.getKey(), plain(e.getValue())));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = value instanceof JSONArray ? new ArrayList<>((List<Object>) value) : (List<Object>) value;
            list.replaceAll(SerializationUtils::plain);
            return list;
        }
        return value;
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + value, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot deserialize " + text, e);
        }
    }
}
