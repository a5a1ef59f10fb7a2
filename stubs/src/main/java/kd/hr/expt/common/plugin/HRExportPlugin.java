/*
 * Stand-in, written from this project's calls, for the HR base platform's interface of this name
 * (part of the plain stand-in of its export framework): the hooks an export plug-in implements,
 * in the order an export run reaches them.
 */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
