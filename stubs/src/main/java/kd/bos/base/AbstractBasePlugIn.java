/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the base
 * of base data plug-ins.
 */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
