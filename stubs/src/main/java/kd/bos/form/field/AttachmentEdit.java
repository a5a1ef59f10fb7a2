/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * An attachment field's attachments are kept under the field's key, which is its table name.
 */
package kd.bos.form.field;

public class AttachmentEdit extends FieldEdit {

    public String getTableName() {
        return getKey();
    }
}
