/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The show parameter of a report form.
 */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
