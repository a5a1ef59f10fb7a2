/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The metadata of one field, as plug-ins build it for fields they add at run time: each setting
 * is kept by name and getSettings gives them.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    protected final Map<String, Object> settings = new LinkedHashMap<>();

    protected void set(String name, Object value) {
        settings.put(name, value);
    }

    public Map<String, Object> getSettings() {
        Map<String, Object> copy = new LinkedHashMap<>(settings);
        copy.put("type", getClass().getSimpleName());
        return copy;
    }

    public void setId(String id) {
        set("id", id);
    }

    public void setKey(String key) {
        set("key", key);
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setMustInput(boolean mustInput) {
        set("mustInput", mustInput);
    }
}
