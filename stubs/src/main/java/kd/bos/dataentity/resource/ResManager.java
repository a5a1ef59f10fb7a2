/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Gives back the text itself, formatted where arguments are given: with MessageFormat ({0}), or
 * with String.format where the text has only %s-style places.
 */
public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("%") && !text.contains("{") ? String.format(text, args) : MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String app) {
        return new LocaleString(text);
    }
}
