/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name: the
 * base of HR base data and bill edit plug-ins.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

public class HRDataBaseEdit extends AbstractBasePlugIn {
}
