/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: data
 * locks held for the process, one per entity, data object and lock group ("default_netctrl" when
 * the request names none). A request for a held lock is refused, whoever holds it; the holder's
 * user, client and session are kept with the lock.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexLockInfo;

public class DataMutex implements Closeable {

    private static final String DEFAULT_GROUP = "default_netctrl";

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    /** Releases every lock (the launcher's data load starts from none). */
    public static void clearAll() {
        LOCKS.clear();
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(MutexLockInfo info) {
        RequestContext context = RequestContext.get();
        String groupId = info.getGroupId() == null ? DEFAULT_GROUP : info.getGroupId();
        Map<String, String> lock = new HashMap<>();
        lock.put("dataObjId", info.getDataObjId());
        lock.put("dataObjNumber", info.getDataObjNumber());
        lock.put("groupId", groupId);
        lock.put("entityNumber", info.getEntityNumber());
        lock.put("operationKey", info.getOperationKey());
        lock.put("strict", String.valueOf(info.isStrict()));
        lock.put("callSource", info.getCallSource());
        lock.put("userid", String.valueOf(context.getCurrUserId()));
        lock.put("client", context.getClient());
        lock.put("GLOBALSESSION", context.getGlobalSessionId());
        return LOCKS.putIfAbsent(key(info.getDataObjId(), groupId, info.getEntityNumber()), lock) == null;
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityNumber) {
        Map<String, String> lock = LOCKS.get(key(dataObjId, groupId, entityNumber));
        return lock == null ? null : new HashMap<>(lock);
    }

    public boolean release(String dataObjId, String entityNumber, String operationKey) {
        return LOCKS.values().removeIf(lock -> Objects.equals(lock.get("dataObjId"), dataObjId)
                && Objects.equals(lock.get("entityNumber"), entityNumber)
                && Objects.equals(lock.get("operationKey"), operationKey));
    }

    @Override
    public void close() throws IOException {
        // locks outlive the handle; they end with release
    }

    private static String key(String dataObjId, String groupId, String entityNumber) {
        return entityNumber + "|" + dataObjId + "|" + groupId;
    }
}
