/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * An entity's metadata as MetadataDao reads it: its name.
 */
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata {

    private final LocaleString name;

    public EntityMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
