/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.orm.datamanager;

/**
 * Whether loads may take referenced base data from a cache. The stand-in's loads always read the
 * store, so the switch is only kept.
 */
public class CachedLoadReferenceObjectManager {
    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }
}
