/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The operation column of a grid; its key names the column.
 */
package kd.bos.form.control;

public class OperationColumn extends Control {
}
