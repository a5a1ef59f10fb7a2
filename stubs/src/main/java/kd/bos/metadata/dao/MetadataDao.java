/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * Reads the metadata of the forms in this project's metadata files; a form's id is its number,
 * and its name (and its entity's) is the form's caption.
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        LocaleString name = FormMetadataCache.getFormConfig(id).getCaption();
        return category == MetaCategory.Entity ? new EntityMetadata(name) : new FormMetadata(name);
    }
}
