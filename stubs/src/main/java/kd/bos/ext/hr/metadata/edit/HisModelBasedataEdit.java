/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The base data editor of a field that refers to history-versioned base data.
 */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class HisModelBasedataEdit extends BasedataEdit {
}
