/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name: the
 * base of HR dynamic form plug-ins.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
