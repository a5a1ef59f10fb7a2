/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();
}
