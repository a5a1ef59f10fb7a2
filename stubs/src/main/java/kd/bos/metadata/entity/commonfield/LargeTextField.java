/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends TextField {

    public void setEditingMode(String editingMode) {
        set("editingMode", editingMode);
    }
}
