/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Which properties of a data entity were set (dirty) and which count as a business change. */
public class DataEntityState implements Serializable {
    private final DynamicObject owner;
    private BitSet dirty = new BitSet();
    private BitSet bizChanged = new BitSet();

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    void setChanged(int ordinal) {
        dirty.set(ordinal);
        bizChanged.set(ordinal);
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return properties(dirty);
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public void setDirtyFlags(long[] flags) {
        dirty = BitSet.valueOf(flags);
    }

    public void setBizChangeFlags(long[] flags) {
        bizChanged = BitSet.valueOf(flags);
    }

    private List<IDataEntityProperty> properties(BitSet bits) {
        List<IDataEntityProperty> result = new ArrayList<>();
        for (IDataEntityProperty property : owner.getDynamicObjectType().getProperties()) {
            if (bits.get(property.getOrdinal())) {
                result.add(property);
            }
        }
        return result;
    }
}
