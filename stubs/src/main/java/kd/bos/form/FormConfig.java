/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a form's
 * configuration from its metadata file.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final Map<String, Object> metadata;

    public FormConfig(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public LocaleString getCaption() {
        return new LocaleString((String) metadata.get("caption"));
    }
}
