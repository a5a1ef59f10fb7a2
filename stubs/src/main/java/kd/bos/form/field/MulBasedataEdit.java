/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A base data editor that takes several rows.
 */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
