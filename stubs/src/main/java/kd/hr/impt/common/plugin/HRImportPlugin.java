/*
 * Stand-in, written from this project's calls, for the HR base platform's interface of this name
 * (part of the plain stand-in of its import framework): the hooks an import plug-in implements,
 * in the order an import run reaches them.
 */
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
    }

    default void afterLoadEntity(AfterLoadEntityEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }

    default void afterCallOperation(AfterCallOperationEventArgs args) {
    }
}
