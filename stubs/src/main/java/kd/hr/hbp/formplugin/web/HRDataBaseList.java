/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name: the
 * base of HR list plug-ins.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
