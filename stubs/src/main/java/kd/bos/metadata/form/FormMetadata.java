/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A form's metadata as MetadataDao reads it: its name.
 */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata {

    private final LocaleString name;

    public FormMetadata(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
