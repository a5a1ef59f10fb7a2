/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name.
 */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent evt);
}
