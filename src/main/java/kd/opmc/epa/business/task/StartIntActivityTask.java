/*
 * Declaration of the start int activity task; its members come with the part that writes it.
 */
package kd.opmc.epa.business.task;

public class StartIntActivityTask {
}
