/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Texts by language; this stand-in works in one language, zh_CN. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        if (value != null) {
            setLocaleValue(value);
        }
    }

    @Override
    public String getLocaleValue() {
        String value = get(LANG);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
