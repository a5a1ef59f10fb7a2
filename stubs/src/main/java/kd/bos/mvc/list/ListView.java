/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.mvc.list;

import kd.bos.mvc.form.FormView;

public class ListView extends FormView {
}
