/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: show
 * parameters of a form with a data entity (primary key, bill status).
 */
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public FormShowParameter getShowParameter() {
        return this;
    }
}
