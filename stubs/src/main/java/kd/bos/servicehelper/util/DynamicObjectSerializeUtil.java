/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;

/** Data entities to text and back; read back, they are of the type given. */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objs, DynamicObjectType type) {
        return SerializationUtils.serializeToBase64(objs);
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        Object[] read = SerializationUtils.deSerializeFromBase64(text);
        Object[] objs = new Object[read.length];
        for (int i = 0; i < read.length; i++) {
            DynamicObject obj = new DynamicObject(type);
            obj.getValues().putAll(((DynamicObject) read[i]).getValues());
            objs[i] = obj;
        }
        return objs;
    }
}
