/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: takes and
 * releases data locks through DataMutex.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    /** Takes the lock; when another holder has it, says so in message and gives false. */
    public static boolean require(MutexLockInfo info, StringBuilder message) {
        boolean locked = DataMutex.create().require(info);
        if (!locked) {
            message.append(ResManager.loadKDString("数据正在被其他操作锁定：{0}。", "MutexHelper_0", "bos-form-business",
                    info.getDataObjId()));
        }
        return locked;
    }

    public static boolean release(String entityNumber, String operationKey, String dataObjId) {
        return DataMutex.create().release(dataObjId, entityNumber, operationKey);
    }
}
