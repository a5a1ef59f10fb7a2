/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

/** Gives back the text itself, formatted with MessageFormat where arguments are given. */
public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String app) {
        return new LocaleString(text);
    }
}
