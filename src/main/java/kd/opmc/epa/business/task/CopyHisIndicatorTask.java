/*
 * Declaration of the copy his indicator task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class CopyHisIndicatorTask {
}
