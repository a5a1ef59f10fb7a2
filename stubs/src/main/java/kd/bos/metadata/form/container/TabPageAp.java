/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A tab page's metadata.
 */
package kd.bos.metadata.form.container;

public class TabPageAp extends FlexPanelAp {
}
