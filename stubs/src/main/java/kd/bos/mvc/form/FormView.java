/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

public class FormView implements IFormView {
}
