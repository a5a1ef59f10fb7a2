/*
 * Stand-in, written from this project's calls, for the HR base platform's interface of this name.
 */
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
}
