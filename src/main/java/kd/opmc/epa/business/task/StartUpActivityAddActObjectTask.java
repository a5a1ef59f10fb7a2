/*
 * Declaration of the start up activity add act object task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class StartUpActivityAddActObjectTask {
}
