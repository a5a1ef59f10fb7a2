/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.control.Control;

public class Field extends Control {
}
