/*
 * Outcome of deleting one calibration group.
 */
package kd.opmc.epa.business.domain.calibration.entity;

/**
 * deleteSuccess is a boxed Boolean, so it is null until set, and unboxing it then throws
 * NullPointerException.
 */
public class CalibGroupDeleteResBO {

    private Boolean deleteSuccess;
    private String message;

    public Boolean getDeleteSuccess() {
        return deleteSuccess;
    }

    public void setDeleteSuccess(Boolean deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
