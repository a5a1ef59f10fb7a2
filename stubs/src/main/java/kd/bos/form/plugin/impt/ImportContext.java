/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the
 * import form's view and the bill form being imported.
 */
package kd.bos.form.plugin.impt;

import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final String billFormId;

    public ImportContext(IFormView view, String billFormId) {
        this.view = view;
        this.billFormId = billFormId;
    }

    public IFormView getView() {
        return view;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
