/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

/** An operation of a form or list as the engine runs it: its key and its options. */
public class DefaultEntityOperate {
    private final String operateKey;
    private final OperateOption option;

    public DefaultEntityOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
