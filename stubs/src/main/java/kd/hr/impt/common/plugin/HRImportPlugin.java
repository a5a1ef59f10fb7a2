/*
 * Stand-in, written from this project's calls, for the HR base platform's interface of this name.
 */
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
}
