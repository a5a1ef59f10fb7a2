/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A field group panel's metadata.
 */
package kd.bos.metadata.form.container;

public class FieldgroupPanelAp extends FlexPanelAp {
}
