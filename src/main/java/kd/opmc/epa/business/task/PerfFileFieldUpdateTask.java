/*
 * Declaration of the perf file field update task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class PerfFileFieldUpdateTask {
}
