/*
 * Declaration of the ativity perm update task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class AtivityPermUpdateTask {
}
