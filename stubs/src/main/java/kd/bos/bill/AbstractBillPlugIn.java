/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the base
 * of bill plug-ins.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
