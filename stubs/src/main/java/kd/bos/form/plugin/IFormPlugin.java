/*
 * Stand-in, written from this project's calls, for the host platform's interface of this name: the
 * events a form's plug-ins receive, in the order the engine fires them.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin extends IConfirmCallBack {
    void setView(IFormView view);

    IFormView getView();

    void initialize();

    void registerListener(EventObject e);

    void preOpenForm(PreOpenFormEventArgs e);

    void loadCustomControlMetas(LoadCustomControlMetasArgs e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforeDoOperation(BeforeDoOperationEventArgs e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    void closedCallBack(ClosedCallBackEvent e);

    void beforeClosed(BeforeClosedEvent e);

    void pageRelease(EventObject e);

    void customEvent(CustomEventArgs e);

    void clientCallBack(ClientCallBackEvent e);
}
