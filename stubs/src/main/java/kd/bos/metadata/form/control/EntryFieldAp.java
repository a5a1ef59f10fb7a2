/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The metadata of one column of an entry grid.
 */
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    public void setHyperlink(boolean hyperlink) {
        set("hyperlink", hyperlink);
    }
}
