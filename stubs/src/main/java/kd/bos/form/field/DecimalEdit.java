/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
