/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the
 * callback id and receiver of a confirm (without a receiver, the view's plug-ins receive it).
 */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack receiver;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack receiver) {
        this.callBackId = callBackId;
        this.receiver = receiver;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getReceiver() {
        return receiver;
    }
}
