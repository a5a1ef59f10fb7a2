/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/** What an operation did: success, message, the ids it handled and its errors. */
public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The operation's errors followed by the messages of its validations. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> result = new ArrayList<>(allErrorInfo);
        if (validateResult != null) {
            for (ValidateResult validate : validateResult.getValidateErrors()) {
                result.addAll(validate.getAllErrorInfo());
            }
        }
        return result;
    }
}
