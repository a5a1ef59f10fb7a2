/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the
 * languages, the current one taken from the request context.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
